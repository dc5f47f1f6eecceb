/*
 * Stand-in for the old platform battery statistics service (a device part): Android 15 and
 * Robolectric no longer provide it, so the app reads this plain recorded device instead.
 */
package batterystats;

import android.os.Parcel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The types the app reads. Every figure is kept per which (0 since charged, 1 last, 2 current,
 * 3 since unplugged) exactly as recorded, in the caller's units; nothing is computed or
 * invented, and the time arguments of the getters are ignored. Device-wide figures and the
 * recording entry point are in BatteryStatsImpl.
 */
public abstract class BatteryStats {
    public static final int WAKE_TYPE_PARTIAL = 0;
    public static final int WAKE_TYPE_FULL = 1;
    public static final int WAKE_TYPE_WINDOW = 2;

    /** Number of since-periods (values of which). */
    static final int WHICH = 4;

    /** A recorded total per which. */
    public static class Timer {
        final long[] total = new long[WHICH];
        public long getTotalTimeLocked(long batteryRealtime, int which) { return total[which]; }
    }

    /** One battery history record. */
    public static class HistoryItem {
        public long time;
        public int batteryLevel, batteryStatus, batteryHealth, batteryPlugType;
        public int batteryTemperature, batteryVoltage;

        public HistoryItem() {}
        public HistoryItem(long time, int level, int status, int health, int plugType,
                int temperature, int voltage) {
            this.time = time;
            batteryLevel = level;
            batteryStatus = status;
            batteryHealth = health;
            batteryPlugType = plugType;
            batteryTemperature = temperature;
            batteryVoltage = voltage;
        }

        HistoryItem(Parcel p) {
            this(p.readLong(), p.readInt(), p.readInt(), p.readInt(), p.readInt(), p.readInt(),
                    p.readInt());
        }

        /** Writes the fields in the order of the constructor above. */
        void write(Parcel p) {
            p.writeLong(time);
            for (int v : new int[] {batteryLevel, batteryStatus, batteryHealth, batteryPlugType,
                    batteryTemperature, batteryVoltage}) p.writeInt(v);
        }

        void setTo(HistoryItem o) {
            time = o.time;
            batteryLevel = o.batteryLevel;
            batteryStatus = o.batteryStatus;
            batteryHealth = o.batteryHealth;
            batteryPlugType = o.batteryPlugType;
            batteryTemperature = o.batteryTemperature;
            batteryVoltage = o.batteryVoltage;
        }
    }

    /**
     * Figures of one uid. The recording methods set (overwrite) the figures for one which and
     * return this uid, so calls can be chained.
     */
    public static class Uid {
        final int uid;
        final Map<String, Proc> procs = new LinkedHashMap<>();
        final Map<String, Wakelock> wakelocks = new LinkedHashMap<>();
        final Map<Integer, Sensor> sensors = new LinkedHashMap<>();
        final long[] tcpReceived = new long[WHICH], tcpSent = new long[WHICH];
        final long[] wifiRunning = new long[WHICH];

        Uid(int uid) { this.uid = uid; }

        public int getUid() { return uid; }
        public Map<String, ? extends Proc> getProcessStats() { return procs; }
        public Map<String, ? extends Wakelock> getWakelockStats() { return wakelocks; }
        public Map<Integer, ? extends Sensor> getSensorStats() { return sensors; }
        /** No package figures are kept. */
        public Map<String, ?> getPackageStats() { return Collections.emptyMap(); }
        public long getTcpBytesReceived(int which) { return tcpReceived[which]; }
        public long getTcpBytesSent(int which) { return tcpSent[which]; }
        public long getWifiRunningTime(long batteryRealtime, int which) { return wifiRunning[which]; }

        public Uid proc(String name, int which, long userTime, long systemTime, long fgTime,
                int starts, long... speedStepTimes) {
            Proc p = procs.computeIfAbsent(name, k -> new Proc());
            p.user[which] = userTime;
            p.system[which] = systemTime;
            p.foreground[which] = fgTime;
            p.starts[which] = starts;
            p.speedSteps[which] = speedStepTimes.clone();
            return this;
        }

        public Uid wakelock(String name, int which, long partial, long full, long window) {
            Wakelock w = wakelocks.computeIfAbsent(name, k -> new Wakelock());
            w.timers[WAKE_TYPE_PARTIAL].total[which] = partial;
            w.timers[WAKE_TYPE_FULL].total[which] = full;
            w.timers[WAKE_TYPE_WINDOW].total[which] = window;
            return this;
        }

