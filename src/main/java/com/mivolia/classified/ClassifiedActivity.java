/*
 * Hosts one fragment container and swaps listing, category, country, state and subcategory
 * fragments into it. The search, category, location and all-ads buttons and the first screen go
 * through showRoot, which empties the back stack first. Drill-downs called back by fragments go
 * through showNext, which adds to the stack. keyword holds the last search and is passed into
 * every drill-down until All ads clears it. The slide menu is a separate activity started for a
 * result; isSlideMenu keeps ads running while it is open, and its returned index picks the next
 * screen.
 */
package com.mivolia.classified;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.korovyansk.android.slideout.SlideoutActivity;
import com.mivolia.classified.customviews.BuzzAppAdView;
import com.mivolia.classified.fragment.ClassifiedCategoryFragment;
import com.mivolia.classified.fragment.ClassifiedCountryFragment;
import com.mivolia.classified.fragment.ClassifiedListingFragment;
import com.mivolia.classified.fragment.ClassifiedStateListFragment;
import com.mivolia.classified.fragment.ClassifiedSubCategoryListFragment;
import com.mivolia.classified.models.Countries;
import com.mivolia.classified.models.MainCategory;
import com.mivolia.classified.util.CompatibilityUtil;
import com.mivolia.classified.util.Utility;

/**
 * The home screen: classifieds by category, by location, all of them, or those a keyword finds.
 * Each step down the categories or locations goes on the back stack, so Back climbs back.
 */
public class ClassifiedActivity extends BaseActivity {
	/**
	 * The request code for the slide menu; onActivityResult reacts only to this value.
	 */
	private static final int SLIDE_MENU = 1;
	/** All packages. */
	private final String packID = "0";
	/**
	 * "" means no keyword filter. Only the search button sets it, and All ads clears it.
	 */
	private String keyword = "";
	private EditText keywordView;
	private BuzzAppAdView adsView;
	private boolean isSlideMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classified);

		ActionBar actionbar = getActionBar();
		// Without an action bar, the custom title and menu button are skipped, but the rest of the
		// screen still works.
		if (actionbar != null) {
			View view = LayoutInflater.from(this).inflate(R.layout.actionbar, null);
			View slideMenu = view.findViewById(R.id.slide_menu_btn);
			slideMenu.setVisibility(View.VISIBLE);
			slideMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openSlideMenu();
				}
			});
			((TextView) view.findViewById(R.id.title)).setText(R.string.classifieds);
			actionbar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.WRAP_CONTENT));
			actionbar.setDisplayShowCustomEnabled(true);
			// Title and home are hidden so that only the custom view shows.
			actionbar.setDisplayShowTitleEnabled(false);
			actionbar.setDisplayShowHomeEnabled(false);
		}

		keywordView = (EditText) findViewById(R.id.search_keyword);
		findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed, so a search of only spaces opens the unfiltered listing.
				keyword = keywordView.getText().toString().trim();
				Utility.hideKeyboard(ClassifiedActivity.this);
				showRoot(keyword.isEmpty() ? ClassifiedListingFragment.getInstance(packID)
						: ClassifiedListingFragment.getInstance(packID, keyword));
			}
		});
		findViewById(R.id.by_category).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRoot(ClassifiedCategoryFragment.getInstance(packID, "0"));
			}
		});
		findViewById(R.id.by_location).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRoot(ClassifiedCountryFragment.getInstance(packID, "0"));
			}
		});
		findViewById(R.id.all_ads).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the field and the text box are cleared, so later drill-downs are unfiltered
				// too.
				keyword = "";
				keywordView.setText("");
				showRoot(ClassifiedListingFragment.getInstance(packID));
			}
		});

		// After a recreation, the fragment manager restores the container's fragment itself, so
		// adding the first screen again would duplicate it.
		if (savedInstanceState == null) {
			showRoot(ClassifiedCategoryFragment.getInstance(packID, "0"));
		}

		// This must be created in onCreate, because onResume and onPause call it without a null
		// check.
		adsView = new BuzzAppAdView(this);
		((LinearLayout) findViewById(R.id.bottom_ads_container)).addView(adsView);
	}

	/** A new first step: the back stack starts again from it. */
	private void showRoot(Fragment f) {
		FragmentManager fm = getSupportFragmentManager();
		// This pops every back stack entry immediately, before the replace. The root replace is
		// not itself added to the stack, so Back from a root screen leaves the activity.
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction().replace(R.id.classified_container, f).commit();
	}

	private void showNext(Fragment f) {
		// addToBackStack lets Back undo this replace and show the previous list again.
		getSupportFragmentManager().beginTransaction().replace(R.id.classified_container, f).addToBackStack(null)
				.commit();
	}

	public void getSubCategoryFragment(MainCategory category) {
		// Public so that the fragments can call back on a tap. The current keyword travels with
		// each step.
		showNext(ClassifiedSubCategoryListFragment.getInstance(packID, category, keyword));
	}

	public void getCategoryClassified(MainCategory category) {
		// With no keyword, the overload without a keyword argument is used; the same choice is
		// made in getCountryClassified.
		showNext(keyword.isEmpty() ? ClassifiedListingFragment.getInstance(packID, category)
				: ClassifiedListingFragment.getInstance(packID, category, keyword));
	}

	public void getStateFragment(Countries country) {
		showNext(ClassifiedStateListFragment.getInstance(packID, country, keyword));
	}

	public void getCountryClassified(Countries country) {
		showNext(keyword.isEmpty() ? ClassifiedListingFragment.getInstance(packID, country)
				: ClassifiedListingFragment.getInstance(packID, country, keyword));
	}

	private void openSlideMenu() {
		// The menu width is in dp: 450 on a tablet in landscape, otherwise 50. On a 2.0 density
		// screen, 50 dp becomes 100 px at the conversion below.
		int width = 50;
		if (CompatibilityUtil.isTablet(this)
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			width = 450;
		}
		// This is set before the menu starts, because this activity's onPause runs as the menu
		// comes up and must not pause the ads.
		isSlideMenu = true;
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
		SlideoutActivity.prepare(this, R.id.activity_classified, px, SLIDE_MENU);
		startActivityForResult(new Intent(this, SlideMenuActivity.class), SLIDE_MENU);
		// Zero animations turn off the default window transition when the menu opens.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SLIDE_MENU) {
			// Cleared for any result, cancel included, so a later onPause pauses the ads again.
			isSlideMenu = false;
			if (resultCode == Activity.RESULT_OK) {
				// On RESULT_OK, the menu's "item_index" is handed to Utility.openScreen to open
				// the chosen screen.
				Utility.openScreen(this, data.getExtras().getInt("item_index"));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		adsView.resumeAds();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The ads keep running while the slide menu is on top.
		if (!isSlideMenu) {
			adsView.pauseAds();
		}
	}
}
