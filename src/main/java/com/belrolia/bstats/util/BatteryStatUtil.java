/*
 * Estimates how much battery each app and each hardware component has used, working from a
 * parceled battery-statistics snapshot, and estimates battery lifetime from level changes over
 * time. analyze loads the snapshot once through load, then runs processAppUsage, processMiscUsage,
 * analyzeMiscUsage and filterAppUsage in that order. Later steps read totals that earlier ones
 * write, such as mAppWifiRunning, mWifiPower, mBluetoothPower and the wifi and bluetooth sipper
 * lists. Results stay in instance fields, which the getters read, until reset allows another pass.
 * One shared instance comes from get. estimateSysBatteryLife and the static estimateMyBatteryLife
 * write their lifetime estimates into a Device, one from the snapshot history and one from
 * readings stored in the database.
 */
package com.belrolia.bstats.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import batterystats.BatteryStats;
import batterystats.BatteryStats.HistoryItem;
import batterystats.BatteryStats.Uid;
import android.os.Handler;
import android.os.Parcel;
import android.os.Process;
import batterystats.ServiceManager;
import android.os.SystemClock;
import android.util.SparseArray;

import batterystats.IBatteryStats;
import batterystats.BatteryStatsImpl;
import batterystats.PowerProfile;
import com.belrolia.bstats.BattrStatPlusApp;
import com.belrolia.bstats.R;
import com.belrolia.bstats.cloud.Device;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.model.BatteryInfo;
import com.belrolia.bstats.model.DrainType;
import com.belrolia.bstats.model.MiscUsage;
import com.belrolia.bstats.model.UsageStat;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility that maintains all analyze info
 *
 */
public class BatteryStatUtil
{

    private static final String TAG = "BatteryStatUtil";

    /**
     * Supplies the average power values that every power figure multiplies by a time. Most terms
     * multiply a millisecond time by such a value and divide by 1000.
     */
    private PowerProfile mPowerProfile;
    /**
     * Parsed snapshot, set only by load. reset keeps it, so a later analyze reuses the same
     * snapshot without reloading.
     */
    private BatteryStatsImpl mStats;
    private IBatteryStats mBatteryInfo;
    private Context context;

    /**
     * Starts at 1 but analyze sets it to 0 before each pass. It then holds the largest single
     * power among app entries, the root entry after its awake-time top-up, and every addEntry
     * component.
     */
    private double mMaxPower = 1;
    /**
     * Sum of app power for uids other than WIFI_UID and BLUETOOTH_GID, plus every addEntry power.
     * Wifi and bluetooth uid power enters this total through their component entries instead.
     */
    private double mTotalPower;
    private double mWifiPower;
    private double mBluetoothPower;
    /**
     * mProcPower, mWakeLockPower and mDataPower are overwritten for each uid in processAppUsage,
     * so after a pass they hold the values of the last uid processed.
     */
    private double mProcPower;
    private double mWakeLockPower;
    private double mDataPower;
    /**
     * Battery realtime as returned by computeBatteryRealtime when it is given microseconds.
     */
    private long mStatsPeriod;
    /**APP Wifi Running */
    private long mAppWifiRunning; // in ms

    /**
     * analyze starts this at Long.MIN_VALUE, so the first app entry's byte count replaces it
     * through Math.max.
     */
    private long mMaxNetworkUsage;
    private long mTotalNetworkUsage;

    /**
     * This and the max/total pairs below are zeroed at the start of processAppUsage. They are
     * updated only for uids that get an entry.
     */
    private long mMaxGpsTime;
    private long mTotalGpsTime;

    private long mMaxSensorTime;
    private long mTotalSensorTime;

    private long mMaxWakeLockTime;
    private long mTotalWakeLockTime;

    private long mMaxCpuTime, mMaxCpuFgTime;
    private long mTotalCpuTime, mTotalCpuFgTime;

    private long mMaxWakeLockFullTime, mMaxWakeLockWindowTime;
    private long mTotalWakeLockFullTime, mTotalWakeLockWindowTime;

    /**
     * Holds app entries for uids other than WIFI_UID and BLUETOOTH_GID, plus the component entries
     * from addEntry. filterAppUsage trims it after each pass.
     */
    private final List<UsageStat> mUsageList = new ArrayList<UsageStat>();
    /**
     * Entries for WIFI_UID and BLUETOOTH_GID are kept apart here, and aggregateSippers folds their
     * counters into the wifi or bluetooth component entry.
     */
    private final List<UsageStat> mWifiSippers = new ArrayList<UsageStat>();
    private final List<UsageStat> mBluetoothSippers = new ArrayList<UsageStat>();
    private List<MiscUsage> mMiscUsage = new ArrayList<MiscUsage>();

    public static final int WIFI_UID = 1010;
    public static final int BLUETOOTH_GID = 2000;
    public static final int MEDIA_UID = 1013;

    /**
     * Maps uid to ApplicationInfo.flags, built lazily by getAppFlagMap.
     */
    private HashMap<Integer, Integer> mAppFlagMap=null;

    /**
     * Built on the first call from the installed applications and reused afterwards, so it
     * reflects the apps installed at that moment. When several apps share a uid, the last one
     * listed by the PackageManager wins.
     */
    public HashMap<Integer, Integer> getAppFlagMap(){
        if (mAppFlagMap==null){//FIXME: Should listen to Application add or remove broadcasts and clean the map.
            PackageManager  pm = context.getPackageManager();
            List<ApplicationInfo> installed = pm.getInstalledApplications(0);
            mAppFlagMap =  new HashMap<Integer, Integer>();
            if (installed!=null){
                for (ApplicationInfo info : installed) {
                    mAppFlagMap.put(info.uid, info.flags);
                }
            }
        }
        return mAppFlagMap;
    }


    /**
     * The queue and handler are handed to every UsageStat this class creates.
     */
    private final ArrayList<UsageStat> mRequestQueue;
    final Handler mHandler;

    private static BatteryStatUtil instance;

    /**
     * A null queue or handler is replaced by a new one. The no-argument Handler binds to the
     * Looper of the thread that runs this constructor.
     */
    private BatteryStatUtil(Context context,
            ArrayList<UsageStat> rQueue, Handler h)
    {
        this.context = context;
        mPowerProfile = new PowerProfile(context);

        if (rQueue == null) {
            rQueue = new ArrayList<UsageStat>();
        }
        mRequestQueue = rQueue;
        if (h == null) {
            h = new Handler();
        }
        mHandler = h;
    }

