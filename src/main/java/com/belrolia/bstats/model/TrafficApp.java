/*
 * Describes one installed app's network traffic for display. The ApplicationInfo constructor loads
 * the label and icon, turning any drawable into a Bitmap. It then calls updateInfo, which reads
 * the uid's received and sent byte counters from TrafficStats and formats them together with their
 * sum. Only the names, uid, formatted strings and icon are parceled, so download, upload and total
 * are 0 on an instance rebuilt through CREATOR.
 */
package com.belrolia.bstats.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Formatter;

public class TrafficApp implements Parcelable {
    public String name;
    public String pkgName;
    public long total;
    public String totalString;
    public long download;
    public String downString;
    public long upload;
    public String upString;
    public Bitmap icon;
    public int uid;

    public TrafficApp(ApplicationInfo info, PackageManager pm, Context context) {
        this.pkgName = info.packageName;
        this.name = info.loadLabel(pm).toString();
        this.uid = info.uid;
        // A BitmapDrawable gives its bitmap; any other drawable is drawn into one of its size.
        Drawable drawable = info.loadIcon(pm);
        if (drawable instanceof BitmapDrawable) {
            icon = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables without a size.
            // Each side is therefore clamped to at least 1 pixel, because createBitmap rejects
            // zero or negative sizes.
            icon = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                    Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
            // Bounds must cover the bitmap. With the default empty bounds, draw would paint
            // nothing.
            drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
            drawable.draw(new Canvas(icon));
        }
        updateInfo(context);
    }

    public void updateInfo(Context context) {
        // TrafficStats counts bytes since boot. A counter it cannot read comes back as
        // TrafficStats.UNSUPPORTED and is summed and formatted as is.
        download = TrafficStats.getUidRxBytes(uid);
        downString = Formatter.formatFileSize(context, download);
        upload = TrafficStats.getUidTxBytes(uid);
        upString = Formatter.formatFileSize(context, upload);
        // For example, 3,000,000 bytes down and 500,000 up give a total of 3,500,000 bytes before
        // formatting.
        total = download + upload;
        totalString = Formatter.formatFileSize(context, total);
    }

    /**
     * Used by CREATOR, which fills the fields straight from the parcel.
     */
    public TrafficApp() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(pkgName);
        dest.writeString(upString);
        dest.writeString(downString);
        dest.writeString(totalString);
        dest.writeInt(uid);
        // The icon goes last. Bitmap is itself Parcelable, so it is read back with readParcelable.
        dest.writeParcelable(icon, 0);
    }

    public static final Parcelable.Creator<TrafficApp> CREATOR = new Parcelable.Creator<TrafficApp>() {
        @Override
        public TrafficApp createFromParcel(Parcel in) {
            // Reads in the order writeToParcel writes.
            TrafficApp app = new TrafficApp();
            app.name = in.readString();
            app.pkgName = in.readString();
            app.upString = in.readString();
            app.downString = in.readString();
            app.totalString = in.readString();
            app.uid = in.readInt();
            // Bitmap's class loader resolves the parceled Bitmap class.
            app.icon = in.readParcelable(Bitmap.class.getClassLoader());
            return app;
        }

        @Override
        public TrafficApp[] newArray(int size) {
            return new TrafficApp[size];
        }
    };

    @Override
    public String toString() {
        return name + " " + pkgName;
    }
}
