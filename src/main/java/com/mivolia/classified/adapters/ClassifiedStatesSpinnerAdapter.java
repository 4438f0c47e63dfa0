package com.mivolia.classified.adapters;

import android.content.Context;

import com.mivolia.classified.models.Countries;

import java.util.List;

/** The post form's sub-location spinner; sub-locations are locations too. */
public class ClassifiedStatesSpinnerAdapter extends CountriesSpinnerAdapter {
	public ClassifiedStatesSpinnerAdapter(Context context, int resource, List<Countries> list) {
		super(context, resource, list);
	}
}
