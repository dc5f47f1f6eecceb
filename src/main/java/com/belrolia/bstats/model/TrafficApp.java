package com.belrolia.bstats.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
    public Bitmap iconId;
    public int uid;

    public TrafficApp(ApplicationInfo info, PackageManager pm, Context context) {
        this.pkgName = info.packageName;
        this.name = info.loadLabel(pm).toString();
        this.uid = info.uid;
        // The cast requires the icon to be a BitmapDrawable; any other drawable type throws
        // ClassCastException.
        iconId = ((BitmapDrawable) info.loadIcon(pm)).getBitmap();
        updateInfo(context);
    }

    /**
     * Reads the per-uid byte counters again and re-formats all three strings; total is always
     * download plus upload.
     */
    public void updateInfo(Context context) {
        download = TrafficStats.getUidRxBytes(uid);
        downString = Formatter.formatFileSize(context, download);
        upload = TrafficStats.getUidTxBytes(uid);
        upString = Formatter.formatFileSize(context, upload);
        total = download + upload;
        totalString = Formatter.formatFileSize(context, total);
    }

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
        dest.writeParcelable(iconId, 0);
    }

    @Override
    public String toString() {
        // String.valueOf makes a null name print as "null" instead of throwing.
        return new StringBuilder(String.valueOf(name)).append(" ").append(pkgName).toString();
    }
}
