/*
 * Binds a CPU usage row that shows only the icon, the name and a summary of total and foreground
 * CPU time; the percentage text and the graph are hidden.
 */
package com.belrolia.bstats.adapter;

import android.content.Context;

import com.belrolia.bstats.R;
import com.belrolia.bstats.model.UsageStat;
import com.belrolia.bstats.util.Util;

import java.util.List;

public class CpuStatAdapter extends UsageStatAdapter {

	private String prefix;
	
	public CpuStatAdapter(Context context, List<UsageStat> data) {
		super(context, data);		
		// The label prefix is built once, from a string resource, so each row only appends the two
		// formatted times: the total first, then the foreground time after the slash.
		prefix = context.getString(R.string.usage_type_cpu_all) + ": ";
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
		hideGraph(holder);
        
        holder.summary.setText(prefix + Util.formatElapsedTime(getContext(), stat.cpuTime) + "/"
        		+ Util.formatElapsedTime(getContext(), stat.cpuFgTime));
	}
	
}
