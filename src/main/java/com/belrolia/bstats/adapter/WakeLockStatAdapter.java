/*
 * Binds a wake lock row with the icon, the name, a graph of the row's time scaled against the
 * adapter's maximum, and a summary of that time as elapsed time; the percentage text is hidden.
 */
package com.belrolia.bstats.adapter;

import android.content.Context;

import com.belrolia.bstats.model.UsageStat;
import com.belrolia.bstats.util.Util;

import java.util.List;

public class WakeLockStatAdapter extends UsageStatAdapter {

	String prefix = "";
    
	public WakeLockStatAdapter(Context context, List<UsageStat> data) {
		super(context, data);
	}

	/**
	 * The time the row shows; the full and window wake lock adapters show theirs.
	 */
	protected long getTime(UsageStat stat) {
		return stat.wakeLockTime;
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

		// show progress
        showGraph(holder, new double[] {getTime(stat)}, getMax());
        
        // While prefix is left empty, the summary is only the time from getTime, formatted as
        // elapsed time.
        holder.summary.setText(prefix + Util.formatElapsedTime(getContext(), getTime(stat)));
	}

}
