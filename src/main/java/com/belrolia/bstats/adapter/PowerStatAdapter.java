/*
 * Binds a power usage row with the icon, the name, the stat's share of the adapter's total as a
 * percentage, a graph, and then the optional details summary.
 */
package com.belrolia.bstats.adapter;

import android.content.Context;

import com.belrolia.bstats.R;
import com.belrolia.bstats.model.UsageStat;

import java.util.List;

public class PowerStatAdapter extends UsageStatAdapter {
	
	public PowerStatAdapter(Context context, List<UsageStat> data) {
		super(context, data);
	}

	@Override
	protected void bindUsageStat(ViewHolder holder, UsageStat stat) {
		if (stat.icon == null) {
        	holder.icon.setImageResource(android.R.drawable.btn_star);
        } else {
        	holder.icon.setImageDrawable(stat.icon);
        }

        holder.title.setText(stat.name);

        // show amount
        double percent = (stat.getSortValue() / getTotal()) * 100;
        if (percent < 0.01f) {
            holder.text1.setText(R.string.percentage_minimal);
        } else {
            String percentage = context.getResources().getString(R.string.percentage, percent) + "%";
            holder.text1.setText(percentage);
        }
        
        // show progress
        holder.graph.setValues(new double[] {stat.getSortValue()}, getTotal());

        bindUsageStatDetails(holder, stat);
	}
	
}
