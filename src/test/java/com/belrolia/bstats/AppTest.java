/*
 * Robolectric tests of a first launch. Starting MainActivity must schedule the analyzer alarm,
 * show the dashboard and start the privacy page for a result. The page's answer decides whether
 * MainActivity keeps running, and an accepted answer is never asked for again.
 */
package com.belrolia.bstats;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.belrolia.bstats.service.OnAlarmReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 1: the app starts as Android starts it.
 */
public class AppTest extends TestBase {

    @Test
    public void startShowsDashboardAndAsksForPrivacyUntilAccepted() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity activity = main.get();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent of the next scheduled alarm must target OnAlarmReceiver, so the
        // analyzer is armed by launching alone.
        assertEquals(OnAlarmReceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm()
                .operation).getSavedIntent().getComponent().getClassName());
        assertNotNull(activity.findViewById(R.id.progress_level));
        // The dashboard list has exactly nine rows. Adding or removing a row breaks this count.
        assertEquals(9, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());

        // The privacy page is started for a result, so its answer comes back through receiveResult
        // and not as a new launch.
        Intent privacy = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        page.findViewById(R.id.button_accept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The result goes back with the same intent that started the page, because the two
        // activities run under separate controllers.
        shadowOf(activity).receiveResult(privacy, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());

        // A fresh MainActivity must not ask again. This shows the acceptance is stored and not
        // held by the first activity.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void cancellingPrivacyClosesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent privacy = shadowOf(activity).getNextStartedActivityForResult().intent;
        PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        page.findViewById(R.id.button_cancel).performClick();
        // Whatever code Cancel set is passed on unchanged, and MainActivity must finish on it.
        shadowOf(activity).receiveResult(privacy, shadowOf(page).getResultCode(), null);
        assertTrue(activity.isFinishing());
    }
}
