/*
 * Shows state names in a spinner, using a bare TextView both for the closed spinner and for each
 * dropdown row. The closed view always inflates spinner_item_view_dropdown, while dropdown rows
 * inflate the layout passed to the constructor. Both layouts need a TextView as their root,
 * because the inflated view is cast directly.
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
import com.mivolia.classified.models.States;

import java.util.ArrayList;
import java.util.List;

public class StatesSpinnerAdapter extends ArrayAdapter<States> implements
		SpinnerAdapter {

	private LayoutInflater inflater;
	private int resource;
	private List<States> list = new ArrayList<States>();

	public StatesSpinnerAdapter(Context context, int resource,
			List<States> list) {
		super(context, resource, list);
		inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.list = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView == null) {
			textView = (TextView) inflater.inflate(
					R.layout.spinner_item_view_dropdown, null);
		} else {
			textView = (TextView) convertView;
		}
		// With an empty list the text is left as it is, instead of reading an item that doesn't
		// exist.
		if (list.size() > 0)
			textView.setText(list.get(position).stateName);
		return textView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView == null) {
			textView = (TextView) inflater.inflate(resource, null);
		} else {
			textView = (TextView) convertView;
		}
		if (list.size() > 0)
			textView.setText(list.get(position).stateName);
		return textView;
	}
}
