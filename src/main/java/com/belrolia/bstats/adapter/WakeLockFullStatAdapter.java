/*
 * Narrows WakeLockStatAdapter to one figure: getTime returns each stat's full wake lock time, the
 * only behaviour this subclass changes.
 */
package com.belrolia.bstats.adapter;

import android.content.Context;

import com.belrolia.bstats.model.UsageStat;

import java.util.List;

/**
 * Rows of full wake lock time.
 */
public class WakeLockFullStatAdapter extends WakeLockStatAdapter {

	public WakeLockFullStatAdapter(Context context, List<UsageStat> data) {
		super(context, data);
	}

	@Override
	protected long getTime(UsageStat stat) {
		return stat.wakeLockFullTime;
	}
}