    /**
     * Only the arguments of the first call are used. Later calls return the same instance and
     * ignore their arguments. Synchronizing on the class keeps concurrent first calls from
     * creating two instances.
     */
    public final static BatteryStatUtil get(Context context,
            ArrayList<UsageStat> rQueue, Handler h)
    {
        synchronized (BatteryStatUtil.class) {
            if (instance == null) {
                instance = new BatteryStatUtil(context, rQueue, h);
            }
        }
        return instance;
    }

    /**
     * Serializes analyze so that two passes never rebuild the shared lists and totals at the same
     * time.
     */
    Object lock = new Object();

    /**
     * Set only at the end of a complete pass, so an exception thrown during a pass leaves it false
     * and the next call starts over.
     */
    private boolean mHasAnalyze = false;

    /**
     * which selects the statistics window passed to every BatteryStats query. processAppUsage must
     * run before processMiscUsage, because addWiFiUsage and addBluetoothUsage read
     * mAppWifiRunning, mWifiPower, mBluetoothPower and the sipper lists that it fills.
     */
    public void analyze(int which){
        synchronized (lock) {
            if (!mHasAnalyze){
                if (mStats==null){
                    load(which);
                }
                // Without stats there is nothing to analyze; the next call tries to load again.
                if (mStats==null){
                    return;
                }

                // Totals are cleared here, but the gps, sensor, cpu and wakelock maxima and totals
                // are cleared inside processAppUsage.
                mMaxPower = 0;
                mTotalPower = 0;
                mWifiPower = 0;
                mBluetoothPower = 0;

                mAppWifiRunning = 0;
                mMaxNetworkUsage = Long.MIN_VALUE;
                mTotalNetworkUsage = 0;

                mUsageList.clear();
                mWifiSippers.clear();
                mBluetoothSippers.clear();

                processAppUsage(which);
                processMiscUsage(which);

                analyzeMiscUsage(which);

                // Runs after all totals are computed, so mTotalPower, mMaxPower and the per-metric
                // maxima still include any entries that the filter removes.
                filterAppUsage();//TODO:Fix Move to UI side?
                
                mHasAnalyze  = true;
            }
            
        }
    }

    /**
     * Removes entries according to the Config switches for system processes, system apps and user
     * apps. Nothing is removed when all three are on.
     */
    private void filterAppUsage() {
        Config conf = Config.get(context);
        boolean hasSysProc = conf.isSysProc();
        boolean hasSysApp = conf.isSysApp();
        boolean hasUserApp = conf.isUserApp();
        HashMap<Integer, Integer> map = getAppFlagMap();
        if (mUsageList!=null && (!hasSysProc || !hasSysApp || !hasUserApp)){
            int size = mUsageList.size();
            // Walks backwards so that removing index i does not shift entries that are still to be
            // checked.
            for (int i = size-1; i >= 0; i--) {
                UsageStat stat = mUsageList.get(i);
                Uid uid = stat.uidObj;
                boolean add;
                // An entry with a uid object and a non-negative uid is classed by the FLAG_SYSTEM
                // bit in its flags. An entry without a uid object, such as every addEntry
                // component, or with a negative uid counts as a system process.
                if (uid!=null && uid.getUid()>=0){
                    Integer flag = map.get(uid.getUid());
                    boolean isSysApp=(flag!=null && (flag&ApplicationInfo.FLAG_SYSTEM)!=0);//system process will not has a flag.
                    // A uid missing from the flag map is treated as a system app. For example, a
                    // user app (flags present, FLAG_SYSTEM clear) with hasUserApp false gives
                    // (false & x) | (true & false) = false, so the entry is removed.
                    add = flag!=null?(isSysApp&&hasSysApp) | (!isSysApp && hasUserApp):hasSysApp;
                }else{
                    add=hasSysProc;
                }
                if (!add)
                    mUsageList.remove(i);
            }
        }

    }

    /**
     * Any failure is printed and swallowed, and mStats keeps its previous value. That may be null,
     * in which case analyze leaves its results empty.
     */
    private void load(int which) {
        // If any step throws, nothing after it runs. A failure before the assignment to mStats
        // leaves it at its previous value.
        try {
            mBatteryInfo = IBatteryStats.Stub.asInterface(ServiceManager
                    .getService("batteryinfo"));
            // getStatistics returns the snapshot as the marshalled bytes of a Parcel.
            byte[] data = mBatteryInfo.getStatistics();
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data, so it is rewound before
            // createFromParcel reads from the start.
            parcel.setDataPosition(0);
            mStats = batterystats.BatteryStatsImpl.CREATOR
                    .createFromParcel(parcel);
            mStats.distributeWorkLocked(which);
        } catch (Throwable e) {
            BattrStatPlusApp.print(e);
        }
    }

    /**
     * For each uid, power is the sum of CPU, partial-wakelock, data-traffic, wifi-running and
     * sensor costs. Each uid with any activity becomes a UsageStat, and the root uid is then
     * charged for awake time that no wakelock covers.
     */
    private void processAppUsage(int which){
        SensorManager sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);

        // One average CPU power per speed step, used to weight each process's CPU time by the time
        // it spent at each step.
        final int speedSteps = mPowerProfile.getNumSpeedSteps();
        final double[] powerCpuNormal = new double[speedSteps];
        final long[] cpuSpeedStepTimes = new long[speedSteps];
        for (int p = 0; p < speedSteps; p++) {
            powerCpuNormal[p] = mPowerProfile.getAveragePower(
                    PowerProfile.POWER_CPU_ACTIVE, p);
            L.e(String.format("mPowerProfile: %s %s",p, powerCpuNormal[p]));
        }
        // Computed once and applied to every uid's byte count.
        final double averageCostPerByte = getAverageDataCost(which);
        // This value is the time argument for every timer query below, and it is also kept as
        // mStatsPeriod.
        long uSecTime = mStats.computeBatteryRealtime(
                SystemClock.elapsedRealtime() * 1000, which);
        long appWakelockTime = 0;
        UsageStat osApp = null;
        mStatsPeriod = uSecTime;
        long appWifiRunning;

        mMaxGpsTime = 0;
        mTotalGpsTime = 0;
        mMaxSensorTime = 0;
        mTotalSensorTime = 0;
        mMaxWakeLockTime = 0;
        mTotalWakeLockTime = 0;
        mMaxCpuTime = 0;
        mTotalCpuTime = 0;
        mMaxCpuFgTime = 0;
        mTotalCpuFgTime = 0;
        mMaxWakeLockFullTime = 0;
        mTotalWakeLockFullTime = 0;
        mMaxWakeLockWindowTime = 0;
        mTotalWakeLockWindowTime = 0;

