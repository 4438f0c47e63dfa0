/*
 * Two-page pager for one country: page 0 is the country fragment for the country's ID, and page 1
 * is the listing of classifieds. All inputs come from a Bundle handed in through `setBundle`. That
 * call must happen before the pager asks for any page, because `getItem` reads the bundle without
 * a null check.
 */
package com.mivolia.classified.adapters;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.mivolia.classified.fragment.ClassifiedCountryFragment;
import com.mivolia.classified.fragment.ClassifiedListingFragment;
import com.mivolia.classified.models.Countries;

public class ClassifiedStatePageAdapter extends FragmentPagerAdapter {
    /**
     * Page titles. Their count also sets the number of pages.
     */
    private static final String[] CONTENT   = new String[] { "State List", "Link List" };

    public static final int       NUM_TITLES = CONTENT.length;

    private Bundle                arguments;

    public ClassifiedStatePageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = null;

        // Reads `package_id`, `country` and `keyword` from the bundle given to `setBundle`.
        // `country` must be present, because its ID is used for page 0.
        String packID = arguments.getString("package_id");
        Countries country = (Countries) arguments.getSerializable("country");
        String keyword = arguments.getString("keyword");

        switch (position) {
            case 0:
                f = ClassifiedCountryFragment.getInstance(packID, country.ID);
                break;
            case 1:
                // A null or empty keyword gives the plain listing. Only a non-empty keyword
                // selects the keyword-filtered listing.
                if (keyword == null) {
                    f = ClassifiedListingFragment.getInstance(packID, country);
                } else if (!keyword.isEmpty()) {
                    f = ClassifiedListingFragment.getInstance(packID, country, keyword);
                } else {
                    f = ClassifiedListingFragment.getInstance(packID, country);
                }
                break;
        }

        // Positions other than 0 and 1 would return null, but `getCount` limits the pager to those
        // two.
        return f;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public CharSequence getPageTitle(int position) {
    	 // The modulo wraps any index into the title array; for example, position 3 gives index 1,
    	 // "Link List".
    	 return CONTENT[position % CONTENT.length];
    }

    @Override
    public int getCount() {
        return CONTENT.length;
    }

    public void setBundle(Bundle bundle) {
        this.arguments = bundle;
    }
}
