package com.mivolia.classified.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivolia.classified.models.MainCategory;

import java.util.List;

/** List of classified categories by title; the row resource's root is a TextView. */
public class MainCategoryListAdapter extends ArrayAdapter<MainCategory> {
	private List<MainCategory> list;
	private LayoutInflater inflater;
	private int resource;

	public MainCategoryListAdapter(Context context, int resource, List<MainCategory> objects) {
		super(context, resource, objects);
		inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.list = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv;
		if (convertView == null) {
			tv = (TextView) inflater.inflate(this.resource, null);
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		} else {
			tv = (TextView) convertView;
		}
		tv.setText(list.get(position).title);
		return tv;
	}
}
