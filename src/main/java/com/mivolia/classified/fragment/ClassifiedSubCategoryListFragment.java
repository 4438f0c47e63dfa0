/*
 * Hosts a ViewPager with a title indicator for a chosen main category, passing the package ID,
 * category and keyword from getInstance as one bundle to ClassifiedSubCategoryPageAdapter, which
 * supplies the pages.
 */
package com.mivolia.classified.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivolia.classified.R;
import com.mivolia.classified.adapters.ClassifiedSubCategoryPageAdapter;
import com.mivolia.classified.customviews.TitlePageIndicator;
import com.mivolia.classified.models.MainCategory;

public class ClassifiedSubCategoryListFragment extends Fragment {
	public static ClassifiedSubCategoryListFragment getInstance(String packID
			,MainCategory selectedCategory, String keyword) {
		ClassifiedSubCategoryListFragment fragment = new ClassifiedSubCategoryListFragment();
		Bundle args = new Bundle();
		args.putString("package_id", packID);
		args.putSerializable("category", selectedCategory);
		args.putSerializable("keyword", keyword);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Existing views in the container are removed before inflating, and inflate does not
		// attach, leaving that to the framework.
		if (container != null) {
			container.removeAllViews();
		}
		View view = inflater.inflate(R.layout.directory_country_view, container,
				false);

		ClassifiedSubCategoryPageAdapter rpAdapter = new ClassifiedSubCategoryPageAdapter(
				getChildFragmentManager());

		// The arguments bundle goes to the adapter as is, so its pages read the same category and
		// keyword keys set in getInstance.
		rpAdapter.setBundle(getArguments());

		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		pager.setAdapter(rpAdapter);

		TitlePageIndicator titleIndicator = (TitlePageIndicator) view
				.findViewById(R.id.titles_page_indicator);
		titleIndicator.setViewPager(pager);

		return view;
	}
}
