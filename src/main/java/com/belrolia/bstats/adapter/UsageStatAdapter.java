/*
 * Base adapter for usage-stat rows. getView inflates the shared row layout only when no recycled
 * view is supplied, keeps the row's views in a ViewHolder tag, and passes the holder and the stat
 * at that position to the subclass's bindUsageStat. Callers set the total, the maximum and the
 * details flag on the adapter. Subclasses read those values while binding and use the helper
 * methods to hide the percentage text or the graph, set graph values, or fill the details summary.
 */
package com.belrolia.bstats.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrolia.bstats.R;
import com.belrolia.bstats.model.UsageStat;
import com.belrolia.bstats.view.GraphableButton;

import java.util.List;

public abstract class UsageStatAdapter extends ArrayAdapter<UsageStat> {
	private LayoutInflater mInflater;
	private List<UsageStat> mData;
	private boolean mShowDetails;
	/**
	 * The maximum starts at 1 and the total starts at 0; each keeps that value until setMax or
	 * setTotal is called.
	 */
	private double mMaxPower = 1;
	private double mTotalPower;	
	Context context;
	
	public UsageStatAdapter(Context context, List<UsageStat> data) {
		super(context, data);
		
		mInflater = LayoutInflater.from(context);
		mData = data;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_power_stat, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
            holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
            holder.title = (TextView) convertView.findViewById(android.R.id.title);
            holder.summary = (TextView) convertView.findViewById(android.R.id.summary);
            holder.graph = (GraphableButton) convertView.findViewById(R.id.usage_graph);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final UsageStat usageStat = mData.get(position);
        bindUsageStat(holder, usageStat);
        
        return convertView;
    }
	
	/**
	 * Visibility is only ever set to GONE here and never set back; showGraph just passes values
	 * and a maximum to the graph.
	 */
	protected void hideGraph(ViewHolder holder) {
		holder.graph.setVisibility(View.GONE);
	}

	protected void showGraph(ViewHolder holder, double[] values, double max) {
		holder.graph.setValues(values, max);
	}

	protected void hideText1(ViewHolder holder) {
		holder.text1.setVisibility(View.GONE);
	}
	
	/**
	 * With details off, the summary is cleared, since the row may be a recycled one.
	 */
	protected void bindUsageStatDetails(ViewHolder holder, UsageStat usageStat) {
		if (isShowDetails()) {
		  holder.summary.setText(usageStat.getSummaryStr());
		} else {
		  holder.summary.setText("");
		}
	}
	
	/**
	 * Called for each row once the holder is ready; implementations must set every view they use,
	 * because the holder may come from a recycled row.
	 */
	protected abstract void bindUsageStat(ViewHolder holder, UsageStat usageStat);
	
	static class ViewHolder {
        ImageView icon;
        TextView text1;
        TextView title;
        TextView summary;
        GraphableButton graph;
    }
	
	public double getTotal() {
        return mTotalPower;
    }

    public void setTotal(double totalPower) {
        mTotalPower = totalPower;
    }

    public double getMax() {
        return mMaxPower;
    }

    public void setMax(double maxPower) {
        mMaxPower = maxPower;
    }
    
    public void setShowDetails(boolean showDetails) {
        mShowDetails = showDetails;
    }
    
    public boolean isShowDetails() {
    	return mShowDetails;
    }

}
