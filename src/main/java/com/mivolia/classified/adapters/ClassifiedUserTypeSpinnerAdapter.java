package com.mivolia.classified.adapters;

import android.content.Context;

import java.util.Arrays;

/** Spinner of the poster's types (private person, company). */
public class ClassifiedUserTypeSpinnerAdapter extends TextSpinnerAdapter<String> {

	public ClassifiedUserTypeSpinnerAdapter(Context context, int resource, String[] types) {
		super(context, resource, Arrays.asList(types));
	}

	@Override
	protected String textOf(String item) {
		return item;
	}
}
