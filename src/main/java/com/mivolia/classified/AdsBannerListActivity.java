/*
 * Lists the current user's ad banners in a grid, loaded from a remote API by the user id stored in
 * default preferences. Tapping a banner opens a detail dialog that can delete it through a second
 * API call. The tapped position is kept in selIndex and shared by the prompt, the request and the
 * list update. Banners created in AdsAddBannerActivity come back as a result and are appended
 * without a reload. The action bar also opens a slide-out menu and an overflow popup, and a bottom
 * ad view is paused and resumed with the activity except while the slide menu is on top.
 */
package com.mivolia.classified;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.korovyansk.android.slideout.SlideoutActivity;
import com.mivolia.classified.adapters.AdsBannerListAdapter;
import com.mivolia.classified.customviews.BuzzAppAdView;
import com.mivolia.classified.models.AdsBanner;
import com.mivolia.classified.util.AlertDialogManager;
import com.mivolia.classified.util.BuzzAppImageLoader;
import com.mivolia.classified.util.BuzzUtils;
import com.mivolia.classified.util.CompatibilityUtil;
import com.mivolia.classified.util.ConnectionDetector;
import com.mivolia.classified.util.HttpCalls;
import com.mivolia.classified.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsBannerListActivity extends BaseActivity {
	private static final int ADD_ADS_BANNER_REQUEST = 21;
	private static final int SLIDE_MENU = 1;
	private static final String TAG = AdsBannerListActivity.class .getSimpleName();
	/**
	 * This is the adapter's backing list. It is changed only on the main thread: in task pre/post
	 * steps and in onActivityResult, each time followed by notifyDataSetChanged.
	 */
	private ArrayList<AdsBanner> list=new ArrayList<>();
	private ConnectionDetector cd;
	private AlertDialogManager noConnDialog;
	private SharedPreferences pref;
	private ProgressBar progressBar;
	/**
	 * True from the slide-menu button press until the next onResume, so the ad view is neither
	 * paused nor resumed around the menu.
	 */
	private boolean isSlideMenu;
	private boolean isTablet;
	private ActionBar actionbar;
	private BuzzAppAdView adsView;
	private PopupMenu morepopup;
	private TextView emptyView;
	private AdsBannerListAdapter adapter;
	private ProgressDialog pDialog;
	/**
	 * Position of the last tapped grid item. The delete prompt, the delete request URL and the
	 * removal after success all index list with it, so it must still match the same banner until
	 * the delete finishes.
	 */
	private int selIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ads_banner_list);
		isTablet = CompatibilityUtil.isTablet(getContext());
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		actionbar = getActionBar();
		if (actionbar != null) {
			View actionView = LayoutInflater.from(this).inflate(
					R.layout.actionbar, null);

			View slideMenu = actionView.findViewById(R.id.slide_menu_btn);
			slideMenu.setVisibility(View.VISIBLE);
			slideMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isSlideMenu = true;
					// The slide width in dp is 450 on a tablet in landscape and 50 in every other
					// case. slideoutPrepare converts it to pixels.
					int offSet = isTablet ? (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 450
							: 50)
							: 50;
					slideoutPrepare(offSet, SLIDE_MENU);
					Intent intent = new Intent(getContext(),
							SlideMenuActivity.class);
					startActivityForResult(intent, SLIDE_MENU);
					overridePendingTransition(0, 0);
				}
			});
			
			View addBanner = actionView.findViewById(R.id.add_banner_btn);
			addBanner.setVisibility(View.VISIBLE);
			addBanner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(getContext(),AdsAddBannerActivity.class), ADD_ADS_BANNER_REQUEST);
				}
			});

			View moreBtn = actionView.findViewById(R.id.overflow_btn);
			moreBtn.setVisibility(View.VISIBLE);
			moreBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMoreOption(v);
				}
			});

			final TextView mTitleView = (TextView) actionView
					.findViewById(R.id.title);
			mTitleView.setText(R.string.banners);

			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
					ActionBar.LayoutParams.WRAP_CONTENT);
			actionbar.setCustomView(actionView, lp);
			actionbar.setDisplayShowCustomEnabled(true);
			actionbar.setDisplayShowTitleEnabled(false);
			actionbar.setDisplayUseLogoEnabled(false);
			actionbar.setDisplayHomeAsUpEnabled(false);
			actionbar.setDisplayShowHomeEnabled(false);
		}
		
		cd=new ConnectionDetector(getContext());
		noConnDialog=new AlertDialogManager();
		progressBar=(ProgressBar)findViewById(R.id.progress);
		GridView gridView=(GridView) findViewById(R.id.gridview);
		emptyView= (TextView) findViewById(R.id.empty_msg_view);
		adapter=new AdsBannerListAdapter(getContext(), R.layout.ads_banner_item, list);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selIndex=position;
				promptDeleteBanner();
			}
		});
		
		// With no connection the banners are never requested. Only the alert is shown, and the
		// grid stays empty until the activity is recreated.
		if(cd.isConnectingToInternet()){
			onLoadingList();
		}else{
			showNoConnection();
		}

		adsView = new BuzzAppAdView(getContext());
		LinearLayout adsContainer = (LinearLayout) findViewById(R.id.bottom_ads_container);
		adsContainer.addView(adsView);
	}
	
	protected void showMoreOption(View v) {
		// The popup is built and inflated once, anchored to the first view passed in, and reused
		// on later taps.
		if (morepopup == null) {
			morepopup = new PopupMenu(getContext(), v);
			morepopup
					.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
							case R.id.menu_ads_package:
								Intent intent = new Intent(getContext(), AdsPackageListActivity.class);
								startActivity(intent);								
								return true;
							default:
								return false;
							}
						}

					});

			//inflating menu from xml resource
			Menu menu = morepopup.getMenu();
			morepopup.getMenuInflater()
					.inflate(R.menu.ads_menu, menu);
		}

		morepopup.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Returning from the slide menu only clears the flag, because onPause did not pause the
		// ads when the menu opened.
		if (!isSlideMenu)
			adsView.resumeAds();
		else
			isSlideMenu = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!isSlideMenu)
			adsView.pauseAds();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {		
		case SLIDE_MENU:
			if (resultCode == RESULT_OK) {
				// The slide menu returns the chosen entry as "item_index", and Utility.openScreen
				// maps it to a screen.
				int index = data.getExtras().getInt("item_index");
				Utility.openScreen(getContext(), index);
			}
			break;
		case ADD_ADS_BANNER_REQUEST:
			if (resultCode == RESULT_OK) {
				// The banner is appended locally rather than reloaded from the server. This keys
				// off the "banner" extra that AdsAddBannerActivity sets on success.
				final AdsBanner banner=(AdsBanner) data.getExtras().getSerializable("banner");
				list.add(banner);
				adapter.notifyDataSetChanged();
				updateEmptyView();
			}
			break;

		}
	}
	
	protected void slideoutPrepare(int width, int direction) {
		// Converts dp to pixels using the display density. For example, 50 dp at density 2.0 gives
		// 100 px.
		int i = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				width, getResources().getDisplayMetrics());
		SlideoutActivity.prepare(getContext(), R.id.activity_ads_bannner_list,
				i, direction);
	}
	
	private AdsBannerListActivity getContext() {
		return this;
	}
	
	public void showMessage(String string) {
		new AlertDialog.Builder(getContext()).setMessage(string)
				.setPositiveButton(R.string.ok, null).create().show();
	}
	
	private void showNoConnection() {
		noConnDialog.showAlertDialog(getContext(), getString(R.string.no_connection_title), getString(R.string.no_connection_msg), false);
	}
	
	private void onLoadingList() {
		// The task returns "" for an ok response, the server's message for a non-ok status, or a
		// localized error text when parsing or the request fails. Parsed banners are collected
		// separately in _list.
		new AsyncTask<Void, Void, String>() {
			List<AdsBanner> _list=new ArrayList<>();
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				_list=new ArrayList<>();
				// The visible list is emptied before loading, so a reload never shows stale items
				// while the request runs.
				list.clear();
				adapter.notifyDataSetChanged();
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				// A missing user id in preferences falls back to 0 in the query.
				String url = "http://api.example/classifieds/API/api_list_my_advertisements.php?User_ID="+ pref.getInt("user_id", 0);
				HttpCalls request = new HttpCalls();
				String s = "null";
				try {
					request.onGetExecute(url);
					s = extractJson(request.contents);
				} catch (JSONException e) {
					e.printStackTrace();
					s = getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					s = getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					s = getString(R.string.io_error);
				}
				return s;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);	
				progressBar.setVisibility(View.GONE);
				// Any parsed banners take priority over the result string. They are copied into
				// the adapter's list here on the main thread, because _list was filled in
				// doInBackground.
				if(_list.size()>0){
					emptyView.setVisibility(View.GONE);
					for(AdsBanner ab:_list){
						list.add(ab);
					}
					adapter.notifyDataSetChanged();
					return;
				}
				if (result != null) {
					// An ok response with an empty "advertisements" array reaches this branch and
					// shows the add-banner hint.
					if (result.equals("")) { // success
											
						updateEmptyView();
						emptyView.setText("You don't have any banner, click on + to Add new banner");
					} else {
						Toast.makeText(getContext(), result, Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(getContext(),
							"Something wrong", Toast.LENGTH_LONG).show();
				}
			}

			// On an ok status every element of "advertisements" is converted and added to _list,
			// and "" is returned. Any other status returns "message". A missing key throws
			// JSONException, which doInBackground turns into the parsing-error text.
			private String extractJson(String contents) throws JSONException {
				String msg = "";
				JSONObject json = new JSONObject(contents);
				final String status = json.getString("status");
				if (status.equalsIgnoreCase("ok")) {
					JSONArray jarr=json.getJSONArray("advertisements");
					for (int i = 0; i < jarr.length(); i++) {
						json=jarr.getJSONObject(i);
						_list.add(BuzzUtils.jsonToAdsBanner(json));						
					}					
				} else {
					msg = json.getString("message");
				}
				return msg;
			}
		}.execute();
	}
	
	protected void updateEmptyView() {
		if(list.size()==0){
			emptyView.setVisibility(View.VISIBLE);
		}else{
			emptyView.setVisibility(View.GONE);
		}
	}

	protected void promptDeleteBanner() {		
		View view = LayoutInflater.from(getContext())
				.inflate(R.layout.ads_banner_detail_item, null);
		TextView txtUrl=(TextView) view.findViewById(R.id.txtAdUrl);
		// selIndex comes from the grid click, so it indexes the same list the adapter shows.
		AdsBanner adBanner=list.get(selIndex);

		txtUrl.setText(adBanner.bannerLink);
		TextView txtRefreshRate=(TextView) view.findViewById(R.id.txtRefreshRate);		
		// Integer division truncates to whole seconds. For example, 15000 shows "15 sec" and 1500
		// shows "1 sec".
		txtRefreshRate.setText("Refresh rate: "+adBanner.refreshRate/1000+" sec");
		
		ImageView imageView=(ImageView) view.findViewById(R.id.imageView);
		
		// Each prompt creates its own loader with a stub image and sampling turned on for the
		// thumbnail.
		BuzzAppImageLoader iLoader=new BuzzAppImageLoader(getContext());
		iLoader.stub_id=R.drawable.album_thumb;
		iLoader.isSample=true;
		iLoader.DisplayImage(adBanner.bannerImageThumb, imageView);
		
		new AlertDialog.Builder(getContext())
				.setTitle(R.string.delete_banner_dialog_title)
				.setView(view)
				.setPositiveButton(R.string.delete,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								onDeletingBanner();
							}
						}).setNegativeButton(R.string.cancel, null).create()
				.show();
	}

	private void onDeletingBanner() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "",
						getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params) {
				// The banner id is read here on the background thread through selIndex, before any
				// removal happens in onPostExecute.
				String url = "http://api.example/classifieds/API/api_remove_advertisement_banner.php?Banner_ID="+ list.get(selIndex)._ID;
				HttpCalls request = new HttpCalls();
				String s = "null";
				try {
					request.onGetExecute(url);
					s = extractJson(request.contents);
				} catch (JSONException e) {
					e.printStackTrace();
					s = getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					s = getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					s = getString(R.string.io_error);
				}
				return s;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null) {
					pDialog.dismiss();
				}
				// Cleared after dismissal so the field never holds a dialog that is no longer
				// shown.
				pDialog = null;

				if (result != null) {
					if (result.equals("")) { // success
						// The local item is removed only after the server confirms, and by the
						// same selIndex that built the request.
						list.remove(selIndex);
						adapter.notifyDataSetChanged();						
						// The hint text is set before updateEmptyView, so it is already in place
						// if this removal empties the list.
						emptyView.setText("You don't have any banner, click on + to Add new banner");
						updateEmptyView();
						showMessage("Banner removed successfully");
					} else {
						Toast.makeText(getContext(), result, Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(getContext(),
							"Something wrong", Toast.LENGTH_LONG).show();
				}
			}

			private String extractJson(String contents) throws JSONException {
				// The default stays only when the status is not ok and there is no "message" key,
				// so an empty string still means success.
				String msg = "Invalid response";
				JSONObject json = new JSONObject(contents);
				final String status = json.getString("status");

				if (status.equalsIgnoreCase("ok")) {
					msg = "";
				} else {
					if (json.has("message")) {
						msg = json.getString("message");
					}
				}
				return msg;
			}
		}.execute();
	}
}
