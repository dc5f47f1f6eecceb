package com.belrolia.bstats.comparator;

import com.belrolia.bstats.cloud.App;

import java.util.Comparator;

/**
 * Compares App by their battery usage, highest first.
 */
public class AppUsageComparator implements Comparator<App> {

    @Override
    public int compare(App lhs, App rhs) {
        // Only the sign of the difference is returned, so 2.5 against 1.0 gives 1 and the larger
        // usage sorts first.
        double del = rhs.mUsageBattery - lhs.mUsageBattery;
        return del > 0 ? 1 : (del < 0 ? -1 : 0);
    }
}
