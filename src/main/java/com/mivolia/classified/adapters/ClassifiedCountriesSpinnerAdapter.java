package com.mivolia.classified.adapters;

import android.content.Context;

import com.mivolia.classified.models.Countries;

import java.util.List;

/** The post form's location spinner. */
public class ClassifiedCountriesSpinnerAdapter extends CountriesSpinnerAdapter {
	public ClassifiedCountriesSpinnerAdapter(Context context, int resource, List<Countries> list) {
		super(context, resource, list);
	}
}
