/*
 * Contract for pager adapters that supply an icon resource per page along with a page count.
 */
package com.mivolia.classified.adapters;

public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
