/*
 * Sorts UsageStat descending by total TCP traffic, bytes received plus bytes sent; for example a
 * total of 900 sorts ahead of 400.
 */
package com.belrolia.bstats.comparator;

import com.belrolia.bstats.model.UsageStat;

import java.util.Comparator;

/**
 * Compares UsageStat by their network usage.
 */
public class NetworkUsageComparator implements Comparator<UsageStat> {

    @Override
    public int compare(UsageStat lhs, UsageStat rhs) {
        return (int) (rhs.tcpBytesReceived + rhs.tcpBytesSent
                - lhs.tcpBytesReceived - lhs.tcpBytesSent);
    }
}
