/*
 * Stand-in for the old platform battery statistics service (a device part): Android 15 and
 * Robolectric no longer provide it, so the app reads this plain recorded device instead.
 */
package batterystats;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Battery statistics of one device. There is one recorded device (device()); a test or a run
 * records figures into it, and IBatteryStats.getStatistics() marshals it into a Parcel that
 * CREATOR reads back into a separate object. An unfed device reports zero/empty everything.
 *
 * Recording (each setter overwrites the figures for one which, 0..3, and returns this):
 *   BatteryStatsImpl d = BatteryStatsImpl.device();
 *   d.uid(10001).proc("com.example", 0, 500, 100, 300, 2, 40, 10, 5)
 *               .wakelock("sync", 0, 60_000_000L, 0, 0).sensor(Uid.Sensor.GPS, 0, 30_000_000L)
 *               .tcp(0, 200_000, 50_000).wifiRunning(0, 10_000_000L);
 *   d.battery(0, realtime, uptime).screen(0, onTime, bin0, ..., bin4)
 *    .phone(0, onTime, scanningTime, bin0, ..., bin4).wifi(0, onTime, runningTime)
 *    .bluetooth(0, onTime).tcp(0, mobileRx, mobileTx, totalRx, totalTx)
 *    .bluetoothPingCount(n).radioDataUptime(t).history(new HistoryItem(...));
 *   BatteryStatsImpl.resetDevice();  // forget everything
 */
public final class BatteryStatsImpl extends BatteryStats implements Parcelable {
    private static final int BINS = 5;

    private static BatteryStatsImpl sDevice = new BatteryStatsImpl();

    private final SparseArray<Uid> uids = new SparseArray<>();
    private final long[] batteryRealtime = new long[WHICH], batteryUptime = new long[WHICH];
    private final long[] screenOn = new long[WHICH], phoneOn = new long[WHICH];
    private final long[] signalScanning = new long[WHICH], bluetoothOn = new long[WHICH];
    private final long[] wifiOn = new long[WHICH], wifiRunning = new long[WHICH];
    private final long[] mobileReceived = new long[WHICH], mobileSent = new long[WHICH];
    private final long[] totalReceived = new long[WHICH], totalSent = new long[WHICH];
    private final long[][] brightness = new long[BINS][WHICH];
    private final long[][] signalStrength = new long[BINS][WHICH];
    private int bluetoothPings;
    private long radioDataUptime;
    private final List<HistoryItem> history = new ArrayList<>();
    private int historyPos;

    private BatteryStatsImpl() {}

    /** The recorded device. */
    public static synchronized BatteryStatsImpl device() { return sDevice; }

    /** Replaces the recorded device with an unfed one. */
    public static synchronized void resetDevice() { sDevice = new BatteryStatsImpl(); }

    // ---- reading ----

    /** Does nothing: shared usage is not redistributed. */
    public void distributeWorkLocked(int which) {}

    public SparseArray<? extends Uid> getUidStats() { return uids; }
    public long computeBatteryRealtime(long curTime, int which) { return batteryRealtime[which]; }
    public long computeBatteryUptime(long curTime, int which) { return batteryUptime[which]; }
    /** The battery realtime recorded for which 0 (since charged). */
    public long getBatteryRealtime(long curTime) { return batteryRealtime[0]; }
    public long getScreenOnTime(long batteryRealtime, int which) { return screenOn[which]; }
    public long getScreenBrightnessTime(int bin, long batteryRealtime, int which) {
        return brightness[bin][which];
    }
    public long getPhoneOnTime(long batteryRealtime, int which) { return phoneOn[which]; }
    public long getPhoneSignalStrengthTime(int bin, long batteryRealtime, int which) {
        return signalStrength[bin][which];
    }
    public long getPhoneSignalScanningTime(long batteryRealtime, int which) {
        return signalScanning[which];
    }
    public long getWifiOnTime(long batteryRealtime, int which) { return wifiOn[which]; }
    public long getWifiRunningTime(long batteryRealtime, int which) { return wifiRunning[which]; }
    public long getGlobalWifiRunningTime(long batteryRealtime, int which) { return wifiRunning[which]; }
    public long getBluetoothOnTime(long batteryRealtime, int which) { return bluetoothOn[which]; }
    public int getBluetoothPingCount() { return bluetoothPings; }
    public long getMobileTcpBytesReceived(int which) { return mobileReceived[which]; }
    public long getMobileTcpBytesSent(int which) { return mobileSent[which]; }
    public long getTotalTcpBytesReceived(int which) { return totalReceived[which]; }
    public long getTotalTcpBytesSent(int which) { return totalSent[which]; }
    public long getRadioDataUptime() { return radioDataUptime; }

