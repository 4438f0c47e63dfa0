/*
 * Shows one classified listing passed in through the launching intent: title, poster, date,
 * location, description, an image pager and a bottom ad view. The posting button opens a dialog
 * that starts an email or dial intent for the poster. The options menu opens a chat with the
 * poster, or the login screen when no user id is stored. Every view, the menu and the dialog read
 * the same Classified held in a field, so onCreate must fill it before anything else runs.
 */
package com.mivolia.classified;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivolia.classified.adapters.ClassifiedImagePreviewAdapter;
import com.mivolia.classified.customviews.BuzzAppAdView;
import com.mivolia.classified.customviews.CirclePageIndicator;
import com.mivolia.classified.models.Classified;
import com.mivolia.classified.util.BuzzAppImageLoader;

public class ClassifiedDetailActivity extends BaseActivity {
	/**
	 * Read once from the "classified" extra in onCreate and never replaced afterwards.
	 */
	private Classified detail;
	private BuzzAppImageLoader iLoader;
	private ClassifiedImagePreviewAdapter classifiedImgAdapter;
	private BuzzAppAdView adsView;
	private ActionBar actionBar;
	private SharedPreferences pref;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classified_detail);

		// Only read in onOptionsItemSelected, where the stored "user_id" decides between the chat
		// and login screens.
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		// The extras must exist and hold a Classified under "classified". Its phone must be
		// non-null, because isEmpty is called on it here and in promptContactOption.
		detail = (Classified) getIntent().getExtras().getSerializable("classified");
		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setTitle(detail.title);
		}
		
		TextView titleView = (TextView) findViewById(R.id.title);
		TextView subPackView = (TextView) findViewById(R.id.pack_view);
		TextView descView = (TextView) findViewById(R.id.description_view);
		TextView postByView = (TextView) findViewById(R.id.posted_by_view);
		TextView postOnView = (TextView) findViewById(R.id.posted_on_view);
		TextView locationView = (TextView) findViewById(R.id.location_by_view);
		// The contact button offers email, plus dial when a phone number exists.
		View urlLinkBtn = findViewById(R.id.dir_link_btn);
		urlLinkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				promptContactOption();
			}
		});
		
		titleView.setText(detail.title);
		subPackView.setText("Subscription: "+detail.subPack.name);
		// The subscription text is still filled in, but the row is always hidden.
		subPackView.setVisibility(View.GONE);
		descView.setText(detail.description);
		
		// Without a phone the poster line is just the name; with one it reads "name, Phone:
		// number".
		if(detail.phone.isEmpty()){
			postByView.setText(detail.name);
		} else {
			postByView.setText(detail.name + ", Phone: "+detail.phone);
		}
		postOnView.setText(detail.date);
		locationView.setText(detail.location);

		iLoader = new BuzzAppImageLoader(getContext());
		iLoader.stub_id = R.drawable.dir_noimage;
		iLoader.isSample = true;
		
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
	// The pager and its indicator are set up only when the thumbnail list is non-empty; otherwise
	// the whole image container is hidden.
	if(detail.thumbImagesList.size()>0){
	    classifiedImgAdapter = new ClassifiedImagePreviewAdapter(getContext(),detail.imagesList);
		pager.setAdapter(classifiedImgAdapter);
		CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.titles_page_indicator);
		titleIndicator.setViewPager(pager);
	} else {
		findViewById(R.id.image_container).setVisibility(View.GONE);
	}
	
		((ScrollView) findViewById(R.id.bg_logo_scroll_container)).setEnabled(false);

		// AD handling
		adsView = new BuzzAppAdView(getContext());
		// The ad view is created here, so onResume and onPause can always reach it and forward the
		// lifecycle to it.
		LinearLayout adsContainer=(LinearLayout) findViewById(R.id.bottom_ads_container);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_buzzapp_chat, menu);
		// When the listing's isUser flag is false, the chat item stays visible but cannot be
		// chosen.
		if(!detail.isUser){
			menu.findItem(R.id.buzz_user).setEnabled(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
        case R.id.buzz_user:
			
        	// A stored "user_id" of 0 (also the default when missing) counts as logged out and
        	// leads to LoginActivity. A positive id opens ChatActivity with the listing's user as
        	// the "friend" extra.
        	if(pref.getInt("user_id", 0)>0){
				Intent intent = new Intent(getContext(), ChatActivity.class);
				intent.putExtra("friend", detail.user);
				startActivity(intent);
				break;
        	} else{
        		Intent intent = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intent);
                break;
        	}

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	
	/**
	 * Offers "Email" always and adds "Call" only when the phone is non-empty. The
	 * array index must match "which" below: 0 is email, 1 is call.
	 */
	protected void promptContactOption(){
		String options[];
		if(detail.phone.isEmpty()){
			options = new String[] {"Email"};
		} else{
			 options = new String[] {"Email", "Call"};
		}
		
		new AlertDialog.Builder(getContext())
		.setTitle("Action")
		.setItems(options, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	try{
		    		Intent intent = new Intent();
		    	 	switch (which) {
					case 0: // email intent
						intent.setAction(Intent.ACTION_SEND);
						intent.setType("message/rfc822");
						intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{detail.email});
						break;
					case 1: // call intent
						// Devices reporting PHONE_TYPE_NONE get a warning, and the handler returns
						// before any intent is started.
						TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		            	if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE){
		            		showMessage("Voice call not supported by your device");
		            		return;
		            	}
						// ACTION_DIAL only opens the dialer with the number filled in; the user
						// still places the call.
						intent.setAction(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:"+detail.phone));
						break;
					}
					startActivity(intent);
		    	} catch(Exception e){
		    		e.printStackTrace();
		    		showMessage(e.getMessage());
		    	}
				
		    }
		})
		.create().show();
		
	}

	protected void showMessage(String message){
    	new AlertDialog.Builder(getContext())
        .setTitle("Warning")
        .setMessage(message)
        .setPositiveButton(R.string.ok, null)
        .create().show();
	}
	
	/**
	 * Returns the activity itself, so code inside anonymous listeners gets the Activity rather
	 * than the listener object.
	 */
	private ClassifiedDetailActivity getContext() {
		return ClassifiedDetailActivity.this;
	}

	
	
}
