package com.fentarix.keepmytime;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Lists TimeCalculator rows: renders the HTML "timer" text, draws overdue rows red and marks the
 * selected row.
 */
public class ColorAdapter extends SimpleAdapter {
    private static final int SELECTED_COLOR = 0x40808080;
    private int selectedItem = -1;

    public ColorAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                        String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    public void setSelectedItem(int position) {
        selectedItem = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView chronometer = (TextView) view.findViewById(R.id.chronometer);
        // A recycled row may still be red, so the normal colour is taken from the name.
        chronometer.setTextColor(((TimeCalculator) getItem(position)).isOverdue() ? Color.RED
                : ((TextView) view.findViewById(R.id.name)).getCurrentTextColor());
        view.setBackgroundColor(position == selectedItem ? SELECTED_COLOR : Color.TRANSPARENT);
        return view;
    }

    @Override
    public void setViewText(TextView v, String text) {
        // Only the "timer" text holds markup; the name shows as typed.
        if (v.getId() == R.id.chronometer)
            v.setText(Html.fromHtml(text));
        else
            v.setText(text);
    }
}
