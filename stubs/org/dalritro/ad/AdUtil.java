/*
 * Stand-in for the ad service (an outside ad network, not rebuilt here): it shows a plain
 * placeholder marked "Ad" where the app asks for an ad.
 */
package org.dalritro.ad;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdUtil {

    public static void setup(Activity activity, int containerId) {
        ViewGroup container = (ViewGroup) activity.findViewById(containerId);
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.BLACK);
        ad.setBackgroundColor(Color.rgb(255, 224, 130));
        ad.setMinHeight(96);
        container.addView(ad);
    }
}
