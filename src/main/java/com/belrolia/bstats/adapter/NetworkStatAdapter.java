/*
 * Binds a network usage row with the icon, the name and a summary of TCP bytes sent and received,
 * each formatted as a byte size; the percentage text and the graph are hidden.
 */
package com.belrolia.bstats.adapter;

import android.content.Context;

import com.belrolia.bstats.R;
import com.belrolia.bstats.model.UsageStat;
import com.belrolia.bstats.util.Util;

import java.util.List;

public class NetworkStatAdapter extends UsageStatAdapter {

	private String prefix;
	
	public NetworkStatAdapter(Context context, List<UsageStat> data) {
		super(context, data);
		prefix = context.getString(R.string.usage_type_sent_received) + ": ";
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
        
        // Sent bytes come before the slash and received bytes after it, both formatted by
        // Util.formatBytes.
        holder.summary.setText(prefix + Util.formatBytes(getContext(), stat.tcpBytesSent) + "/"
        		+ Util.formatBytes(getContext(), stat.tcpBytesReceived));
	}

}
