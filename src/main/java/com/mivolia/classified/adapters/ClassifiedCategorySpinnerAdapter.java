package com.mivolia.classified.adapters;

import android.content.Context;

import com.mivolia.classified.models.MainCategory;

import java.util.List;

/** Spinner of classified categories by title. */
public class ClassifiedCategorySpinnerAdapter extends TextSpinnerAdapter<MainCategory> {

	public ClassifiedCategorySpinnerAdapter(Context context, int resource, List<MainCategory> list) {
		super(context, resource, list);
	}

	@Override
	protected String textOf(MainCategory item) {
		return item.title;
	}
}
