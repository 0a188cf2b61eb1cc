/*
 * ArrayAdapter that fills one row per ProcessInfo with its icon, label and package name. It uses
 * the layout id passed in, which must contain the three list_item views.
 */
package com.galronor.phonebooster;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each ProcessInfo in the given row layout: icon, label and package.
 */
public class ListAdapterBoostPhone extends ArrayAdapter<ProcessInfo> {
    private final int resource;

    public ListAdapterBoostPhone(Context context, int resource, List<ProcessInfo> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, and all three of its views are rewritten, so nothing
        // from the previous item remains.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        ProcessInfo info = getItem(position);
        ((ImageView) row.findViewById(R.id.list_item_icon)).setImageDrawable(info.icon);
        ((TextView) row.findViewById(R.id.list_item_label)).setText(info.label);
        ((TextView) row.findViewById(R.id.list_item_package)).setText(info.packageName);
        return row;
    }
}
