/*
 * Binds a battery usage row with the icon, the name, the stat's share of the adapter's total as a
 * percentage, a graph scaled against the adapter's maximum, and then the optional details summary.
 */
package com.belrolia.bstats.adapter;

import android.content.Context;

import com.belrolia.bstats.R;
import com.belrolia.bstats.model.UsageStat;

import java.util.List;

public class BatteryStatAdapter extends UsageStatAdapter {

	public BatteryStatAdapter(Context context, List<UsageStat> data) {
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
        // For example, a sort value of 3 against a total of 400 gives 0.75, which is formatted by
        // the percentage string; any result under 0.01 shows the minimal-percentage text instead.
        if (percent < 0.01f) {
            holder.text1.setText(R.string.percentage_minimal);
        } else {
            String percentage = context.getResources().getString(R.string.percentage, percent) + "%";
            holder.text1.setText(percentage);
        }
        
        // show progress
        showGraph(holder, new double[] {stat.getSortValue()}, getMax());

        bindUsageStatDetails(holder, stat);
	}
}
