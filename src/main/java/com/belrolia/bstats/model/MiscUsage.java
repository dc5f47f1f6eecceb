/*
 * Pairs a label id with a usage amount and the total realtime it is measured against, both stored
 * as doubles from long inputs.
 */
package com.belrolia.bstats.model;

public class MiscUsage {
    double mUsage;

    double mTotalRealtime;

    int mLabel;

    public MiscUsage(int label, long usage, long realtime) {
        mUsage = usage;
        mTotalRealtime = realtime;
        mLabel = label;
    }

    public int getLabel() {
        return mLabel;
    }

    public double getValue() {
        return mUsage;
    }

    public double getMaxValue() {
        return mTotalRealtime;
    }
}
