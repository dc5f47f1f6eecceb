/*
 * Sorts UsageStat descending by the sum of cpuTime and cpuFgTime; for example a sum of 120 sorts
 * ahead of a sum of 60.
 */
package com.belrolia.bstats.comparator;

import com.belrolia.bstats.model.UsageStat;

import java.util.Comparator;

/**
 * Compares UsageStat by their cpu time.
 */
public class CpuUsageComparator implements Comparator<UsageStat> {

    @Override
    public int compare(UsageStat lhs, UsageStat rhs) {
        return (int) (rhs.cpuTime + rhs.cpuFgTime - lhs.cpuTime - lhs.cpuFgTime);
    }
}
