/*
 * Hosts SlideMenuFragment inside a slide-out panel that opens as soon as the activity is created.
 * A menu choice is returned to the caller as an "item_index" result through onItemSelected.
 * openProfile and openSetting instead close the panel and start another screen after a delay,
 * keeping this activity alive.
 */
package com.mivolia.classified;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.korovyansk.android.slideout.SlideoutHelper;
import com.mivolia.classified.fragment.SlideMenuFragment;

public class SlideMenuActivity extends BaseActivity {

	private SharedPreferences pref;
	public SlideoutHelper mSlideoutHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pref = PreferenceManager.getDefaultSharedPreferences(getContext());

		// The current orientation is locked, but the sensor variant still lets the screen flip
		// between the two landscape or the two portrait directions.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		// The helper must be activated before the fragment is added to slideout_placeholder and
		// before open() is called.
		mSlideoutHelper = new SlideoutHelper(getContext());
		mSlideoutHelper.activate();
		SlideMenuFragment fragment = new SlideMenuFragment();
		getFragmentManager().beginTransaction()
				.add(R.id.slideout_placeholder, fragment, "menu").commit();
		mSlideoutHelper.open();
		
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here: it only closes the panel and does not finish the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			mSlideoutHelper.close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The caller receives the chosen index in onActivityResult under "item_index" with RESULT_OK.
	 */
	public void onItemSelected(int index) {
		mSlideoutHelper.close();

		Intent i = new Intent();
		i.putExtra("item_index", index);
		setResult(RESULT_OK, i);
		finish();

	}

	private SlideMenuActivity getContext() {
		return SlideMenuActivity.this;
	}
	
	
	public void openProfile(){
		mSlideoutHelper.close();
		// The profile screen starts one second after close() is requested, so the panel's closing
		// runs first.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(getContext(), UpdateProfileActivity.class));
			}
		}, 1000);
	}
	
	public void openSetting(){
		mSlideoutHelper.close();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intentSettings = new Intent();
				// REORDER_TO_FRONT brings an existing SettingsActivity instance forward instead of
				// stacking a new one, and SINGLE_TOP avoids a duplicate when it is already on top.
				intentSettings.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				intentSettings.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intentSettings.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intentSettings.setClass(getContext(), SettingsActivity.class);
				startActivity(intentSettings);
			}
		}, 1000);
	}

}
