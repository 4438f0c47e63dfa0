package com.mivolia.classified.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.mivolia.classified.fragment.AdsPackagesListFragment;
import com.mivolia.classified.fragment.AdsPurchasedPackListFragment;

/**
 * Two pages: the package catalogue, and the packages I bought. getItem gives the same fragment
 * each time, so the screen can reload the page it shows.
 */
public class AdsPackagesPageAdapter extends FragmentPagerAdapter {
	private static final String[] CONTENT = new String[] { "Packages", "My Packages" };

	private final Fragment[] pages = { new AdsPackagesListFragment(), new AdsPurchasedPackListFragment() };

	public AdsPackagesPageAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return pages[position];
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return CONTENT[position];
	}

	@Override
	public int getCount() {
		return CONTENT.length;
	}
}
