/*
 * Carries one usage entry's power and time figures across a Parcel. The public constructor copies
 * fields from a UsageStat, taking uid from its uidObj when present. writeToParcel and the private
 * Parcel constructor, reached through CREATOR, must write and read the fields in exactly the same
 * order and types. The two percent getters scale value against mTotalPower and mMaxPower, which
 * default to 100 and travel through the parcel. reporter, comment and usageScheme are not copied
 * from UsageStat and keep their defaults there.
 */
package com.belrolia.bstats.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class BatterySipperParcel implements Parcelable {
    public String name;
    public int iconId;
    public int uid;
    public double value;
    public double values[];
    public DrainType drainType;
    public long usageTime;
    public long cpuTime;
    public long gpsTime;
    public long wifiRunningTime;
    public long cpuFgTime;
    public long wakeLockTime;
    public long wakeLockFullTime;
    public long wakeLockWindowTime;
    public long tcpBytesReceived;
    public long tcpBytesSent;
    public double percent;
    public double noCoveragePercent;
    public String defaultPackageName;
    public int starts;
    /**
     * With the default of 100, getTotalPowerPercent returns value unchanged: a value of 12.5 gives
     * (12.5 * 100) / 100 = 12.5.
     */
    public double mTotalPower = 100;
    public double mMaxPower = 100;
    public long sensorTime;
    public String reporter = "";
    public String comment = "";
    public int usageScheme;

    /**
     * Mirrors writeToParcel field for field. Reordering either side shifts every later read onto
     * the wrong bytes.
     */
    private BatterySipperParcel(Parcel p) {
        name = p.readString();
        starts = p.readInt();
        iconId = p.readInt();
        uid = p.readInt();
        value = p.readDouble();

        // writeDoubleArray stores its own length as well, so the explicit count is read first to
        // allocate an array of matching size for readDoubleArray to fill.
        values = new double[p.readInt()];
        p.readDoubleArray(values);

        usageTime = p.readLong();
        cpuTime = p.readLong();
        gpsTime = p.readLong();
        wifiRunningTime = p.readLong();
        cpuFgTime = p.readLong();
        wakeLockTime = p.readLong();
        wakeLockFullTime = p.readLong();
        wakeLockWindowTime = p.readLong();
        tcpBytesReceived = p.readLong();
        tcpBytesSent = p.readLong();

        percent = p.readDouble();
        noCoveragePercent = p.readDouble();

        defaultPackageName = p.readString();

        // The enum travels by name. valueOf throws IllegalArgumentException for a name that is not
        // a DrainType constant.
        drainType = DrainType.valueOf(p.readString());

        mTotalPower = p.readDouble();
        mMaxPower = p.readDouble();

        sensorTime = p.readLong();

        reporter = p.readString();
        comment = p.readString();

        usageScheme = p.readInt();
    }

    /**
     * values is the same array object as in the UsageStat, not a copy. The two power totals stay
     * at 100.
     */
    public BatterySipperParcel(UsageStat u) {
        name = u.name;
        iconId = u.iconId;
        // The plain uid field is used only when uidObj is null.
        if (u.uidObj != null) {
            uid = u.uidObj.getUid();
        } else {
            uid = u.uid;
        }
        value = u.value;
        values = u.values;
        usageTime = u.usageTime;
        cpuTime = u.cpuTime;
        gpsTime = u.gpsTime;
        wifiRunningTime = u.wifiRunningTime;
        cpuFgTime = u.cpuFgTime;
        wakeLockTime = u.wakeLockTime;
        wakeLockFullTime = u.wakeLockFullTime;
        wakeLockWindowTime = u.wakeLockWindowTime;
        tcpBytesReceived = u.tcpBytesReceived;
        tcpBytesSent = u.tcpBytesSent;
        percent = u.percent;
        noCoveragePercent = u.noCoveragePercent;
        defaultPackageName = u.defaultPackageName;
        drainType = u.drainType;
        starts = u.starts;
        sensorTime = u.sensorTime;
    }

    /**
     * Share of mTotalPower in percent. For example, value 5 with mTotalPower 40 gives 500 / 40 =
     * 12.5. Because this is double division, a zero total yields Infinity or NaN rather than an
     * exception.
     */
    public double getTotalPowerPercent() {
        return (value * 100) / mTotalPower;
    }

    /**
     * Same formula against mMaxPower, so an entry whose value equals mMaxPower reads 100.
     */
    public double getMaxPowerPercent() {
        return (value * 100) / mMaxPower;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeInt(starts);
        out.writeInt(iconId);
        out.writeInt(uid);
        out.writeDouble(value);

        // The count precedes the array so the reader can allocate it first. values must be
        // non-null here.
        out.writeInt(values.length);
        out.writeDoubleArray(values);

        out.writeLong(usageTime);
        out.writeLong(cpuTime);
        out.writeLong(gpsTime);
        out.writeLong(wifiRunningTime);
        out.writeLong(cpuFgTime);
        out.writeLong(wakeLockTime);
        out.writeLong(wakeLockFullTime);
        out.writeLong(wakeLockWindowTime);
        out.writeLong(tcpBytesReceived);
        out.writeLong(tcpBytesSent);

        out.writeDouble(percent);
        out.writeDouble(noCoveragePercent);
        out.writeString(defaultPackageName);

        // drainType must be non-null. Its name() is turned back into the constant with
        // DrainType.valueOf on the reading side.
        out.writeString(drainType.name());

        out.writeDouble(mTotalPower);
        out.writeDouble(mMaxPower);

        out.writeLong(sensorTime);

        out.writeString(reporter);
        out.writeString(comment);

        out.writeInt(usageScheme);
    }

    /**
     * Required by the Parcelable contract. createFromParcel delegates to the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<BatterySipperParcel> CREATOR = new Parcelable.Creator<BatterySipperParcel>() {

        @Override
        public BatterySipperParcel[] newArray(int size) {
            return new BatterySipperParcel[size];
        }

        @Override
        public BatterySipperParcel createFromParcel(Parcel source) {
            return new BatterySipperParcel(source);
        }
    };

    @Override
    public String toString() {
        // The trailing b entry is getTotalPowerPercent().
        return "BatterySipperParcel [name=" + name + ", iconId=" + iconId + ", uid=" + uid
                + ", value=" + value + ", values=" + Arrays.toString(values) + ", \ndrainType="
                + drainType + ", usageTime=" + usageTime + ", cpuTime=" + cpuTime + ", \ngpsTime="
                + gpsTime + ", wifiRunningTime=" + wifiRunningTime + ", cpuFgTime=" + cpuFgTime
                + ", \nwakeLockTime=" + wakeLockTime + ", tcpBytesReceived=" + tcpBytesReceived
                + ", \ntcpBytesSent=" + tcpBytesSent + ", percent=" + percent
                + ", \nnoCoveragePercent=" + noCoveragePercent + ", defaultPackageName="
                + defaultPackageName + ", \nstarts=" + starts + ", mTotalPower=" + mTotalPower
                + ", mMaxPower=" + mMaxPower + ", sensorTime=" + sensorTime + ", b="
                + getTotalPowerPercent() + "]";
    }
}
