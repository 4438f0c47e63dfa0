package com.mivolia.classified.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.mivolia.classified.R;

import java.util.List;

/**
 * A spinner that shows one text per item: the closed view from spinner_item_view_dropdown, the
 * rows from the given resource, both TextView roots. The list is the caller's own.
 */
public abstract class TextSpinnerAdapter<T> extends ArrayAdapter<T> implements SpinnerAdapter {

	private LayoutInflater inflater;
	private int resource;

	public TextSpinnerAdapter(Context context, int resource, List<T> list) {
		super(context, resource, list);
		inflater = LayoutInflater.from(context);
		this.resource = resource;
	}

	protected abstract String textOf(T item);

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
		textView.setText(textOf(getItem(position)));
		return textView;
	}
}
