/*
 * Binds a sensor usage row with the icon, the name and a summary of the stat's sensor time after a
 * fixed label; the percentage text and the graph are hidden.
 */
package com.belrolia.bstats.adapter;

import android.content.Context;

import com.belrolia.bstats.R;
import com.belrolia.bstats.model.UsageStat;
import com.belrolia.bstats.util.Util;

import java.util.List;

public class SensorStatAdapter extends UsageStatAdapter {

	String prefix;
    
	public SensorStatAdapter(Context context, List<UsageStat> data) {
		super(context, data);
		prefix = context.getString(R.string.usage_type_sensor) + ": ";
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
        
        // The summary is the constructor-built prefix plus the sensor time, formatted as elapsed
        // time.
        holder.summary.setText(prefix + Util.formatElapsedTime(getContext(), stat.sensorTime));
	}

}
