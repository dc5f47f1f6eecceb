/*
 * Binds each BattInfo to the item_battery_info layout, reusing the recycled row that the list
 * passes in when there is one.
 */
package com.belrolia.bstats.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrolia.bstats.R;

import java.util.List;

/**
 * The dashboard's rows: icon, label and value.
 */
public class BatteryInfoAdapter extends ArrayAdapter<BatteryInfoAdapter.BattInfo> {

    public static class BattInfo {
        /**
         * Both are resource ids, set once in the constructor.
         */
        final int icon;
        final int label;
        /**
         * Public and mutable, unlike icon and label, so the owner can swap the text and redraw the
         * list.
         */
        public CharSequence value;
        public long cachedValue;

        public BattInfo(int icon, int label, CharSequence value) {
            this.icon = icon;
            this.label = label;
            this.value = value;
        }
    }

    public BatteryInfoAdapter(Context context, List<BattInfo> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already holds the layout, so only its icon, title and value are rebound.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_battery_info, parent, false);
        }
        BattInfo info = getItem(position);
        ((ImageView) convertView.findViewById(android.R.id.icon)).setImageResource(info.icon);
        ((TextView) convertView.findViewById(android.R.id.title)).setText(info.label);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(info.value);
        return convertView;
    }
}
