package com.mivolia.classified.adapters;

import android.content.Context;

import com.mivolia.classified.models.Countries;

import java.util.List;

/** Spinner of countries (or locations) by name. */
public class CountriesSpinnerAdapter extends TextSpinnerAdapter<Countries> {

	public CountriesSpinnerAdapter(Context context, int resource, List<Countries> list) {
		super(context, resource, list);
	}

	@Override
	protected String textOf(Countries item) {
		return item.countryName;
	}
}
