/*
 * Spinner adapter that shows each purchased ad package as a single TextView reading title,
 * available banners and maximum banners. Packages with no banners left are greyed out and cannot
 * be picked. The same list backs both the closed spinner view and the dropdown rows, so
 * `isEnabled`, `getView` and `getDropDownView` all apply the zero-banner check to one index.
 */
package com.mivolia.classified.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.mivolia.classified.R;
import com.mivolia.classified.models.AdsPackage;

import java.util.ArrayList;

public class AdsPurchasedPackSpinnerAdapter extends ArrayAdapter<AdsPackage> implements
    SpinnerAdapter {
    private ArrayList<AdsPackage> list = new ArrayList<AdsPackage>();

    private LayoutInflater        inflater;

    private int                   resource;

    public AdsPurchasedPackSpinnerAdapter(Context context, int resource,
            ArrayList<AdsPackage> objects) {
        super(context, resource, objects);

        inflater = LayoutInflater.from(context);
        this.resource = resource;
        this.list = objects;
    }

    @Override
    public boolean isEnabled(int position) {
        // The spinner asks this for each dropdown row. Returning false for a package with 0
        // available banners stops that row from being selected, and the views below grey it out to
        // match.
        AdsPackage pack = this.list.get(position);

        if (pack.available_banners == 0)
            return false;
        else
            return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        if (convertView == null) {
            // The closed spinner always inflates the fixed dropdown item layout and ignores
            // `resource`. A recycled `convertView` is reused as is, so the layout root must be a
            // TextView.
            tv = (TextView) inflater.inflate(R.layout.spinner_item_view_dropdown, null);

        } else {
            tv = (TextView) convertView;
        }

        AdsPackage pack = this.list.get(position);
        // For example, title "Gold" with 3 of 10 banners left shows "Gold (3/10)".
        tv.setText(pack.title + " (" + pack.available_banners + "/" +
                pack.max_allowed_banners + ")");

        if (pack.available_banners == 0) {
            tv.setEnabled(false);
        } else {
            tv.setEnabled(true);
        }

        return tv;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        if (convertView == null) {
            // Dropdown rows use the layout passed to the constructor, unlike `getView`, which uses
            // a fixed layout.
            tv = (TextView) inflater.inflate(this.resource, null);

        } else {
            tv = (TextView) convertView;
        }

        AdsPackage pack = this.list.get(position);
        tv.setText(pack.title + " (" + pack.available_banners + "/" +
                pack.max_allowed_banners + ")");

        if (pack.available_banners == 0) {
            tv.setEnabled(false);
        } else {
            tv.setEnabled(true);
        }

        return tv;
    }
}
