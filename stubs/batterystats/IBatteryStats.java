/*
 * Stand-in for the old platform battery statistics service (a device part): Android 15 and
 * Robolectric no longer provide it, so the app reads this plain recorded device instead.
 */
package batterystats;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

/** The battery statistics service interface. */
public interface IBatteryStats {

    /** All figures of the recorded device, marshalled from a Parcel. */
    byte[] getStatistics();

    /** The service object for the recorded device (BatteryStatsImpl.device()). */
    class Stub extends Binder implements IBatteryStats {

        /**
         * An AIDL-generated asInterface wraps other binders in a Proxy; here such binders give
         * null.
         */
        public static IBatteryStats asInterface(IBinder obj) {
            return obj instanceof IBatteryStats ? (IBatteryStats) obj : null;
        }

        @Override
        public byte[] getStatistics() {
            Parcel parcel = Parcel.obtain();
            try {
                BatteryStatsImpl.device().writeToParcel(parcel, 0);
                return parcel.marshall();
            } finally {
                parcel.recycle();
            }
        }
    }
}
