package com.mivolia.classified.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.mivolia.classified.R;
import com.mivolia.classified.models.Countries;

import java.util.List;

/** Spinner of countries (or locations) by name; the list is the caller's own. */
public class CountriesSpinnerAdapter extends ArrayAdapter<Countries> implements SpinnerAdapter {

	private LayoutInflater inflater;
	private int resource;
	private List<Countries> list;

	public CountriesSpinnerAdapter(Context context, int resource, List<Countries> list) {
		super(context, resource, list);
		inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.list = list;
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
		textView.setText(list.get(position).countryName);
		return textView;
	}
}
