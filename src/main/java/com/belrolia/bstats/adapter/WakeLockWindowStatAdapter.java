/*
 * Extends the full wake lock adapter but overrides getTime to return each stat's window wake lock
 * time, changing nothing else.
 */
package com.belrolia.bstats.adapter;

import android.content.Context;

import com.belrolia.bstats.model.UsageStat;

import java.util.List;

/**
 * Rows of window wake lock time.
 */
public class WakeLockWindowStatAdapter extends WakeLockFullStatAdapter {

	public WakeLockWindowStatAdapter(Context context, List<UsageStat> data) {
		super(context, data);
	}

	@Override
	protected long getTime(UsageStat stat) {
		return stat.wakeLockWindowTime;
	}
}