    /** Always true: the (possibly empty) history can be iterated from its start. */
    public boolean startIteratingHistoryLocked() {
        historyPos = 0;
        return true;
    }

    /** Copies the next history record into out; false after the last one. */
    public boolean getNextHistoryLocked(HistoryItem out) {
        if (historyPos >= history.size()) return false;
        out.setTo(history.get(historyPos++));
        return true;
    }

    // ---- recording ----

    /** The uid's recorder, created on first use. */
    public synchronized Uid uid(int uid) {
        Uid u = uids.get(uid);
        if (u == null) {
            u = new Uid(uid);
            uids.put(uid, u);
        }
        return u;
    }

    public synchronized BatteryStatsImpl battery(int which, long realtime, long uptime) {
        batteryRealtime[which] = realtime;
        batteryUptime[which] = uptime;
        return this;
    }

    /** Screen-on time and up to 5 brightness bin times. */
    public synchronized BatteryStatsImpl screen(int which, long onTime, long... brightnessBins) {
        screenOn[which] = onTime;
        for (int i = 0; i < brightnessBins.length; i++) brightness[i][which] = brightnessBins[i];
        return this;
    }

    /** Phone-on time, signal scanning time and up to 5 signal strength bin times. */
    public synchronized BatteryStatsImpl phone(int which, long onTime, long scanningTime,
            long... signalBins) {
        phoneOn[which] = onTime;
        signalScanning[which] = scanningTime;
        for (int i = 0; i < signalBins.length; i++) signalStrength[i][which] = signalBins[i];
        return this;
    }

    /** Wifi-on time and wifi running time (served by both wifi running getters). */
    public synchronized BatteryStatsImpl wifi(int which, long onTime, long runningTime) {
        wifiOn[which] = onTime;
        wifiRunning[which] = runningTime;
        return this;
    }

    public synchronized BatteryStatsImpl bluetooth(int which, long onTime) {
        bluetoothOn[which] = onTime;
        return this;
    }

    public synchronized BatteryStatsImpl bluetoothPingCount(int count) {
        bluetoothPings = count;
        return this;
    }

    public synchronized BatteryStatsImpl tcp(int which, long mobileRx, long mobileTx,
            long totalRx, long totalTx) {
        mobileReceived[which] = mobileRx;
        mobileSent[which] = mobileTx;
        totalReceived[which] = totalRx;
        totalSent[which] = totalTx;
        return this;
    }

    public synchronized BatteryStatsImpl radioDataUptime(long time) {
        radioDataUptime = time;
        return this;
    }

    /** Appends a copy of item to the battery history. */
    public synchronized BatteryStatsImpl history(HistoryItem item) {
        HistoryItem copy = new HistoryItem();
        copy.setTo(item);
        history.add(copy);
        return this;
    }

    // ---- parcel: writeToParcel and the Parcel constructor use the same order ----

    /** Every per-which array, in parcel order. */
    private long[][] perWhich() {
        long[][] fixed = {batteryRealtime, batteryUptime, screenOn, phoneOn, signalScanning,
                wifiOn, wifiRunning, bluetoothOn, mobileReceived, mobileSent, totalReceived,
                totalSent};
        return Stream.of(fixed, brightness, signalStrength).flatMap(Arrays::stream)
                .toArray(long[][]::new);
    }

    @Override
    public synchronized void writeToParcel(Parcel p, int flags) {
        for (long[] a : perWhich()) p.writeLongArray(a);
        p.writeInt(bluetoothPings);
        p.writeLong(radioDataUptime);
        p.writeInt(history.size());
        for (HistoryItem h : history) h.write(p);
        p.writeInt(uids.size());
        for (int i = 0; i < uids.size(); i++) uids.valueAt(i).write(p);
    }

    private BatteryStatsImpl(Parcel p) {
        for (long[] a : perWhich()) p.readLongArray(a);
        bluetoothPings = p.readInt();
        radioDataUptime = p.readLong();
        for (int n = p.readInt(); n > 0; n--) history.add(new HistoryItem(p));
        for (int n = p.readInt(); n > 0; n--) {
            Uid u = new Uid(p);
            uids.put(u.uid, u);
        }
    }

    @Override
    public int describeContents() { return 0; }

    public static final Parcelable.Creator<BatteryStatsImpl> CREATOR =
            new Parcelable.Creator<BatteryStatsImpl>() {
                @Override
                public BatteryStatsImpl createFromParcel(Parcel in) {
                    return new BatteryStatsImpl(in);
                }

                @Override
                public BatteryStatsImpl[] newArray(int size) {
                    return new BatteryStatsImpl[size];
                }
            };
}
