/*
 * Shows each TrustApp's name in the platform's one-line list item, reusing a recycled row whenever
 * the list passes one in.
 */
package com.belrolia.bstats.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrolia.bstats.model.TrustApp;

import java.util.ArrayList;

/**
 * A row per trusted app, showing its name.
 */
public class TrustedAppAdapter extends ArrayAdapter<TrustApp> {

    public TrustedAppAdapter(Context context, ArrayList<TrustApp> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated with the parent for layout parameters but not attached, because the list
        // attaches the returned view itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1,
                    parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).name);
        return convertView;
    }
}
