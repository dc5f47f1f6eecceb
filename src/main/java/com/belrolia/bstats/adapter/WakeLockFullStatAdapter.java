package com.belrolia.bstats.adapter;

import android.content.Context;

import com.belrolia.bstats.model.UsageStat;
import com.belrolia.bstats.util.Util;

import java.util.List;

/**
 * Rows of full wake lock time, with a bar against getMax.
 */
public class WakeLockFullStatAdapter extends UsageStatAdapter {

	public WakeLockFullStatAdapter(Context context, List<UsageStat> data) {
		super(context, data);
	}

	protected long getTime(UsageStat stat) {
		return stat.wakeLockFullTime;
	}

	@Override
	protected void bindUsageStat(ViewHolder holder, UsageStat stat) {
		if (stat.icon == null) {
			holder.icon.setImageResource(android.R.drawable.btn_star);
		} else {
			holder.icon.setImageDrawable(stat.icon);
		}
		holder.title.setText(stat.name);
		hideText1(holder);
		showGraph(holder, new double[] { getTime(stat) }, getMax());
		holder.summary.setText(Util.formatElapsedTime(getContext(), getTime(stat)));
	}
}