        SparseArray<? extends Uid> uidStats = mStats.getUidStats();
        final int NU = uidStats.size();
        for (int iu = 0; iu < NU; iu++) {

            Uid u = uidStats.valueAt(iu);

            double power = 0;
            String name = null;
            double highestDrain = 0;
            Map<String, ? extends Uid.Proc> processStats = u.getProcessStats();
            long cpuTime = 0;
            long cpuFgTime = 0;
            long wakelockTime = 0;
            long wakelockFullTime = 0;
            long wakelockWindowTime = 0;
            long gpsTime = 0;
            long sensorTime = 0;
            long tcpBytesReceived = 0;
            long tcpBytesSent = 0;
            int starts = 0;

            // Sums CPU time, foreground time and starts over the uid's processes and picks a
            // display name. A uid without processes keeps name null and zero CPU power.
            if (processStats.size() > 0) {
                // Process CPU time
                for (Map.Entry<String, ? extends Uid.Proc> ent : processStats
                        .entrySet()) {
                    Uid.Proc ps = ent.getValue();
                    final long userTime = ps.getUserTime(which);
                    final long systemTime = ps.getSystemTime(which);
                    final long foregroundTime = ps.getForegroundTime(which);
                    starts += ps.getStarts(which);
                    cpuFgTime += foregroundTime * 10; // convert to millis

                    // The raw user and system times are in units of 10 ms. For example, 40 units
                    // become 400 ms.
                    final long tmpCpuTime = (userTime + systemTime) * 10; // 10ms to ms
                    int totalTimeAtSpeeds = 0;
                    // Get the total first
                    L.d("Foreground Time = "
                            + ent.getKey()+" " + (foregroundTime));
                    for (int step = 0; step < speedSteps; step++) {
                        cpuSpeedStepTimes[step] = ps.getTimeAtCpuSpeedStep(
                                step, which);
                        L.e("Process name = "
                                + ent.getKey() + " " + cpuSpeedStepTimes[step]);
                        totalTimeAtSpeeds += cpuSpeedStepTimes[step];
                    }
                    // With no time recorded at any speed step, every ratio becomes 0, so the
                    // process adds no CPU power. The divisor of 1 only avoids dividing by zero.
                    if (totalTimeAtSpeeds == 0)
                        totalTimeAtSpeeds = 1;
                    // Then compute the ratio of time spent at each speed
                    double processPower = 0;
                    // The CPU time is split across steps by the share of time at each step. For
                    // example, step times 3 and 1, 400 ms of CPU and step powers 100 and 200 give
                    // 0.75*400*100 + 0.25*400*200 = 50000, which later becomes 50 after the
                    // division by 1000.
                    for (int step = 0; step < speedSteps; step++) {
                        double ratio = (double)cpuSpeedStepTimes[step] / totalTimeAtSpeeds;
                        processPower += ratio * tmpCpuTime * powerCpuNormal[step];
                    }
                    cpuTime+=tmpCpuTime;
                    power += processPower;
                    // && binds tighter than ||. The first process name is taken, a name starting
                    // with "*" is replaced by the next process, and otherwise a later process wins
                    // only if it drains more and its name does not start with "*".
                    if (name == null || name.startsWith("*")
                            || highestDrain < processPower
                            && !ent.getKey().startsWith("*")) {
                        highestDrain = processPower;
                        name = ent.getKey();
                    }
                }
                L.e("Max drain of " + highestDrain + " by " + name);
            }

            // When foreground time exceeds CPU time, CPU time is raised to match. The 10 * 1000 ms
            // margin only decides whether a warning is logged.
            if (cpuFgTime > cpuTime) {
                if (cpuFgTime > cpuTime + 10 * 1000) {
                    L.d("WARNING! Cputime is more "
                            + "than 10 seconds behind Foreground time");
                }
                cpuTime = cpuFgTime; // Statistics may not have been gathered yet.
            }
            // Brings the CPU sum into line with the other terms, each of which divides a
            // millisecond-times-power product by 1000.
            power /= 1000;
            mProcPower = power;
            {
                /* Process wake lock usage */
                Map<String, ? extends Uid.Wakelock> wakelockStats = u
                        .getWakelockStats();
                // Sums all three wakelock kinds over every wakelock of the uid, skipping null
                // timers. The timers are read with the microsecond time and divided by 1000 after
                // the loop.
                for (Map.Entry<String, ? extends Uid.Wakelock> wakelockEntry : wakelockStats
                        .entrySet()) {
                    Uid.Wakelock wakelock = wakelockEntry.getValue();

                    // Only partial wake locks count towards the power cost;
                    // full and window times are only recorded.
                    BatteryStats.Timer timer = wakelock
                            .getWakeTime(BatteryStats.WAKE_TYPE_PARTIAL);
                    if (timer != null) {
                        wakelockTime += timer.getTotalTimeLocked(uSecTime,
                                which);
                    }
                    BatteryStats.Timer timerFull = wakelock
                            .getWakeTime(BatteryStats.WAKE_TYPE_FULL);
                    if (timerFull != null) {
                        wakelockFullTime += timerFull.getTotalTimeLocked(
                                uSecTime, which);
                    }
                    BatteryStats.Timer timerWindow = wakelock
                            .getWakeTime(BatteryStats.WAKE_TYPE_WINDOW);
                    if (timerWindow != null) {
                        wakelockWindowTime += timerWindow.getTotalTimeLocked(
                                uSecTime, which);
                    }
                }
                wakelockTime /= 1000; // convert to millis
                wakelockFullTime /= 1000;
                wakelockWindowTime /= 1000;
                // Running total over all uids. The root-uid step below subtracts it from battery
                // uptime.
                appWakelockTime += wakelockTime;

                // Add cost of holding a wake lock
                mWakeLockPower = wakelockTime
                        * mPowerProfile.getAveragePower(PowerProfile.POWER_CPU_AWAKE) / 1000;
                power += mWakeLockPower;

                // Add cost of data traffic
                tcpBytesReceived = u.getTcpBytesReceived(which);
                tcpBytesSent = u.getTcpBytesSent(which);
                // Bytes times the blended per-byte cost. When no traffic was recorded anywhere,
                // the cost is 0 and so is this term.
                mDataPower = (tcpBytesReceived + tcpBytesSent)* averageCostPerByte;
                power += mDataPower;

                // Add cost of wifi on
                appWifiRunning = 0;
                try {
                    appWifiRunning = (u.getWifiRunningTime(uSecTime,which))/1000;
                }catch(Throwable e){
                    BattrStatPlusApp.print(e);
                }
                mAppWifiRunning += appWifiRunning;

                power += appWifiRunning
                        * mPowerProfile.getAveragePower(PowerProfile.POWER_WIFI_ON) / 1000;
            }

            Map<Integer, ? extends Uid.Sensor> sensorStats = u
                    .getSensorStats();
            // GPS time is charged at the profile's GPS power. Other sensors use
            // SensorManager.getDefaultSensor for their handle, and a sensor it cannot find adds
            // time but no power.
            for (Map.Entry<Integer, ? extends Uid.Sensor> sensorEntry : sensorStats
                    .entrySet()) {
                Uid.Sensor sensor = sensorEntry.getValue();
                int sensorType = sensor.getHandle();
                BatteryStats.Timer timer = sensor.getSensorTime();
                long sTime = timer.getTotalTimeLocked(uSecTime, which) / 1000;
                double sensorPower = 0;
                switch (sensorType) {
                case Uid.Sensor.GPS:
                    sensorPower = mPowerProfile
                            .getAveragePower(PowerProfile.POWER_GPS_ON);
                    gpsTime += sTime;
                    break;
                default:
                    sensorTime += sTime;
                    android.hardware.Sensor sensorData = sensorManager
                            .getDefaultSensor(sensorType);
                    if (sensorData != null) {
                        sensorPower = sensorData.getPower();
                        L.d("Got sensor "
                                + sensorData.getName() + " with power = "
                                + sensorPower);
                    }
                }
                // sTime is in ms. For example, a 5 mA sensor running 60000 ms adds 5 * 60000 /
                // 1000 = 300.
                power += sensorPower * sTime / 1000;
            }
            
            try{
                u.getPackageStats();
            }catch(Throwable  e){
                BattrStatPlusApp.print(e);
            }
            // The root uid gets an entry even when every metric is zero, so osApp is set whenever
            // the snapshot contains that uid.
            if (power != 0 || u.getUid() == Process.ROOT_UID || cpuTime != 0 || cpuFgTime != 0
                    || gpsTime != 0 || sensorTime != 0
                    || appWifiRunning != 0 || wakelockTime != 0
                    || tcpBytesReceived != 0 || tcpBytesSent != 0 || starts !=0) {
                // Icon id 0 and the highest-drain process name. The name is null if the uid had no
                // process stats.
                UsageStat app = new UsageStat(context, mRequestQueue, mHandler, 
                        name, DrainType.APP, 0, u, new double[] {power});
                app.cpuTime = cpuTime;
                app.gpsTime = gpsTime;
                app.sensorTime = sensorTime;
                app.wifiRunningTime = appWifiRunning;
                app.cpuFgTime = cpuFgTime;
                app.wakeLockTime = wakelockTime;
                app.wakeLockFullTime = wakelockFullTime;
                app.wakeLockWindowTime = wakelockWindowTime;
                app.tcpBytesReceived = tcpBytesReceived;
                app.tcpBytesSent = tcpBytesSent;
                app.starts = starts;

                long uTcpBytes = tcpBytesSent + tcpBytesReceived;
                mMaxNetworkUsage = Math.max(mMaxNetworkUsage, uTcpBytes);
                mTotalNetworkUsage += uTcpBytes;

                mMaxGpsTime = Math.max(mMaxGpsTime, gpsTime);
                mTotalGpsTime += gpsTime;

                mMaxSensorTime = Math.max(mMaxSensorTime, sensorTime);
                mTotalSensorTime += sensorTime;

                mMaxWakeLockTime = Math.max(mMaxWakeLockTime, wakelockTime);
                mTotalWakeLockTime += wakelockTime;

                mMaxWakeLockFullTime = Math.max(mMaxWakeLockFullTime,
                        wakelockFullTime);
                mTotalWakeLockFullTime += wakelockFullTime;

                mMaxWakeLockWindowTime = Math.max(mMaxWakeLockWindowTime,
                        wakelockWindowTime);
                mTotalWakeLockWindowTime += wakelockWindowTime;

                mMaxCpuTime = Math.max(mMaxCpuTime, cpuTime);
                mTotalCpuTime += cpuTime;

                mMaxCpuFgTime = Math.max(mMaxCpuFgTime, cpuFgTime);
                mTotalCpuFgTime += cpuFgTime;

                if (u.getUid() == WIFI_UID) {
                    mWifiSippers.add(app);
                } else if (u.getUid() == BLUETOOTH_GID) {
                    mBluetoothSippers.add(app);
                } else {
                    mUsageList.add(app);
                }
                if (u.getUid() == Process.ROOT_UID) {
                    osApp = app;
                }
            }
            // This runs whether or not an entry was created. Wifi and bluetooth uid power is kept
            // apart here and added to mTotalPower later through addWiFiUsage and
            // addBluetoothUsage.
            if (u.getUid() == WIFI_UID) {
                mWifiPower += power;
            } else if (u.getUid() == BLUETOOTH_GID) {
                mBluetoothPower += power;
            } else {

                if (power > mMaxPower)
                    mMaxPower = power;
                mTotalPower += power;
            }
            L.d("Added power = " + power);
        }

