/*
 * Orders UsageStat rows on wakeLockWindowTime alone, ignoring all other fields; e.g. lhs 300 and
 * rhs 800 give 500, so rhs sorts first.
 */
package com.belrolia.bstats.comparator;

import com.belrolia.bstats.model.UsageStat;

import java.util.Comparator;

/**
 * Compares UsageStat by their window wake lock usage.
 */
public class WakeLockWindowUsageComparator implements Comparator<UsageStat> {

    @Override
    public int compare(UsageStat lhs, UsageStat rhs) {
        // Sorts by window wake lock time, largest first. Equal times compare as 0.
        return (int) (rhs.wakeLockWindowTime - lhs.wakeLockWindowTime);
    }
}
