/*
 * Country list adapter with two modes chosen by the constructor. With no text-view id it shows
 * plain left-aligned TextViews. With an id it shows CheckBoxes whose checked state is kept in each
 * `Countries.isSelected`. In checkbox mode, an entry with ID "-1" acts as "select all": checking
 * it sets every entry, and unchecking any other entry clears the first entry's flag.
 */
package com.mivolia.classified.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mivolia.classified.models.Countries;

import java.util.ArrayList;
import java.util.List;

public class CountriesListAdapter extends ArrayAdapter<Countries>{
	private List<Countries> list = new ArrayList<Countries>();
	/**
	 * -1 means plain text mode. The value is only compared against -1, so any other id switches
	 * rows to CheckBoxes, and passing -1 to the four-argument constructor still gives plain rows.
	 */
	private int textViewResourceId = -1;
	private LayoutInflater inflater;
	private int resource;

	public CountriesListAdapter(Context context, int resource, int textViewResourceId, List<Countries> objects) {
		super(context, resource, objects);

		inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.textViewResourceId = textViewResourceId;
		this.list = objects;
	}

	public CountriesListAdapter(Context context, int resource, List<Countries> objects) {
		super(context, resource, objects);

		inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.list = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (this.textViewResourceId == -1) {
			TextView tv;
			if (convertView == null) {
				// The layout's root view must be a TextView in this mode, or the cast fails.
				tv = (TextView) inflater.inflate(this.resource, null);
				tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				tv.setPadding(10, 10, 10, 10);
			} else {
				tv = (TextView) convertView;
			}

			tv.setText(list.get(position).countryName);
			return tv;
		}else{
			CheckBox chkTextView;
			if (convertView == null) {
				chkTextView = (CheckBox) inflater.inflate(this.resource, null);
				// Attached only to newly inflated rows. It reads the `Countries` object from the
				// tag at click time, so recycled rows update the item they currently show.
				chkTextView.setOnClickListener(new View.OnClickListener() {
				  
					@Override
					public void onClick(View v) {
						Countries c = (Countries) v.getTag();
						c.isSelected = ((CheckBox)v).isChecked();

						// Checking the ID "-1" entry copies its state to all entries. Unchecking
						// any other entry clears the flag of entry 0, which is expected to be the
						// select-all row.
						if (c.ID.equals("-1")) {
							selectAll(c.isSelected);
						} else if (!c.isSelected && list.get(0).isSelected) {
							list.get(0).isSelected = false;
						}

						// A full refresh is needed because one click can change the checked state
						// of other rows.
						notifyDataSetChanged();
					}
					
				});
				
			} else {
				chkTextView = (CheckBox) convertView;
				
			}

			chkTextView.setText(list.get(position).countryName);
			// Checked state always comes from the model, so a recycled CheckBox never keeps the
			// previous item's state.
			chkTextView.setChecked(list.get(position).isSelected);
			chkTextView.setTag(list.get(position));
			return chkTextView;
		}
	}

	/**
	 * Sets every entry's flag, including the "-1" entry itself.
	 */
	protected void selectAll(boolean isSelected) {
		for (Countries c : list) {
			c.isSelected = isSelected;
		}
	}
}
