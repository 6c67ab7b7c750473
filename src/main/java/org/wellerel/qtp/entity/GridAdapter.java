/*
 * Shows grids in the platform's single-line list row, keeping the view ArrayAdapter builds and
 * replacing its text with the grid's label.
 */
package org.wellerel.qtp.entity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists grids by their label.
 */
public class GridAdapter extends ArrayAdapter<Grid> {

    public GridAdapter(Context context, ArrayList<Grid> grids) {
        super(context, android.R.layout.simple_list_item_1, grids);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because simple_list_item_1 is a single TextView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).label);
        return view;
    }
}
