/*
 * Two-page pager for one main category: page 0 is the category fragment for the category's ID, and
 * page 1 is the listing of classifieds. All inputs come from a Bundle handed in through
 * `setBundle`. That call must happen before any page is requested, because `getItem` reads the
 * bundle without a null check.
 */
package com.mivolia.classified.adapters;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.mivolia.classified.fragment.ClassifiedCategoryFragment;
import com.mivolia.classified.fragment.ClassifiedListingFragment;
import com.mivolia.classified.models.MainCategory;

public class ClassifiedSubCategoryPageAdapter extends FragmentPagerAdapter {
    /**
     * Page titles. Their count also sets the number of pages.
     */
    private static final String[] CONTENT   = new String[] { "Sub-Category List", "Link List" };

    public static final int       NUM_TITLES = CONTENT.length;

    private Bundle                arguments;

    public ClassifiedSubCategoryPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = null;

        // Reads `package_id`, `category` and `keyword` from the stored bundle. `category` must be
        // present, because its ID is used for page 0.
        String packID = arguments.getString("package_id");
        MainCategory category = (MainCategory) arguments.getSerializable("category");
        String keyword = arguments.getString("keyword");

        switch (position) {
            case 0:
                f = ClassifiedCategoryFragment.getInstance(packID, category.ID);
                break;
            case 1:
                // A null or empty keyword gives the plain listing. Only a non-empty keyword
                // selects the keyword-filtered listing.
                if (keyword == null) {
                    f = ClassifiedListingFragment.getInstance(packID, category);
                } else if (!keyword.isEmpty()) {
                    f = ClassifiedListingFragment.getInstance(packID, category, keyword);
                } else {
                    f = ClassifiedListingFragment.getInstance(packID, category);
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
    	 // The modulo wraps any index into the title array; for example, position 2 gives index 0,
    	 // "Sub-Category List".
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
