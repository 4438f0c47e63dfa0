/*
 * Hosts the banner-creation flow. It first shows the purchased-package list fragment, and when
 * onShowAddBannerScreen is called with a chosen package it stacks the banner form fragment on top
 * with a back-stack entry. Camera or gallery images come back through onActivityResult, are copied
 * and sent to a crop screen, and the cropped image is checked for size and shape before the form
 * previews it. A successful submission reported through the listener hands the new banner back to
 * the caller as the "banner" extra and closes the activity. The form fragment reference is shared
 * by back handling, preview and submission.
 */
package com.mivolia.classified;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivolia.classified.fragment.AdsAddBannerFragment;
import com.mivolia.classified.fragment.AdsPurchasedPackListFragment;
import com.mivolia.classified.listeners.OnSubmitAdsBannerListener;
import com.mivolia.classified.models.AdsBanner;
import com.mivolia.classified.models.AdsPackage;
import com.mivolia.classified.models.Users;
import com.mivolia.classified.util.Utility;

import java.util.ArrayList;

public class AdsAddBannerActivity extends BaseActivity implements
		OnSubmitAdsBannerListener {
	private SharedPreferences pref;
	private ActionBar actionBar;
	private Users user;
	/**
	 * Must point at the capture file before the camera is launched, because the camera branch of
	 * onActivityResult reads its path directly.
	 */
	public Uri captureUri;
	private String selectedImagePath;
	/**
	 * Set true only after a cropped image passes the size and orientation checks, and reset to
	 * false before each check.
	 */
	private boolean isPhoto;
	/**
	 * Null until onShowAddBannerScreen runs. onBackPressed and showPreviewImage both go through
	 * it.
	 */
	AdsAddBannerFragment adsAddFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ads_add_banner);
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());

		actionBar = getActionBar();
		if (actionBar != null) {
			View actionView = LayoutInflater.from(this).inflate(
					R.layout.actionbar, null);

			TextView titleView = (TextView) actionView.findViewById(R.id.title);
			titleView.setText(R.string.ads_add_banner);

			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
					ActionBar.LayoutParams.WRAP_CONTENT);
			actionBar.setCustomView(actionView, lp);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setTitle(R.string.ads_add_banner);
		}

		ScrollView rootView = (ScrollView) findViewById(R.id.bg_logo_scroll_container);
		rootView.setEnabled(false);

		// The package list is added without a back-stack entry, so it stays as the base screen
		// that Back returns to.
		loadMyPack();
	}

	@Override
	public void onBackPressed() {
		final FragmentManager fragManage = getSupportFragmentManager();
		// A count of zero means only the package list is showing, so Back leaves the activity.
		// Otherwise the form first steps back through its flipper pages and pops only from the
		// first page. For example, on page 2 one Back shows page 1 and a second Back returns to
		// the package list.
		if (fragManage.getBackStackEntryCount() == 0) {
			super.onBackPressed();
		} else if (adsAddFragment != null) {
			if (adsAddFragment.flipper.getDisplayedChild() > 0)
				adsAddFragment.showPrevious();
			else
				fragManage.popBackStack();
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == Utility.CAMERA_REQUEST
				&& resultCode == RESULT_OK) {
			// The captured file is copied and the copy is cropped. An empty path from the copy is
			// treated as failure.
			getContentResolver().notifyChange(captureUri, null);
			selectedImagePath = captureUri.getPath();
			selectedImagePath = Utility.copyFile(getContext(),
					selectedImagePath);
			if (!selectedImagePath.isEmpty()) {
				Utility.startAdCropImage(getContext(), selectedImagePath);
			} else {
				showErrMsg("Unable to create crop image");
			}
		} else if (requestCode == Utility.GALLERY_REQUEST
				&& resultCode == RESULT_OK) {
			// The gallery result carries the chosen file in the "path" extra, which is copied
			// before cropping, the same as a camera image.
			selectedImagePath = data.getExtras().getString("path");
			selectedImagePath = Utility.copyFile(getContext(),
					selectedImagePath);
			if (!selectedImagePath.isEmpty()) {
				Utility.startAdCropImage(getContext(), selectedImagePath);
			} else {
				showErrMsg("Unable to create crop image");
			}
		} else if (Utility.CROP_REQUEST == requestCode
				&& resultCode == RESULT_OK) {
			selectedImagePath = data.getStringExtra("image-path");
			if (selectedImagePath != null) {
				isPhoto = false;
				// Only the bounds are decoded, so no pixel data is loaded. The image is rejected
				// if it is under 500 wide or 75 high, or if it is taller than wide. For example,
				// 480x100 and 600x700 fail, and 600x100 passes.
				BitmapFactory.Options op= new BitmapFactory.Options();
				op.inJustDecodeBounds=true;
				BitmapFactory.decodeFile(selectedImagePath, op);
				if(op.outWidth<500 || op.outHeight<75){
					showMessage("Invalid image, Ad image size support 500x80 min");
				}else if(op.outHeight>op.outWidth){
					showMessage("Invalid image, Ad image support landscape only");
				}else{
					isPhoto=true;
					showPreviewImage();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			break;
		}
		// Home is routed through onBackPressed, so the up button unwinds pages and fragments the
		// same way the Back key does.
		return super.onOptionsItemSelected(item);
	}

	private void showPreviewImage() {
		adsAddFragment.showPreviewImage(selectedImagePath);
	}

	private void loadMyPack() {
		AdsPurchasedPackListFragment fragment = new AdsPurchasedPackListFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.fragment_container, fragment);
		transaction.commit();
	}

	private AdsAddBannerActivity getContext() {
		return this;
	}

	public void onShowAddBannerScreen(AdsPackage adsPackage,
			ArrayList<AdsPackage> packList, int selectIndex) {
		adsAddFragment = AdsAddBannerFragment.getInstance(adsPackage, packList,
				selectIndex);
		final FragmentManager fragManage = getSupportFragmentManager();
		final FragmentTransaction fragTransaction = fragManage.beginTransaction();
		fragTransaction.add(R.id.fragment_container, adsAddFragment);
		// This back-stack entry is what lets onBackPressed tell the form screen apart from the
		// package list.
		fragTransaction.addToBackStack(null);
		fragTransaction.commit();		
	}

	@Override
	public void onSubmittedLink(final AdsBanner banner) {
		showSuccessMessage(banner);		
	}

	@Override
	public void onFailed(String msg) {
		showMessage(msg);		
	}
	
	public void showSuccessMessage(final AdsBanner banner) {
		// The result is set and the activity finished only from the OK button. The list screen
		// reads the banner from the "banner" extra.
		new AlertDialog.Builder(getContext())
				.setMessage(getString(R.string.banner_uploaded_msg))
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent data = new Intent();
								data.putExtra("banner", banner);
								setResult(RESULT_OK, data);
								finish();
							}
						}).create().show();
	}

	public void showMessage(String string) {
		new AlertDialog.Builder(getContext()).setMessage(string)
				.setPositiveButton(R.string.ok, null).create().show();

	}

	private void showErrMsg(String message) {
		new AlertDialog.Builder(getContext()).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create().show();
	}
}
