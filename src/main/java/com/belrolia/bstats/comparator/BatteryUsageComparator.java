/*
 * Sorts UsageStat descending by sort value, with ties broken by larger cpuTime, then by larger
 * cpuFgTime.
 */
package com.belrolia.bstats.comparator;

import com.belrolia.bstats.model.UsageStat;

import java.util.Comparator;

/**
 * Compares UsageStat by their sort value, then by cpu time.
 */
public class BatteryUsageComparator implements Comparator<UsageStat> {

    @Override
    public int compare(UsageStat lhs, UsageStat rhs) {

        if (rhs.getSortValue() == lhs.getSortValue()) {

            // Subtracting lhs from rhs puts the larger value first; for example rhs cpuTime 50
            // against lhs 30 gives 20, so rhs sorts ahead.
            return (int) (rhs.cpuTime == lhs.cpuTime ? (rhs.cpuFgTime - lhs.cpuFgTime) :
                    (rhs.cpuTime - lhs.cpuTime));

        } else {

            return Double.compare(rhs.getSortValue(), lhs.getSortValue());
        }
    }
}