        public Uid sensor(int handle, int which, long time) {
            sensors.computeIfAbsent(handle, Sensor::new).time.total[which] = time;
            return this;
        }

        public Uid tcp(int which, long received, long sent) {
            tcpReceived[which] = received;
            tcpSent[which] = sent;
            return this;
        }

        public Uid wifiRunning(int which, long time) {
            wifiRunning[which] = time;
            return this;
        }

        Uid(Parcel p) {
            this(p.readInt());
            for (int n = p.readInt(); n > 0; n--) procs.put(p.readString(), new Proc(p));
            for (int n = p.readInt(); n > 0; n--) wakelocks.put(p.readString(), new Wakelock(p));
            for (int n = p.readInt(); n > 0; n--) {
                Sensor s = new Sensor(p);
                sensors.put(s.handle, s);
            }
            p.readLongArray(tcpReceived);
            p.readLongArray(tcpSent);
            p.readLongArray(wifiRunning);
        }

        void write(Parcel p) {
            p.writeInt(uid);
            p.writeInt(procs.size());
            for (Map.Entry<String, Proc> e : procs.entrySet()) {
                p.writeString(e.getKey());
                e.getValue().write(p);
            }
            p.writeInt(wakelocks.size());
            for (Map.Entry<String, Wakelock> e : wakelocks.entrySet()) {
                p.writeString(e.getKey());
                e.getValue().write(p);
            }
            p.writeInt(sensors.size());
            for (Sensor s : sensors.values()) s.write(p);
            p.writeLongArray(tcpReceived);
            p.writeLongArray(tcpSent);
            p.writeLongArray(wifiRunning);
        }

        /** One process of the uid. */
        public static class Proc {
            final long[] user = new long[WHICH], system = new long[WHICH];
            final long[] foreground = new long[WHICH];
            final int[] starts = new int[WHICH];
            final long[][] speedSteps = new long[WHICH][0];
            Proc() {}

            public long getUserTime(int which) { return user[which]; }
            public long getSystemTime(int which) { return system[which]; }
            public long getForegroundTime(int which) { return foreground[which]; }
            public int getStarts(int which) { return starts[which]; }

            /** 0 for a step that was not recorded. */
            public long getTimeAtCpuSpeedStep(int step, int which) {
                long[] s = speedSteps[which];
                return step >= 0 && step < s.length ? s[step] : 0;
            }

            Proc(Parcel p) {
                p.readLongArray(user);
                p.readLongArray(system);
                p.readLongArray(foreground);
                p.readIntArray(starts);
                for (int w = 0; w < WHICH; w++) speedSteps[w] = p.createLongArray();
            }

            void write(Parcel p) {
                p.writeLongArray(user);
                p.writeLongArray(system);
                p.writeLongArray(foreground);
                p.writeIntArray(starts);
                for (long[] s : speedSteps) p.writeLongArray(s);
            }
        }

        /** One wake lock of the uid: a timer per WAKE_TYPE_*. */
        public static class Wakelock {
            final Timer[] timers = {new Timer(), new Timer(), new Timer()};
            Wakelock() {}

            /** null for an unknown type. */
            public Timer getWakeTime(int type) {
                // The platform Wakelock throws IllegalArgumentException for an unknown type and
                // gives null for a type never held. Here, each of the three types always has a
                // Timer, reading zero until it is recorded.
                return type >= 0 && type < timers.length ? timers[type] : null;
            }

            Wakelock(Parcel p) {
                for (Timer t : timers) p.readLongArray(t.total);
            }

            void write(Parcel p) {
                for (Timer t : timers) p.writeLongArray(t.total);
            }
        }

        /** One sensor of the uid, by handle. */
        public static class Sensor {
            public static final int GPS = -10000;

            final int handle;
            final Timer time = new Timer();

            Sensor(int handle) { this.handle = handle; }

            public int getHandle() { return handle; }
            public Timer getSensorTime() { return time; }

            Sensor(Parcel p) {
                this(p.readInt());
                p.readLongArray(time.total);
            }

            void write(Parcel p) {
                p.writeInt(handle);
                p.writeLongArray(time.total);
            }
        }
    }
}
