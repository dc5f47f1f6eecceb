/*
 * Reduces a UsageStat or a BatterySipperParcel to a name and uid. Both factories copy the plain
 * uid field, so a BatterySipperParcel source passes on the uid it already took from uidObj.
 */
package com.belrolia.bstats.model;

public class TrustApp {
    public String name;
    public int uid;

    public static TrustApp from(UsageStat us) {
        TrustApp a = new TrustApp();
        a.name = us.name;
        a.uid = us.uid;
        return a;
    }
    
    public static TrustApp from(BatterySipperParcel us) {
        TrustApp a = new TrustApp();
        a.name = us.name;
        a.uid = us.uid;
        return a;
    }

    @Override
    public String toString() {
        return "TrustApp [uid=" + uid + ", name=" + name + "]";
    }
}
