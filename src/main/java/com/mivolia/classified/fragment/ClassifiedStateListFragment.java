/*
 * Hosts a ViewPager with a title indicator, passing the package ID, country and keyword given to
 * getInstance unchanged to ClassifiedStatePageAdapter, which supplies the pages.
 */
package com.mivolia.classified.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivolia.classified.R;
import com.mivolia.classified.adapters.ClassifiedStatePageAdapter;
import com.mivolia.classified.customviews.TitlePageIndicator;
import com.mivolia.classified.models.Countries;

public class ClassifiedStateListFragment extends Fragment {
	public static ClassifiedStateListFragment getInstance(String packID
			, Countries country, String keyword) {
		ClassifiedStateListFragment fragment = new ClassifiedStateListFragment();
		Bundle args = new Bundle();
		args.putString("package_id", packID);
		args.putSerializable("country", country);
		args.putSerializable("keyword", keyword);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Clears views already in the container; inflate then uses attachToRoot false, so the
		// returned view is added by the framework, not here.
		if (container != null) {
			container.removeAllViews();
		}
		View view = inflater.inflate(R.layout.directory_country_view, container,
				false);

		ClassifiedStatePageAdapter rpAdapter = new ClassifiedStatePageAdapter(
				getChildFragmentManager());

		// Pages built by the adapter get this fragment's own arguments bundle, so they see the
		// same package_id, country and keyword keys.
		rpAdapter.setBundle(getArguments());

		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		pager.setAdapter(rpAdapter);

		TitlePageIndicator titleIndicator = (TitlePageIndicator) view
				.findViewById(R.id.titles_page_indicator);
		titleIndicator.setViewPager(pager);

		return view;
	}
}
