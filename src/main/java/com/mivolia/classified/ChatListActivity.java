/*
 * Shows the signed-in user's recent conversations and lets them open one or delete one. onCreate
 * creates the folders for sent media, builds a custom action bar with a slide-out menu, and keeps
 * any text or images shared in from another app so they can be passed to the chosen chat.
 * RecentChatTask fills the list, but only while QBSessionService is running, and the recentTask
 * field keeps it to one load at a time. onResume, the login broadcast and the new-message
 * broadcast each trigger a reload. The login wait, the delete task and the list task all use
 * progressDialog, and each one dismisses it and sets it to null.
 */
package com.mivolia.classified;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.korovyansk.android.slideout.SlideoutActivity;
import com.quickblox.module.users.model.QBUser;
import com.mivolia.classified.adapters.RecentChatListAdapter;
import com.mivolia.classified.customviews.BuzzAppAdView;
import com.mivolia.classified.models.Users;
import com.mivolia.classified.util.BuzzUtils;
import com.mivolia.classified.util.CompatibilityUtil;
import com.mivolia.classified.util.HttpCalls;
import com.mivolia.classified.util.Utility;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatListActivity extends BaseActivity {
	public static final String TAG = ChatListActivity.class.getSimpleName();

	// Constants for Google GCM service
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Key in the default shared preferences for the stored GCM registration id, which is saved
	 * together with the PROPERTY_APP_VERSION entry.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Request code handed to the Google Play Services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public static final String EXTRA_MESSAGE = "message";

	/**
	 * Reads this package's versionCode from the package manager and turns a failed lookup into an
	 * unchecked exception, so callers get a plain int.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private ActionBar actionbar;
	private ProgressBar progressBar;
	private ListView listView;
	private RecentChatListAdapter adapter;
	private List<Users> list = new ArrayList<Users>();
	/**
	 * Position of the row that was long-pressed most recently, or -1 until a row is long-pressed.
	 * The context menu and the delete prompt read it and expect it to still point into list.
	 */
	private int index = -1;
	/**
	 * myID is the stored user_id as text, so "0" when no id is stored. me is the stored username,
	 * or empty.
	 */
	private String myID, me;
	/**
	 * isLoggedIn is set by qbLoginReceiver and never cleared. isResume makes resumeAds run once
	 * per visible period, and onPause resets it. isVisible follows onResume and onPause.
	 */
	private boolean isLoggedIn, isResume, isVisible;
	private ProgressDialog progressDialog;
	private QBUser qbuser = new QBUser();
	private String regid;

	// Code for open drawer menu in tablet landscape view
	private static final int SLIDE_MENU = 1;
	/**
	 * isSlideMenu is true while the slide menu is open, so the next onResume skips a reload.
	 * isFromCreate is true from onCreate until the first onPause, so the first onResume leaves
	 * starting the session service to initServices.
	 */
	private boolean isSlideMenu = false, isFromCreate = false;
	private boolean isTablet;
	private SharedPreferences prefs;
	private File mainDir, sentImageDir, sentVideoDir, sentAudioDir,
			sentDocumentDir;
	private BuzzAppAdView adsView;
	/**
	 * Both filters are registered in onResume and unregistered in onPause, so broadcasts reach
	 * this screen only while it is in the foreground.
	 */
	private IntentFilter filter = new IntentFilter(
			"QB_LOGIN_RECEIVER");
	private IntentFilter filterMsgUpdateReceiver = new IntentFilter(
			"action_chat_new_msg_receive");

	/**
	 * Not null while a list load is running. getHistoryFromServer checks it to avoid parallel
	 * loads, and it is cleared when the task finishes or is cancelled, and in onPause.
	 */
	private RecentChatTask recentTask;
	// used for share text between applications.
	private String sharedText;
	// used for share image between applications.
	private Uri imageUri;
	// used for share multiple images between applications
	private ArrayList<Uri> imageUris;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_list);
		isFromCreate = true;

		isTablet = CompatibilityUtil.isTablet(getContext());

		prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		myID = prefs.getInt("user_id", 0) + "";
		me = prefs.getString("username", "");

		// Media folders go under a folder named after the app on external storage when it is
		// mounted, and under the app cache directory otherwise.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mainDir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath(), getString(R.string.app_name));
		} else {
			mainDir = new File(getCacheDir().getAbsolutePath());
		}

		sentImageDir = new File(mainDir, "media/images/sent");
		sentVideoDir = new File(mainDir, "media/video/sent");
		sentAudioDir = new File(mainDir, "media/audio/sent");
		sentDocumentDir = new File(mainDir, "media/document/sent");

		// mkdirs also creates the missing parent folders, so each of the four sent-media paths
		// exists after the first launch.
		if (!sentImageDir.exists()) {
			sentImageDir.mkdirs();
		}

		if (!sentVideoDir.exists()) {
			sentVideoDir.mkdirs();
		}

		if (!sentAudioDir.exists()) {
			sentAudioDir.mkdirs();
		}

		if (!sentDocumentDir.exists()) {
			sentDocumentDir.mkdirs();
		}

		// Builds the chat user from stored credentials. A missing qb_id gives id 0, and a missing
		// username or password gives empty strings.
		qbuser.setId(prefs.getInt("qb_id", 0));
		qbuser.setLogin(prefs.getString("username", ""));
		qbuser.setPassword(prefs.getString("password", ""));

		actionbar = getActionBar();
		if (actionbar != null) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.actionbar, null);
			View slide_menu = view.findViewById(R.id.slide_menu_btn);
			slide_menu.setVisibility(View.VISIBLE);
			slide_menu.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Menu width in dp: 50 by default and 450 on a tablet in landscape.
					// slideoutPrepare converts it to pixels; at density 2.0, 450 dp becomes 900
					// px.
					int Width = 50;
					if (isTablet) {
						switch (getResources().getConfiguration().orientation) {
						case Configuration.ORIENTATION_LANDSCAPE:
							Width = 450;
							break;
						default:
							break;
						}
					}
					// Set before SlideMenuActivity starts, so the onResume that runs on return
					// does not clear and reload the list.
					isSlideMenu = true;
					slideoutPrepare(Width, SLIDE_MENU);
					Intent intent = new Intent(getContext(),
							SlideMenuActivity.class);
					startActivityForResult(intent, SLIDE_MENU);
					// Turns off the default activity transition, so the only movement shown is the
					// slideout that slideoutPrepare set up.
					overridePendingTransition(0, 0);
				}
			});
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(R.string.chat);
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.WRAP_CONTENT);
			actionbar.setCustomView(view, lp);
			actionbar.setDisplayShowCustomEnabled(true);
			actionbar.setDisplayShowTitleEnabled(false);
			actionbar.setDisplayUseLogoEnabled(false);
			actionbar.setDisplayHomeAsUpEnabled(false);
			actionbar.setDisplayShowHomeEnabled(false);
		}
		// handle intent of sharing text from other application
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// Only plain text, or one or more image streams, are kept from a share intent; other types
		// arrive and are dropped.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
			} else if (type.startsWith("image/")) {
				imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			if (type.startsWith("image/")) {
				imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			}

		}

		progressBar = (ProgressBar) findViewById(R.id.progress);
		listView = (ListView) findViewById(R.id.usersList);
		adapter = new RecentChatListAdapter(getContext(),
				R.layout.user_chat_list_item, list);
		listView.setAdapter(adapter);
		// Opens ChatActivity for the tapped row, passing that Users object and any shared content.
		// If both a single image and a list of images were kept, the list is written last and
		// replaces EXTRA_STREAM.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getContext(), ChatActivity.class);
				intent.putExtra("friend", (Serializable) list.get(position));
				// set intent of text, if shared text exists.
				if (sharedText != null && !sharedText.isEmpty()) {
					intent.putExtra(Intent.EXTRA_TEXT, sharedText);
				}
				// set intent of imageUri, if imageUri exists.
				if (imageUri != null) {
					intent.putExtra(Intent.EXTRA_STREAM, imageUri);
				}
				if (imageUris != null) {
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
				}
				startActivity(intent);
			}
		});
		// Records the pressed row and returns false, so the long press goes on to open the context
		// menu registered on listView.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				index = position;
				return false;
			}
		});

		// Starts the first list load and, if it is not already running, the chat session service.
		initServices();
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the new-message notification, because the conversation list is now on screen.
		mNotificationManager.cancel(GcmIntentService.NOTIFICATION_NEWMSG_ID);
		registerForContextMenu(listView);
		
		// Ad view creation is wrapped in a try block, so a failure there does not stop the screen
		// from opening.
		try{
			adsView = new BuzzAppAdView(getContext());
			LinearLayout adsContainer = (LinearLayout) findViewById(R.id.bottom_ads_container);
			adsContainer.addView(adsView);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		isVisible = true;
		// Skips the reload once when coming back from the slide menu and clears the flag for later
		// resumes.
		if (!isSlideMenu) {
			getChatList();
		} else {
			isSlideMenu = false;
		}

		// Shows or hides the wait dialog to match the session service's login state. A pending
		// login reuses the existing dialog or creates a new one.
		switch (QBSessionService.LOGIN_STATE) {
		case QBSessionService.USER_LOGIN_DONE:
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			break;
		case QBSessionService.USER_LOGIN_PENDING:
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.setMessage(getString(R.string.please_wait));
				progressDialog.show();
			} else if (progressDialog == null) {
				progressDialog = ProgressDialog.show(getContext(), "",
						getString(R.string.please_wait));
			}
			// login to QB in background
			if (!isFromCreate) {
				// On resumes after the first one, restarts the session service if it has stopped
				// while the login is still pending.
				if (!QBSessionService.isRunning) {
					startService(new Intent(getContext(),
							QBSessionService.class));
				}
			}
			break;

		case QBSessionService.USER_LOGIN_FAILED:
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			break;
		}
		registerReceiver(msgUpdateReceiver, filterMsgUpdateReceiver);
		registerReceiver(qbLoginReceiver, filter);

		// Once a login broadcast has arrived, every resume drops the wait dialog no matter what
		// LOGIN_STATE says.
		if (isLoggedIn) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isFromCreate = false;
		isResume = false;
		adsView.pauseAds();
		isVisible = false;
		// The unregister calls are wrapped in a try block because Android throws
		// IllegalArgumentException for a receiver that is not registered.
		try {
			unregisterReceiver(msgUpdateReceiver);
			unregisterReceiver(qbLoginReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (progressDialog != null)
			progressDialog.dismiss();

		// Stops a list load that is still running. Cancelling sends the task through onCancelled
		// instead of onPostExecute, so no rows are added while the screen is paused.
		if (recentTask != null) {
			recentTask.cancel(true);
			recentTask = null;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Adds the menu only after a row has been long-pressed, because index is -1 until then.
		if (index > -1) {
			Users user = list.get(index);
			menu.setHeaderTitle(user.fullName);
			getMenuInflater().inflate(R.menu.chat_menu, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only the delete item is handled here; any other item id goes to the superclass.
		switch (item.getItemId()) {
		case R.id.menu_delete:
			promptDeleteChat();
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	private void promptDeleteChat() {
		// Captures the user when the prompt opens, so Yes deletes that conversation even if index
		// changes later.
		final Users users = list.get(index);
		AlertDialog alertDialog = new AlertDialog.Builder(getContext())
				.setMessage(
						"Delete chat with \"" + list.get(index).fullName + "\"?")
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteConversation(users);
							}
						}).setNegativeButton(R.string.cancel, null).create();
		alertDialog.show();
	}

	/**
	 * Asks the server to delete the conversation between the stored user_id, as sender, and the
	 * given user, as receiver. An empty result string means success.
	 */
	private void deleteConversation(final Users users) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(getContext(), "",
						getString(R.string.please_wait));
			}
			
			@Override
			protected String doInBackground(Void... params) {
				String address = "https://chat-server.example/classifieds/API/api_delete_chat_conversation.php?"
						+ "Sender_User_ID=" + prefs.getInt("user_id", 0)
						+ "&Receiver_User_ID=" + users._ID;
				String status;
				HttpCalls request = new HttpCalls();
				try {
					request.onGetExecute(address);
					status = parseJson(request.contents);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("", "json eroor");
					status = getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					status = getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					status = getString(R.string.io_error);
				}
				return status;
			}

			// A status of ok, in any letter case, gives an empty string. Otherwise it gives the
			// server's message, or "Invalid response" when there is none. A missing status key
			// throws JSONException, which becomes json_parsing_error.
			private String parseJson(String response) throws JSONException {
				JSONObject json = new JSONObject(response);
				String status = json.getString("status");
				String message = "";
				if (status.equalsIgnoreCase("ok")) {
					message = "";
				} else if (json.has("message")) {
					message = json.getString("message");
				} else {
					message = "Invalid response";
				}
				return message;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null) {
					if (result.isEmpty()) {
						// Remove user from list
						for (Users user : list) {
							// Matches by _ID rather than by reference, because getChatList may
							// have cleared and refilled list with new objects while the request
							// was running.
							if (user._ID == users._ID) {
								list.remove(user);
								// Stops at the first match, so the loop never goes on iterating
								// the list after removing from it.
								break;
							}
						}
						// update the list view
						adapter.notifyDataSetChanged();
						// show toast
						Toast.makeText(getContext(),
								R.string.delete_conversation_successfully,
								Toast.LENGTH_SHORT).show();

						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						progressDialog = null;
					} else {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						progressDialog = null;
						Toast.makeText(getContext(), result,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					progressDialog = null;
					Toast.makeText(getContext(), "Something happen wrong",
							Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	/**
	 * Starts the first load, then ends the app with an error if QBService reports "bad timestamp".
	 * Otherwise it starts the session service with a wait dialog when the service is not running.
	 */
	private void initServices() {
		getChatList();
		if (QBService.STATUS.equals("bad timestamp")) {
			Utility.showErrorExit(getContext(),
					getString(R.string.bad_time_message));
		} else {
			if (!QBSessionService.isRunning) {
				progressDialog = ProgressDialog.show(getContext(), "",
						getString(R.string.please_wait));
				startService(new Intent(getContext(), QBSessionService.class));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The slide menu returns the chosen item_index, and Utility.openScreen navigates to that
		// item.
		case SLIDE_MENU:
			isSlideMenu = false;
			if (resultCode == Activity.RESULT_OK) {
				int index = data.getExtras().getInt("item_index");
				Utility.openScreen(getContext(), index);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Converts the width from dp to pixels with the display metrics and passes this activity's
	 * root layout to SlideoutActivity.prepare. It runs before SlideMenuActivity is launched.
	 */
	protected void slideoutPrepare(int width, int direction) {
		int iWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, (float) width, getResources()
						.getDisplayMetrics());
		// prepare slideout. to do this we have to know the following:
		// 1. our current context (activity)
		// 2. the id of our activity root layout.
		SlideoutActivity.prepare(ChatListActivity.this, R.id.activity_chat_list,
				iWidth, direction);
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * <p>
	 * If result is empty, the registration has failed.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		// Because the stored version defaults to Integer.MIN_VALUE, an id saved without a version
		// never matches and counts as not registered.
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			// Returns false for any result other than SUCCESS. Only an error the user cannot fix
			// also closes the activity.
			return false;
		}
		return true;
	}

	/**
	 * Saves the id together with the current versionCode, so getRegistrationId can detect an app
	 * update. commit writes synchronously.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Empties the list and refreshes the adapter right away, so old rows disappear. It loads again
	 * only if the session service is running; otherwise the login broadcast triggers the load
	 * later.
	 */
	private void getChatList() {
		if (list.size() > 0) {
			list.clear();
			adapter.notifyDataSetChanged();
		}

		Log.e("get chat list", "list is clear");
		if (QBSessionService.isRunning) {
			Log.e("chat list", "qb is running");
			getHistoryFromServer();
		}
	}

	private void getHistoryFromServer() {
		// A call made while a load is running is dropped. The running task still fills the list
		// that was just cleared.
		if (recentTask == null) {
			recentTask = new RecentChatTask();
			recentTask.execute();
		}
	}

	/**
	 * Fetches the user's chat partners into its own users list. Rows are added to the adapter's
	 * list only in onPostExecute, on the UI thread.
	 */
	private class RecentChatTask extends AsyncTask<Void, Void, String> {
		private List<Users> users = new ArrayList<Users>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			String address = "https://chat-server.example/classifieds/API/api_list_chat_users.php?User_ID="
					+ prefs.getInt("user_id", 0);
			String status;
			HttpCalls request = new HttpCalls();
			try {
				request.onGetExecute(address);
				// If the task was cancelled during the request, it skips parsing and returns the
				// empty result.
				if (isCancelled()) {
					status = "";
				} else {
					status = parseJson(request.contents);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("", "json eroor");
				status = getString(R.string.json_parsing_error);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				status = getString(R.string.clientprotocol_error);
			} catch (IOException e) {
				e.printStackTrace();
				status = getString(R.string.io_error);
			}
			return status;
		}

		/**
		 * Does the same cleanup as onPostExecute but adds no rows, so the wait dialog, progress
		 * bar and recentTask are always reset after a cancel.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			adapter.notifyDataSetChanged();
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			recentTask = null;
			progressBar.setVisibility(View.GONE);
			// isResume makes resumeAds run once per visible period; onPause sets it back to false.
			if (!isResume) {
				isResume = true;
				adsView.resumeAds();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				// An empty result means the server said ok, so the users that were parsed are
				// shown.
				if (result.isEmpty()) {
					list.addAll(users);
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(getContext(), result, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(getContext(), "Something happen wrong",
						Toast.LENGTH_SHORT).show();
			}

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			recentTask = null;
			progressBar.setVisibility(View.GONE);
			if (!isResume) {
				isResume = true;
				adsView.resumeAds();
			}
		}

		/**
		 * Builds each entry with BuzzUtils.jsonToUser, then adds the last message text and its
		 * time from Utility.getUniversalTimestamp. It checks for cancellation before each entry,
		 * but after a cancel only onCancelled runs, so a partly filled list is never shown.
		 */
		protected String parseJson(String response) throws JSONException {
			Log.e("", "res:" + response);
			JSONObject json = new JSONObject(response);
			String status = json.getString("status");
			String message = "";
			if (status.equalsIgnoreCase("ok")) {
				JSONArray userJArr = json.getJSONArray("users");
				for (int i = 0; i < userJArr.length(); i++) {
					if (isCancelled()) {
						message = "";
						break;
					} else {
						json = userJArr.getJSONObject(i);
						Users user = BuzzUtils.jsonToUser(json);
						user.lastMsg = json.getString("LastMessage");
						user.msgTime = Utility.getUniversalTimestamp(json
								.getString("LastMessageDateTime"));
						users.add(user);
					}
				}
			} else if (json.has("message")) {
				message = json.getString("message");
			} else {
				message = "Invalid response";
			}
			return message;
		}
	}

	/**
	 * A new-message broadcast reloads the whole list, so the last-message text and time stay
	 * current.
	 */
	private BroadcastReceiver msgUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			getChatList();
		}
	};

	/**
	 * The login broadcast marks the session as ready and reloads, now that getChatList will find
	 * the service running.
	 */
	private BroadcastReceiver qbLoginReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			isLoggedIn = true;
			getChatList();
		}
	};
	private int count = 0;

	/**
	 * Returns the activity itself as the Context for code inside the anonymous listeners and
	 * tasks.
	 */
	private ChatListActivity getContext() {
		return this;
	}
}
