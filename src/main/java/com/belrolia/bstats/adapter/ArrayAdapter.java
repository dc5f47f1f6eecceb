/*
 * Stores the list it is given without copying it, and answers count and items straight from it;
 * subclasses add only getView and reach the context through getContext.
 */
package com.belrolia.bstats.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A BaseAdapter over a list; an item's id is its position.
 */
public abstract class ArrayAdapter<T> extends BaseAdapter {
    private final Context mContext;
    private final List<T> mItems;

    public ArrayAdapter(Context context, List<T> items) {
        mContext = context;
        mItems = items;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so an item's id changes when the list shifts.
        return position;
    }
}
