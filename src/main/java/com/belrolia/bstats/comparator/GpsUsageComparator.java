/*
 * Sorts UsageStat descending by gpsTime: rhs minus lhs is positive when rhs is larger, which
 * places rhs first.
 */
package com.belrolia.bstats.comparator;

import com.belrolia.bstats.model.UsageStat;

import java.util.Comparator;

/**
 * Compares UsageStat by their GPS usage.
 */
public class GpsUsageComparator implements Comparator<UsageStat> {

    @Override
    public int compare(UsageStat lhs, UsageStat rhs) {
        return (int) (rhs.gpsTime - lhs.gpsTime);
    }
}
