package com.mivolia.classified.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.mivolia.classified.R;

/** Spinner of the poster's types (private person, company). */
public class ClassifiedUserTypeSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

	private LayoutInflater inflater;
	private int resource;

	public ClassifiedUserTypeSpinnerAdapter(Context context, int resource, String[] types) {
		super(context, resource, types);
		inflater = LayoutInflater.from(context);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, R.layout.spinner_item_view_dropdown);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, resource);
	}

	private View bind(int position, View convertView, int layout) {
		TextView textView = convertView == null ? (TextView) inflater.inflate(layout, null) : (TextView) convertView;
		textView.setText(getItem(position));
		return textView;
	}
}
