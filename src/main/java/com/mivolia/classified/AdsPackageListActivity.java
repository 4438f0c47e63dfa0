/*
 * Shows advertisement packages in a swipeable pager with a title indicator and a bottom banner ad,
 * and handles the steps around buying a pack. Results from the slide-out menu and the PayPal
 * screen come back through onActivityResult: a menu choice opens another screen, while a completed
 * payment starts a PurchasePackTask if the device is online. As the purchase listener, the
 * activity shows failures in a dialog. On success it offers a payment link for dollar-priced packs
 * and reloads the first page's list. The banner ad is resumed and paused in step with the
 * activity.
 */
package com.mivolia.classified;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.korovyansk.android.slideout.SlideoutActivity;
import com.mivolia.classified.adapters.AdsPackagesPageAdapter;
import com.mivolia.classified.customviews.BuzzAppAdView;
import com.mivolia.classified.customviews.TitlePageIndicator;
import com.mivolia.classified.fragment.AdsPackagesListFragment;
import com.mivolia.classified.listeners.OnAdsPackPurchasedListener;
import com.mivolia.classified.models.AdsPackage;
import com.mivolia.classified.util.AlertDialogManager;
import com.mivolia.classified.util.CompatibilityUtil;
import com.mivolia.classified.util.ConnectionDetector;
import com.mivolia.classified.util.PurchasePackTask;
import com.mivolia.classified.util.Utility;

public class AdsPackageListActivity extends BaseActivity implements OnAdsPackPurchasedListener  {
	private static final String TAG = AdsPackageListActivity.class.getSimpleName();
	private ActionBar actionbar;
	private AlertDialogManager noConnDialog;
	private AdsPackagesPageAdapter adsAdapter;
	private BuzzAppAdView adsView;
	private ConnectionDetector cd;
	private boolean isTablet;
	/**
	 * Pack handed to PurchasePackTask when the PayPal result comes back in onActivityResult.
	 */
	private AdsPackage pack;
	private SharedPreferences pref;
	/**
	 * Request codes that onActivityResult switches on, so the two values must stay distinct.
	 */
	private static final int SLIDE_MENU = 1;
	private static final int ADS_PURCHASE_PAYPAL = 1234;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ads_packages_list);
		isTablet = CompatibilityUtil.isTablet(getContext());
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		actionbar = getActionBar();
		
		// getActionBar can return null, for example under a theme without an action bar, so the
		// custom title is set up only when a bar exists.
		if(actionbar != null) {
			View actionView = LayoutInflater.from(this).inflate(R.layout.actionbar, null);
			
			TextView titleView = (TextView) actionView.findViewById(R.id.title);
			titleView.setText(R.string.advertisement_packages);
			
			// Full-width layout so the custom title view spans the whole bar.
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
			
			actionbar.setCustomView(actionView, lp);
			
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setDisplayShowHomeEnabled(true);
			actionbar.setTitle(R.string.advertisement_packages);
		}
		
		cd = new ConnectionDetector(getContext());
		noConnDialog = new AlertDialogManager();
		adsAdapter = new AdsPackagesPageAdapter(getSupportFragmentManager());
		
		final ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adsAdapter);
		
		TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.titles_page_indicator);
		titleIndicator.setViewPager(pager);
		
		// The banner is created in code and appended to the bottom container, and onResume and
		// onPause drive its ads.
		adsView = new BuzzAppAdView(getContext());
		LinearLayout adsContainer = (LinearLayout) findViewById(R.id.bottom_ads_container);
		adsContainer.addView(adsView);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		adsView.resumeAds();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		adsView.pauseAds();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case SLIDE_MENU:
				if(resultCode == Activity.RESULT_OK) {
					// The slide menu returns the chosen entry under "item_index", which
					// Utility.openScreen turns into a screen; data is read without a null check.
					int index = data.getExtras().getInt("item_index");
					Utility.openScreen(getContext(), index);
				}
				break;
			case ADS_PURCHASE_PAYPAL:
				if(resultCode == Activity.RESULT_OK) {
					// After a completed payment the purchase task runs only when online; offline,
					// the no-connection dialog is shown and nothing is retried.
					if(cd.isConnectingToInternet()) {
						PurchasePackTask purchaseTask = new PurchasePackTask(getContext(), pack, getContext());
						purchaseTask.execute();
					} else {
						showNoConnection();
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				// The Up button acts like Back, and the event is still passed to super afterwards.
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	protected void slideoutPrepare(int width, int direction) {
		// width arrives in dp and is converted to pixels for this screen; for example, 250 dp at
		// density 2.0 gives 500 px.
		int i = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP , width, getResources().getDisplayMetrics());
		SlideoutActivity.prepare(getContext(), R.id.activity_ads_package_list, i, direction);
	}

	/**
	 * Returns this activity, used wherever a Context or the purchase listener is needed.
	 */
	private AdsPackageListActivity getContext() {
		return this;
	}

	/**
	 * One-button dialog, used here to report purchase failures.
	 */
	public void showMessage(String string) {
		new AlertDialog.Builder(getContext())
			.setMessage(string)
			.setPositiveButton(R.string.ok, null)
			.create()
			.show();
	}
	
	private void showNoConnection() {
		noConnDialog.showAlertDialog(getContext(), getString(R.string.no_connection_title),
				getString(R.string.no_connection_msg), false);
	}

	@Override
	public void onSuccess(AdsPackage adsPack, String payLink) {
		// The pay-now prompt appears only for a non-null pack whose price text contains "$", such
		// as "$5"; any other price skips straight to the reload.
		if(adsPack != null && adsPack.price.contains("$")) {
			showSuccessMessage(payLink);
		}
		
		// Page 0 from the adapter is cast to the package list fragment and reloaded so the new
		// purchase shows up.
		AdsPackagesListFragment f = (AdsPackagesListFragment) adsAdapter.getItem(0);
		if(f != null) {
			f.reloadList();
		}
	}

	@Override
	public void onFailure(AdsPackage adsPack, String msg) {
		showMessage(msg);
	}
	
	public void showSuccessMessage(final String payLink) {
		new AlertDialog.Builder(getContext())
			.setMessage(R.string.ad_pack_purchased_success_msg)
			.setNegativeButton(R.string.later, null)
			.setPositiveButton(R.string.pay_now, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Pay now opens payLink with ACTION_VIEW, while Later just dismisses the
					// dialog.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(payLink));
					startActivity(intent);					
				}
			})
			.create()
			.show();
	}
}
