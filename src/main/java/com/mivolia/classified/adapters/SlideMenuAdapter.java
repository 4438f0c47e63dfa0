/*
 * Builds slide menu rows, each a title with an icon on its left. The icon is taken from the
 * SLIDE_MENU_OPTION_DRAWABLES array at the same position as the title. That array must therefore
 * list icons in the same order as the titles and have at least as many entries.
 */
package com.mivolia.classified.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivolia.classified.R;

public class SlideMenuAdapter extends ArrayAdapter<String> {

	private String[] list;
	private LayoutInflater inflater;
	private int resource;
	private TypedArray drawableTyped;

	public SlideMenuAdapter(Context context, int resource, String[] list) {
		super(context, resource, list);
		drawableTyped = context.getResources().obtainTypedArray(
				R.array.SLIDE_MENU_OPTION_DRAWABLES);
		this.list = list;
		inflater = LayoutInflater.from(context);
		this.resource = resource;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on each call; convertView is not reused.
		View view = inflater.inflate(resource, null);

		TextView titleView= (TextView) view.findViewById(R.id.title);
		titleView.setText(list[position]);
		titleView.setCompoundDrawablesWithIntrinsicBounds(drawableTyped.getResourceId(position, -1), 0, 0, 0);
		
		return view;
	}

}
