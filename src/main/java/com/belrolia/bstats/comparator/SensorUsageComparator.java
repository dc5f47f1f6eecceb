/*
 * Sorts UsageStat descending by sensorTime; for example rhs 40 against lhs 10 returns 30, so rhs
 * comes first.
 */
package com.belrolia.bstats.comparator;

import com.belrolia.bstats.model.UsageStat;

import java.util.Comparator;

/**
 * Compares UsageStat by their sensor usage.
 */
public class SensorUsageComparator implements Comparator<UsageStat> {

    @Override
    public int compare(UsageStat lhs, UsageStat rhs) {
        return (int) (rhs.sensorTime - lhs.sensorTime);
    }
}
