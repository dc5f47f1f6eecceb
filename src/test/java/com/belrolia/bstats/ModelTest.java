/*
 * Checks Device.merge, round trips of BatterySipperParcel and TrafficApp through a Parcel, and the
 * sort orders of BatteryUsageComparator and AppUsageComparator.
 */
package com.belrolia.bstats;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Parcel;

import com.belrolia.bstats.cloud.App;
import com.belrolia.bstats.cloud.Device;
import com.belrolia.bstats.comparator.AppUsageComparator;
import com.belrolia.bstats.comparator.BatteryUsageComparator;
import com.belrolia.bstats.model.BatterySipperParcel;
import com.belrolia.bstats.model.DrainType;
import com.belrolia.bstats.model.TrafficApp;
import com.belrolia.bstats.model.UsageStat;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Device.merge, the sipper and traffic parcels and the list orders. */
public class ModelTest extends TestBase {

    private static Device device(float voltage, float temperature, float timelife) {
        Device d = new Device();
        d.mVoltage = voltage;
        d.mTemperature = temperature;
        d.mTimelife = timelife;
        return d;
    }

    @Test
    public void mergeReplacesMissingValuesAndALifeOfAnHourOrLess() {
        // Voltage 0, temperature -10 and a life of exactly one hour all count as missing. Each
        // result equals the other device's value exactly, with no blending by the 0.25 weight.
        Device none = device(0f, -10f, 3_600_000f);
        none.merge(device(3.8f, 200, 18_000_000f), 0.25f);
        assertEquals(3.8f, none.mVoltage, 0f);
        assertEquals(200f, none.mTemperature, 0f);
        assertEquals(18_000_000f, none.mTimelife, 0f);
    }

    @Test
    public void sipperSurvivesAParcel() {
        UsageStat stat = stat(12.5, 0, 0);
        stat.name = "Maps";
        stat.defaultPackageName = "com.example.maps";
        BatterySipperParcel in = new BatterySipperParcel(stat);
        in.drainType = DrainType.WIFI;
        in.iconId = 7; in.starts = 3; in.usageTime = 11; in.cpuTime = 12; in.gpsTime = 13;
        in.wifiRunningTime = 14; in.cpuFgTime = 15; in.wakeLockTime = 16; in.wakeLockFullTime = 17;
        in.wakeLockWindowTime = 18; in.tcpBytesReceived = 19; in.tcpBytesSent = 20;
        in.percent = 21.5; in.noCoveragePercent = 22.5; in.mTotalPower = 250; in.mMaxPower = 50;
        in.sensorTime = 23; in.reporter = "me"; in.comment = "hot"; in.usageScheme = 2;
        in.values = new double[] {12.5, 1.5};

        Parcel p = Parcel.obtain();
        in.writeToParcel(p, 0);
        // The parcel must be rewound to position 0 before it is read back.
        p.setDataPosition(0);
        BatterySipperParcel out = BatterySipperParcel.CREATOR.createFromParcel(p);
        p.recycle();
        // toString plus the fields it leaves out must match on both sides, so every written field
        // is compared.
        assertEquals(in + fields(in), out + fields(out));
        // 12.5 of a 250 total is 5%, and 12.5 of a 50 maximum is 25%.
        assertEquals(5.0, out.getTotalPowerPercent(), 1e-9);
        assertEquals(25.0, out.getMaxPowerPercent(), 1e-9);
    }

    @Test
    public void trafficAppOfANonBitmapIconSurvivesAParcel() throws Exception {
        install(10007, "com.example.maps", "Maps", 0);
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // No icon of its own: the default icon, an adaptive one
        TrafficApp in = new TrafficApp(pm.getApplicationInfo("com.example.maps", 0), pm, app);

        Parcel p = Parcel.obtain();
        in.writeToParcel(p, 0);
        p.setDataPosition(0);
        TrafficApp out = TrafficApp.CREATOR.createFromParcel(p);
        p.recycle();
        // The label and package come from toString, and uid and totalString are compared as well.
        assertEquals("Maps com.example.maps 10007 " + in.totalString,
                out + " " + out.uid + " " + out.totalString);
        // The default icon is not a bitmap, yet in.icon has a width. The width must be the same
        // after the round trip.
        assertEquals(in.icon.getWidth(), out.icon.getWidth());
    }

    /** The fields toString leaves out. */
    private static String fields(BatterySipperParcel b) {
        return " " + b.wakeLockFullTime + " " + b.wakeLockWindowTime + " " + b.reporter + " "
                + b.comment + " " + b.usageScheme + " " + b.values[1];
    }

    /**
     * The uid is 10000 plus the CPU time, so stats with different CPU times get different uids.
     * value becomes the only power figure.
     */
    private static UsageStat stat(double value, long cpu, long fg) {
        UsageStat s = new UsageStat(RuntimeEnvironment.getApplication(), new ArrayList<UsageStat>(),
                null, DrainType.APP, 10000 + (int) cpu, new double[] {value});
        s.cpuTime = cpu;
        s.cpuFgTime = fg;
        return s;
    }

    @Test
    public void batteryOrderIsHighestFirstThenCpuThenForegroundCpu() {
        UsageStat low = stat(1.2, 900, 900), high = stat(1.5, 0, 0);
        UsageStat tieCpu = stat(3, 50, 0), tieMoreCpu = stat(3, 80, 0);
        UsageStat tieFg = stat(2, 40, 5), tieMoreFg = stat(2, 40, 9);
        List<UsageStat> list = new ArrayList<>(Arrays.asList(low, tieCpu, tieFg, high, tieMoreFg,
                tieMoreCpu));
        list.sort(new BatteryUsageComparator());
        // Higher power comes first. Equal power falls back to more CPU time, then to more
        // foreground CPU time. low's large CPU time does not lift it above high, because power
        // decides before CPU.
        assertEquals(Arrays.asList(tieMoreCpu, tieCpu, tieMoreFg, tieFg, high, low), list);
    }

    @Test
    public void appOrderReturnsOnlyTheSign() {
        App small = new App(), big = new App();
        small.mUsageBattery = 0.1f;
        big.mUsageBattery = 0.3f;
        AppUsageComparator order = new AppUsageComparator();
        // Larger battery use sorts first. compare returns only -1, 0 or 1, not the difference.
        assertEquals(1, order.compare(small, big));
        assertEquals(-1, order.compare(big, small));
        assertEquals(0, order.compare(big, big));
    }
}
