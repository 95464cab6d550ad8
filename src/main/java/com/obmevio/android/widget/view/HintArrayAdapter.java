/*
 * Array adapter that puts a hint row before its items: position 0 is the hint and every real item
 * sits one position later. getCount adds the row, getItem and getItemId shift back by one, and
 * both view methods inflate hint layouts for position 0.
 */
package com.obmevio.android.widget.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obmevio.android.R;

public class HintArrayAdapter<T> extends ArrayAdapter<T> {

    private LayoutInflater inflater;
    private CharSequence hintText;

    public HintArrayAdapter(Context context, int resource, CharSequence hintText) {
        super(context, resource, android.R.id.text1);
        this.hintText = hintText;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return super.getCount() + 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // The hint row cannot be picked from the drop-down.
        return position != 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        if (position == 0) {
            view = inflater.inflate(R.layout.item_dropdown, parent, false);
            ((TextView) view).setText(hintText);
        } else {
            // Passing the unshifted position to super works because ArrayAdapter binds text
            // through getItem, which this class overrides to subtract one.
            view = super.getDropDownView(position, convertView, parent);
        }
        return view;
    }

    @Override
    public T getItem(int position) {
        T item;
        if (position == 0) {
            // The hint has no item, so position 0 yields null here and -1 from getItemId.
            item = null;
        } else {
            item = super.getItem(position - 1);
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (position == 0) {
            view = inflater.inflate(R.layout.item_dropdown_more, parent, false);
            ((TextView) view).setText(hintText);
        } else {
            view = super.getView(position, convertView, parent);
        }
        return view;
    }

}
