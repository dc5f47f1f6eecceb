/*
 * Fills list rows for miscellaneous usage entries, each with a label and a value. getView inflates
 * the row layout and caches its views in a ViewHolder stored as the view's tag, then reuses that
 * holder whenever a recycled view is passed in. The label decides the format: two discharge labels
 * get a bare number with a percent sign and no graph, and every other label gets an elapsed time
 * with a graph scaled to the entry's own maximum.
 */
package com.belrolia.bstats.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrolia.bstats.R;
import com.belrolia.bstats.model.MiscUsage;
import com.belrolia.bstats.util.Util;
import com.belrolia.bstats.view.GraphableButton;

import java.util.List;

public class MiscUsageAdapter extends ArrayAdapter<MiscUsage> {
	private LayoutInflater mInflater;
	private List<MiscUsage> mData;
	private double mMaxValue;
	Context context;
	
	public MiscUsageAdapter(Context context, List<MiscUsage> data) {
		super(context, data);
		
		mInflater = LayoutInflater.from(context);
		mData = data;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

        if (convertView == null) {
            // A new view is built only when none is recycled, so findViewById runs once per row
            // view rather than on every bind.
            convertView = mInflater.inflate(R.layout.item_misc_usage, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(android.R.id.title);
            holder.graph = (GraphableButton) convertView.findViewById(R.id.usage_graph);
            holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
            holder.summary = (TextView) convertView.findViewById(android.R.id.summary);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final MiscUsage r = mData.get(position);
        
        holder.title.setText(r.getLabel());

        // discharge amounts are percentages, the rest are durations
        if (r.getLabel() == R.string.discharge_amount_screen_off
        		|| r.getLabel() == R.string.discharge_amount_screen_on) {
            holder.summary.setText(r.getValue() + "%");
            holder.graph.setVisibility(View.GONE);
        } else {
	        holder.summary.setText(Util.formatElapsedTime(getContext(), r.getValue()));
	        holder.graph.setValues(new double[] {r.getValue()}, r.getMaxValue()); 
	        // Visibility is set back to VISIBLE here because a recycled row may have been a
	        // discharge row whose graph was set to GONE.
	        holder.graph.setVisibility(View.VISIBLE);
        }
        
        return convertView;
	}
	
	public void setMaxValue(double value) {
		mMaxValue = value;
	}
	
	static class ViewHolder {
        TextView title;
        TextView text1;
        TextView summary;
        GraphableButton graph;
    }
}
