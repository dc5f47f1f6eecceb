/*
 * Orders UsageStat rows on wakeLockFullTime alone, ignoring all other fields; e.g. lhs 200 and rhs
 * 500 give 300, so rhs sorts first.
 */
package com.belrolia.bstats.comparator;

import com.belrolia.bstats.model.UsageStat;

import java.util.Comparator;

/**
 * Compares UsageStat by their full wake lock usage.
 */
public class WakeLockFullUsageComparator implements Comparator<UsageStat> {

    @Override
    public int compare(UsageStat lhs, UsageStat rhs) {
        // Sorts by full wake lock time, largest first. Equal times compare as 0.
        return (int) (rhs.wakeLockFullTime - lhs.wakeLockFullTime);
    }
}