        // Awake time covered neither by app partial wakelocks nor by the screen is charged to the
        // root entry. For example, an uptime of 600000 ms minus 200000 ms of wakelocks minus
        // 300000 ms of screen leaves 100000 ms, multiplied by POWER_CPU_AWAKE / 1000.
        if (osApp != null) {
            long wakeTimeMillis = mStats.computeBatteryUptime(
                    SystemClock.uptimeMillis() * 1000, which) / 1000;
            wakeTimeMillis -= appWakelockTime
                    + (mStats.getScreenOnTime(
                            SystemClock.elapsedRealtime() * 1000, which) / 1000);
            // Zero or negative leftovers add nothing. Otherwise both value and values[0] are
            // raised so the entry stays consistent, and the maximum and total are updated.
            if (wakeTimeMillis > 0) {
                double power = wakeTimeMillis
                        * mPowerProfile
                                .getAveragePower(PowerProfile.POWER_CPU_AWAKE)
                        / 1000;
                osApp.wakeLockTime += wakeTimeMillis;
                osApp.value += power;
                osApp.values[0] += power;
                if (osApp.value > mMaxPower)
                    mMaxPower = osApp.value;
                mTotalPower += power;
            }
        }

    }

    /**
     * Blends a mobile and a wifi cost per byte, weighted by each network's share of the bytes. It
     * returns 0 when no bytes were sent or received.
     */
    private double getAverageDataCost(int which){
        final double WIFI_POWER = mPowerProfile
                .getAveragePower(PowerProfile.POWER_WIFI_ACTIVE) / 3600;
        final double MOBILE_POWER = mPowerProfile
                .getAveragePower(PowerProfile.POWER_RADIO_ACTIVE) / 3600;
        final long mobileData = mStats.getMobileTcpBytesReceived(which)
                + mStats.getMobileTcpBytesSent(which);
        // Wifi bytes are everything that is not mobile, taken from the total TCP counters.
        final long wifiData = mStats.getTotalTcpBytesReceived(which)
                + mStats.getTotalTcpBytesSent(which) - mobileData;
        final long radioDataUptimeMs = mStats.getRadioDataUptime()/1000;
        // Bits per second over radio data uptime. For example, 1000000 mobile bytes over 100000 ms
        // give 1000000 * 8 * 1000 / 100000 = 80000 bps, which is 10000 bytes per second. Without
        // uptime, the 200000 bps default is used.
        final long mobileBps = radioDataUptimeMs != 0
                ? mobileData * 8 * 1000 / radioDataUptimeMs
                : 200000; // 200Kbps default

        // A rate under one byte per second counts as one byte per second, so the cost stays finite.
        final double mobileCostPerByte = MOBILE_POWER / Math.max(mobileBps / 8, 1);
        // Assumes 1000000 bits per second for wifi, that is 125000 bytes per second.
        final double wifiCostPerByte = WIFI_POWER / (1000000 / 8);
        double averageCostPerByte;
        if ((wifiData + mobileData) != 0) {
            // Weighted average. For example, 3000 mobile and 1000 wifi bytes give (3 * mobileCost
            // + 1 * wifiCost) / 4.
            averageCostPerByte = (mobileCostPerByte * mobileData + wifiData
                    * wifiCostPerByte)
                    / (mobileData + wifiData);
        } else {
            averageCostPerByte = 0;
        }
        return averageCostPerByte;
    }

    /**
     * Each add method creates one component entry through addEntry. The radio entry is added only
     * when Util.isWifiOnly reports false.
     */
    private void processMiscUsage(int which){
        final long uSecTime = SystemClock.elapsedRealtime() * 1000;
        final long uSecNow = mStats.computeBatteryRealtime(uSecTime, which);
        L.d("Uptime since last unplugged = "
                + (uSecNow / 1000));

        addPhoneUsage(uSecNow, which);
        addScreenUsage(uSecNow, which);
        addWiFiUsage(uSecNow, which);
        addBluetoothUsage(uSecNow, which);
        addIdleUsage(uSecNow, which); // Not including cellular idle power
        
        if (!Util.isWifiOnly(context)){
            addRadioUsage(uSecNow, which);
        }
        
    }

    /**
     * Phone-on time in ms, charged at POWER_RADIO_ACTIVE and divided by 1000 like the other terms.
     */
    private void addPhoneUsage(long uSecNow, int which) {
        long phoneOnTimeMs = mStats.getPhoneOnTime(uSecNow, which) / 1000;
        double phoneOnPower = mPowerProfile
                .getAveragePower(PowerProfile.POWER_RADIO_ACTIVE) * phoneOnTimeMs / 1000;
        addEntry(context.getString(R.string.power_phone),
                DrainType.PHONE, phoneOnTimeMs,
                R.drawable.ic_settings_voice_calls, phoneOnPower);
    }

    /**
     * Screen-on time at the base screen power, plus each brightness bin's time at a fraction of
     * full-screen power.
     */
    private void addScreenUsage(long uSecNow, int which) {
        double power = 0;
        long screenOnTimeMs = mStats.getScreenOnTime(uSecNow, which) / 1000;
        power += screenOnTimeMs
                * mPowerProfile.getAveragePower(PowerProfile.POWER_SCREEN_ON);
        final double screenFullPower = mPowerProfile
                .getAveragePower(PowerProfile.POWER_SCREEN_FULL);
        // There are five bins, and bin i is charged at (i + 0.5) / 5 of POWER_SCREEN_FULL. For
        // example, bin 0 is charged at 0.1 of it and bin 4 at 0.9.
        for (int i = 0; i < 5; i++) {
            double screenBinPower = screenFullPower
                    * (i + 0.5f) / 5;
            long brightnessTime = mStats.getScreenBrightnessTime(i,
                    uSecNow, which) / 1000;
            power += screenBinPower * brightnessTime;
            L.d("Screen bin power = "
                    + (int)screenBinPower + ", time = " + brightnessTime);
        }
        power /= 1000; // To seconds
        addEntry(context.getString(R.string.power_screen), DrainType.SCREEN,
                screenOnTimeMs, R.drawable.ic_settings_display, power);
    }

    private void addRadioUsage(long uSecNow, int which) {
        double power = 0;
        long signalTimeMs = 0;
        // Each signal-strength bin's time is charged at the POWER_RADIO_ON value for that bin,
        // using whole seconds. For example, 4500 ms counts as 4.
        for (int i = 0; i < 5; i++) {
            long strengthTimeMs = mStats.getPhoneSignalStrengthTime(i,
                    uSecNow, which) / 1000;
            power += (strengthTimeMs / 1000)
                    * mPowerProfile.getAveragePower(
                            PowerProfile.POWER_RADIO_ON, i);
            signalTimeMs += strengthTimeMs;
        }
        // Divided twice, to whole seconds, before it is multiplied by POWER_RADIO_SCANNING.
        long scanningTimeMs = mStats.getPhoneSignalScanningTime(
                uSecNow, which) / 1000 / 1000;
        power += scanningTimeMs
                * mPowerProfile
                        .getAveragePower(PowerProfile.POWER_RADIO_SCANNING);
        UsageStat bs =addEntry(
                context.getString(R.string.power_cell),
                DrainType.CELL, signalTimeMs,
                R.drawable.ic_settings_cell_standby, power);

        // noCoveragePercent is bin 0's share of all signal time, as a percent. For example, 30000
        // ms out of 120000 ms gives 25.0. It is skipped when there is no signal time, which avoids
        // dividing by zero.
        if (signalTimeMs != 0) {
            bs.noCoveragePercent = (double)(mStats.getPhoneSignalStrengthTime(
                    0, uSecNow, which)/1000*100)/signalTimeMs;

        }
    }

    /**
     * Add up WifiSippers/Bluetooth
     */
    private void aggregateSippers(UsageStat bs,
            List<UsageStat> from, String tag){
        // Adds only time and byte counters. The sippers' power already reached the component entry
        // through mWifiPower or mBluetoothPower, which are passed to addEntry.
        for (int i = 0; i < from.size(); i++) {
            UsageStat wbs = from.get(i);
            bs.cpuTime += wbs.cpuTime;
            bs.gpsTime += wbs.gpsTime;
            bs.wifiRunningTime += wbs.wifiRunningTime;
            bs.cpuFgTime += wbs.cpuFgTime;
            bs.wakeLockTime += wbs.wakeLockTime;
            bs.wakeLockFullTime += wbs.wakeLockFullTime;
            bs.wakeLockWindowTime += wbs.wakeLockWindowTime;
            bs.tcpBytesReceived += wbs.tcpBytesReceived;
            bs.tcpBytesSent += wbs.tcpBytesSent;
        }
        
    }

    /**
     * Charges wifi running time that was not already charged to apps. For example, a global
     * running time of 500000 ms minus 200000 ms of app time leaves 300000 ms.
     */
    private void addWiFiUsage(long uSecNow, int which) {
        long onTimeMs = mStats.getWifiOnTime(uSecNow, which) / 1000;
        long runningTimeMs = 0;
        
        // Any Throwable from this call is printed, and runningTimeMs stays 0 before the
        // subtraction and the clamp below.
        try {
            runningTimeMs = mStats.getGlobalWifiRunningTime(uSecNow, which) / 1000;
        }catch(Throwable e){
            BattrStatPlusApp.print(e);
        }
        
        runningTimeMs -= mAppWifiRunning;
        
        if (runningTimeMs < 0)
            runningTimeMs = 0;

        // The on-time term is scaled by zero, so only runningTimeMs contributes to wifiPower.
        final double wifiPower = (onTimeMs * 0
                * mPowerProfile
                        .getAveragePower(PowerProfile.POWER_WIFI_ON) + runningTimeMs
                * mPowerProfile
                        .getAveragePower(PowerProfile.POWER_WIFI_ON)) / 1000;
        // The entry's power also includes the WIFI_UID app power collected in processAppUsage.
        UsageStat bs = addEntry(context.getString(R.string.power_wifi),
                DrainType.WIFI, runningTimeMs, 
                R.drawable.ic_settings_wifi, mWifiPower + wifiPower);
        aggregateSippers(bs, mWifiSippers, "WIFI");
    }

    private void addIdleUsage(long uSecNow, int which) {
        // Idle time is battery realtime minus screen-on time, converted from microseconds to ms.
        long idleTimeMs = (uSecNow - mStats.getScreenOnTime(
                uSecNow, which)) / 1000;
        double idlePower = (idleTimeMs * 
                mPowerProfile.getAveragePower(PowerProfile.POWER_CPU_IDLE))
                / 1000;
        addEntry(context.getString(R.string.power_idle),
                DrainType.IDLE, idleTimeMs, 
                R.drawable.ic_settings_phone_idle, idlePower);
    }

    private void addBluetoothUsage(long uSecNow, int which) {
        long btOnTimeMs = mStats.getBluetoothOnTime(uSecNow
                , which) / 1000;
        // On time is charged at POWER_BLUETOOTH_ON, and each ping at POWER_BLUETOOTH_AT_CMD, both
        // divided by 1000. The BLUETOOTH_GID app power is added on top.
        double btPower = (btOnTimeMs 
                * mPowerProfile.getAveragePower(PowerProfile.POWER_BLUETOOTH_ON))
                / 1000;
        int btPingCount = mStats.getBluetoothPingCount();
        btPower += (btPingCount * 
                mPowerProfile.getAveragePower(PowerProfile.POWER_BLUETOOTH_AT_CMD))
                / 1000;
        UsageStat bs = addEntry(
                context.getString(R.string.power_bluetooth),
                DrainType.BLUETOOTH, btOnTimeMs, 
                R.drawable.ic_settings_bluetooth, mBluetoothPower + btPower);
        aggregateSippers(bs, mBluetoothSippers, "Bluetooth");
    }

    /**
     * Every component entry passes through here. It updates mMaxPower and mTotalPower and appends
     * an entry with no uid object, so filterAppUsage treats it as a system process.
     */
    private UsageStat addEntry(String label, DrainType type,
            long time, int iconId, double power)
    {
        if (power > mMaxPower)
            mMaxPower = power;
        mTotalPower += power;

        UsageStat bs = new UsageStat(context, mRequestQueue,
                mHandler, label, type, iconId, null, new double[] {power});

        bs.usageTime = time;
        bs.iconId = iconId;
        mUsageList.add(bs);
        return bs;
    }

    /**
     * A shared buffer for formatRatio, cleared before each use.
     */
    private final StringBuilder mFormatBuilder = new StringBuilder(8);
    private final Formatter mFormatter = new Formatter(mFormatBuilder);

    /**
     * Formats num as a percent of den with one decimal. For example, 1 and 3 give "33.3%", and a
     * den of 0 gives "---%" instead of dividing.
     */
    private final String formatRatio(long num, long den)
    {
        final String s;
        if (den == 0) {
            s = "---%";
        } else {
            float perc = ((float)num) / ((float)den) * 100;
            mFormatBuilder.setLength(0);
            mFormatter.format("%.1f%%", perc);
            s = mFormatBuilder.toString();
        }
        return s;
    }

    /**
     * Rebuilds the misc list on each pass. Each row holds a time in ms and totalTime, the battery
     * realtime in ms, as its base.
     */
    private void analyzeMiscUsage(int which) {
        mMiscUsage.clear();
        
        final long uSecTime = SystemClock.elapsedRealtime() * 1000;
        long batteryRealTime = mStats.getBatteryRealtime(uSecTime);
        long totalTime = mStats.computeBatteryRealtime(uSecTime, which) / 1000;
        long time;
        long deepsleep;
        
        time = mStats.computeBatteryUptime(SystemClock.uptimeMillis()*1000, which)/1000;
        // Deep sleep is battery realtime minus battery uptime. For example, 3600000 - 900000 =
        // 2700000 ms.
        deepsleep = totalTime -time;
        
        mMiscUsage.add(new MiscUsage(R.string.battery_history_deep_sleep_label, deepsleep, totalTime));
        mMiscUsage.add(new MiscUsage(R.string.battery_history_awake_label, time, totalTime));

        // The remaining rows pass batteryRealTime from getBatteryRealtime as the time argument,
        // not the raw uSecTime.
        time = mStats.getScreenOnTime(batteryRealTime, which)/1000;
        mMiscUsage.add(new MiscUsage(R.string.battery_history_screen_on_label, time, totalTime));
    
        time = mStats.getWifiOnTime(batteryRealTime, which)/1000;
        mMiscUsage.add(new MiscUsage(R.string.battery_history_wifi_on_label, time, totalTime));
    
        // The wifi-running row is added only if the call does not throw, so the list has 9 rows,
        // or 8 when it is skipped.
        try{
        time = mStats.getWifiRunningTime(batteryRealTime, which)/1000;
        mMiscUsage.add(new MiscUsage(R.string.battery_history_wifi_running_label, time, totalTime));
        }catch(Throwable e){
            BattrStatPlusApp.print(e);
        }
        
        time = mStats.getPhoneOnTime(batteryRealTime, which)/1000;
        mMiscUsage.add(new MiscUsage(R.string.battery_history_phone_on_label, time, totalTime));
        
        time = mStats.getPhoneSignalScanningTime(batteryRealTime, which) / 1000;
        mMiscUsage.add(new MiscUsage(R.string.phone_signal_scanning_time, time, totalTime));
        
        time = mStats.getPhoneSignalStrengthTime(0, batteryRealTime, which) / 1000;
        mMiscUsage.add(new MiscUsage(R.string.phone_signal_strength_time, time, totalTime));
        
        time = mStats.getBluetoothOnTime(batteryRealTime, which) / 1000;
        mMiscUsage.add(new MiscUsage(R.string.battery_history_bluetooth_on_label, time, totalTime));
        
    }

    public final IBatteryStats getBatteryInfo()
    {
        return mBatteryInfo;
    }

    public final PowerProfile getPowerProfile()
    {
        return mPowerProfile;
    }

    public final long getTotalGpsTime()
    {
        return mTotalGpsTime;
    }

    public final long getMaxGpsTime()
    {
        return mMaxGpsTime;
    }

    public final long getTotalSensorTime()
    {
        return mTotalSensorTime;
    }

    public final long getMaxSensorTime()
    {
        return mMaxSensorTime;
    }

    public final long getMaxWakeLockTime()
    {
        return mMaxWakeLockTime;
    }

    public final long getTotalWakeLockTime()
    {
        return mTotalWakeLockTime;
    }

    public final long getMaxNetworkUsage()
    {
        return mMaxNetworkUsage;
    }

    public final long getTotalNetworkUsage()
    {
        return mTotalNetworkUsage;
    }

    public long getMaxWakeLockFullTime()
    {
        return mMaxWakeLockFullTime;
    }

    public long getMaxWakeLockWindowTime()
    {
        return mMaxWakeLockWindowTime;
    }

    public long getTotalWakeLockFullTime()
    {
        return mTotalWakeLockFullTime;
    }

    public long getTotalWakeLockWindowTime()
    {
        return mTotalWakeLockWindowTime;
    }

    public final double getWakeLockPower()
    {
        return mWakeLockPower;
    }

    public final double getWifiPower()
    {
        return mWifiPower;
    }

    public final double getBluetoothPower()
    {
        return mBluetoothPower;
    }

    public final double getMaxPower()
    {
        return mMaxPower;
    }

    public final double getTotalPower()
    {
        return mTotalPower;
    }

    public final double getDataPower()
    {
        return mDataPower;
    }

    public final long getMaxCpuTime()
    {
        return mMaxCpuTime;
    }

    public final long getTotalCpuTime()
    {
        return mTotalCpuTime;
    }

    public final long getMaxCpuFgTime()
    {
        return mMaxCpuFgTime;
    }

    public final long getTotalCpuFgTime()
    {
        return mTotalCpuFgTime;
    }

    public final long getStatsPeriod()
    {
        return mStatsPeriod;
    }

    public final double getProcPower()
    {
        return mProcPower;
    }

    public final long getAppWifiRunning()
    {
        return mAppWifiRunning;
    }

    /**
     * Returns a copy, so callers can keep it while a later analyze clears and refills the internal
     * list.
     */
    public final List<UsageStat> getUsageList()
    {
        return new ArrayList<UsageStat>(mUsageList);
    }

    /**
     * Returns the internal list itself, which the next analyze clears and refills. The same holds
     * for the two getters below.
     */
    public final List<UsageStat> getWifiSippers()
    {
        return mWifiSippers;
    }

    public final List<UsageStat> getBluetoothSippers()
    {
        return mBluetoothSippers;
    }

    public final List<MiscUsage> getMiscUsage()
    {
        return mMiscUsage;
    }

    /**
     * Splits the snapshot history into segments at each point where the level trend changes
     * direction. Each falling segment longer than 30 s gives lifetime = period / fraction dropped,
     * and the results are averaged. mStatState becomes 0 on success, -1 when no segment qualifies
     * and -2 when history iteration cannot start.
     */
    public boolean estimateSysBatteryLife(Device device){
        int  recordCount;
        try {
            recordCount = 0;
            // When no snapshot has been loaded yet, one is loaded with which = 0.
            if (mStats == null)
                load(0);// TODO: which mode to use?

            int temperature = 0;
            int voltage = 0;

            long sumTime=0;
            long timelifeSum=0;
            int  segmentCount=0;
            
            if (mStats.startIteratingHistoryLocked()) {
                
                HistoryItem rec = new HistoryItem();

                BatteryInfo saveInfo=null;
                BatteryInfo lastInfo=null;

                while (mStats.getNextHistoryLocked(rec)) {

                    // Summed over every record as ints, for the averages written to the device.
                    temperature += rec.batteryTemperature;
                    voltage += rec.batteryVoltage;

                    if (hasFlipped(saveInfo, lastInfo, rec)){
                        long period = lastInfo.created-saveInfo.created;
                        int followLevel = saveInfo.level;
                        // Fraction of charge lost. For example, a fall from 80 to 70 over 600000
                        // ms gives t = 0.1 and a lifetime of 6000000 ms. It is computed before the
                        // check, but used only when t > 0.
                        double t = ((double)followLevel-lastInfo.level)/100;
                        long bat_timelife = (long) (period / t);
                        
                        if (t>0 &&  period>30*1000){
                            segmentCount ++;
                            sumTime+=period;
                            timelifeSum+=bat_timelife;
                        }
                        // The next segment starts at the record where the trend flipped.
                        saveInfo = getBatteryInfo(rec);
                    }
                    
                    lastInfo = getBatteryInfo(rec);
                    if (saveInfo==null)
                        saveInfo=lastInfo;

                    recordCount++;
                }
                
                // When no segment qualified, the span from the latest segment start (the first
                // record if the trend never flipped) to the last record is tried. Distinct objects
                // require at least two records.
                if (segmentCount==0 && saveInfo!=null && saveInfo!=lastInfo){
                    
                    long period = lastInfo.created-saveInfo.created;
                    int followLevel = saveInfo.level;
                    double t = ((double)followLevel-lastInfo.level)/100;
                    long bat_timelife = (long) (period / t);
                    
                    if (t>0 &&  period>30*1000){
                        segmentCount ++;
                        sumTime+=period;
                        timelifeSum+=bat_timelife;
                    }
                }

                if (segmentCount > 0) {
                    device.mStatState = 0;
                    device.mStatDuration = sumTime;
                    device.mTimelife = timelifeSum/segmentCount;
                    // Voltage and temperature are averaged over every history record read
                    // (recordCount), not over the counted segments. segmentCount > 0 implies
                    // recordCount > 0.
                    device.mVoltage = (float) voltage / recordCount;
                    device.mTemperature = temperature / recordCount;
                }else {
                    device.mStatState= -1;
                }
            }else{
                device.mStatState= -2;
            }

        }catch(Throwable e){
            recordCount = 0;
            BattrStatPlusApp.print(e);
        }
        
        // True only when at least one history record was read. An exception resets recordCount,
        // so failures return false and leave the device fields as they were.
        return recordCount != 0;
    }

    /**
     * Copies the level, status and electrical fields of a history record, with created taken from
     * rec.time.
     */
    public static BatteryInfo getBatteryInfo(HistoryItem rec) {
        BatteryInfo info = new BatteryInfo();
        
        info.created = rec.time;
        info.level = rec.batteryLevel;
        info.health = rec.batteryHealth;
        info.plugged = rec.batteryPlugType;
        info.status = rec.batteryStatus;
        
        info.temperature = rec.batteryTemperature;
        info.voltage = rec.batteryVoltage;
        
        return info;
    }

    // True when the battery level trend changes direction at rec.
    public static boolean hasFlipped(BatteryInfo saveInfo,
            BatteryInfo lastInfo, HistoryItem rec) {
        // The product is negative only when the two steps move in opposite directions. For
        // example, levels 80, 70 and then 75 give 10 * -5 < 0. A flat step gives 0 and does not
        // count.
        return saveInfo!=null && lastInfo!=null && rec!=null &&
                (saveInfo.level - lastInfo.level)  * (lastInfo.level-rec.batteryLevel)<0;
    }

    /**
     * Pairs consecutive battery readings from the database. Each pair whose level fell by more
     * than 4% of scale over a period between 30 minutes and 3 days, excluding time the device was
     * shut down, gives lifetime = period / fraction dropped. These lifetimes are averaged into the
     * device.
     */
    public static boolean estimateMyBatteryLife(Context context, Device device) {
        
        boolean estimated=false;
        
        DbHelper dbHelper = DbHelper.getInstance(context);
        ArrayList<BatteryInfo> list = dbHelper.getBatteryInfos();
        
        int voltage=0;
        int temperature=0;

        long sumTime=0;
        long timelifeSum = 0;
        
        BatteryInfo lastInfo = null;
        
        // The averages below divide by the battery readings (type 0), not by the shutdown and
        // boot markers, which carry no voltage or temperature. The list must not be null.
        int  readingCount=0;
        int  lifeCnt=0;
        
        // 30 minutes and 3 days in ms. 3 days is 259200000, which fits in an int before widening.
        long minPeriod=30*60*1000;
        long maxPeriod=3*24*60*60*1000;

        double minT= 0.04;
        
        long shutdownPeriod = 0, shutdownTime = 0;
        
        for (BatteryInfo info : list){
            if (info.type == BatteryInfo.TYPE_BATTERY){
                readingCount++;
                temperature += info.temperature;
                voltage += info.voltage;

                if (lastInfo!=null){

                    // Time spent between shutdown and boot markers since the previous reading is
                    // removed from the period.
                    long period= (info.created-lastInfo.created)-shutdownPeriod;
                    // Level over scale, so readings with different scales compare as fractions.
                    // For example, 90/100 then 80/100 over 7200000 ms gives t = 0.1 and a lifetime
                    // of 72000000 ms.
                    double t = (double)lastInfo.level/lastInfo.scale-(double)info.level/info.scale;

                    long timelife = 0;
                    
                    // This test compares raw levels, while t above uses the scaled fractions.
                    if (lastInfo.level > info.level){
                        timelife = (long) (period / t);

                        if (period>minPeriod && t>minT && period<maxPeriod){
                            lifeCnt ++;
                            timelifeSum+=timelife;
                            sumTime+=period;
                        }
                    }
                    // The shutdown total belongs to this pair only.
                    shutdownPeriod = 0;
                    
                }
                lastInfo = info;
                
            }else if (info.type==BatteryInfo.TYPE_SYSEVENT_BOOT_COMPLETED){
                
                // Adds the shutdown-to-boot gap. A boot without a preceding shutdown adds nothing.
                if (shutdownTime!=0)
                    shutdownPeriod += info.created-shutdownTime;
                
                shutdownTime = 0;
                
            }else if (info.type==BatteryInfo.TYPE_SYSEVENT_SHUTDOWN){
                
                // Only the first shutdown marker after a boot sets the start, so repeated shutdown
                // markers do not move it.
                if (shutdownTime==0)
                    shutdownTime = info.created;
                
            }
        }
        
        // readingCount is positive whenever lifeCnt is, so the divisions below are by at least 1.
        if (lifeCnt > 0) {
            estimated = true;
            device.mStatState = 0;
            device.mStatDuration = sumTime;
            device.mTimelife = timelifeSum/lifeCnt;
            device.mVoltage = (float) voltage / readingCount;
            device.mTemperature= temperature / readingCount;
            device.mStatState= 0;
        }else{
            device.mStatState= -1;
        }

        return estimated;
    }
    
    /**
     * Clears only the flag, so the next analyze recomputes from the snapshot already loaded.
     */
    public void reset() {
        mHasAnalyze=false;
    }

}
