package com.mivolia.classified.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.mivolia.classified.R;
import com.mivolia.classified.models.MainCategory;

import java.util.List;

/** Spinner of classified categories by title; the list is the caller's own. */
public class ClassifiedCategorySpinnerAdapter extends ArrayAdapter<MainCategory> implements SpinnerAdapter {

	private LayoutInflater inflater;
	private int resource;
	private List<MainCategory> list;

	public ClassifiedCategorySpinnerAdapter(Context context, int resource, List<MainCategory> list) {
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
		textView.setText(list.get(position).title);
		return textView;
	}
}
