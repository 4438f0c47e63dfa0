/*
 * Shows an incoming video call screen that wakes and unlocks the device, then rings and optionally
 * vibrates until the call is answered, declined or dismissed by a broadcast. The login, password
 * and numeric user id come from default shared preferences, and the caller arrives as a serialized
 * Users extra named "friend". The video chat listener stores the latest VideoChatConfig, and both
 * buttons pass that config to the video chat controller. Accepting also reports to the server in
 * the background and opens VideoChatActivity for a result, after which this screen finishes. A
 * broadcast with action "action_didnot_answer_finish", received only between onResume and onPause,
 * silences the alert and closes the screen.
 */
package com.mivolia.classified;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat.core.QBVideoChatController;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;
import com.mivolia.classified.models.DataHolder;
import com.mivolia.classified.models.Users;
import com.mivolia.classified.util.BuzzAppImageLoader;
import com.mivolia.classified.util.HttpCalls;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class VideoCalledActivity extends BaseActivity {

	private static final String TAG = VideoCalledActivity.class.getSimpleName();

	private QBUser qbUser;
	private QBUser friend_qbUser;
	private VideoChatConfig videoChatConfig;
	private TextView acceptCallBtn;
	private TextView endCallBtn;
	private Vibrator vibrator;
	private Ringtone ringtone;
	private ImageView profilePicView;
	private Users friendUser;
	private String myID;

	private static final int RECEIVED_CALL_REQUEST = 1122;

	private PowerManager.WakeLock screenLock;
	private SharedPreferences pref;
	/**
	 * Each state change replaces videoChatConfig, so accept and decline act on the newest config.
	 * It stays null until the first callback arrives, and each callback also shows the profile
	 * picture again.
	 */
	private OnQBVideoChatListener qbVideoChatListener = new OnQBVideoChatListener() {

		@Override
		public void onVideoChatStateChange(CallState callState, VideoChatConfig receivedVideoChatConfig) {

			videoChatConfig = receivedVideoChatConfig;
			profilePicView.setVisibility(View.VISIBLE);
		}

	};
	private String login = "";
	private String password = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		// These flags let the call screen appear over the lock screen and turn the display on, and
		// they are added before the layout is set.
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		setContentView(R.layout.call_layout);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		pref = PreferenceManager.getDefaultSharedPreferences(getContext());

		login = pref.getString("username", "");
		password = pref.getString("password", "");
		// The id is kept as a string for building query strings. With no saved id it becomes "0".
		myID = pref.getInt("user_id", 0) + "";

		qbUser = new QBUser(login, password);

		// Vibration is on by default when the preference has never been set.
		boolean isVibrate = pref.getBoolean("video_vibrate", true);
		if (isVibrate) {
			long[] pattern = { 0, 200, 100, 300, 400 };
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// The pattern is off/on times in milliseconds: wait 0, buzz 200, pause 100, buzz 300,
			// pause 400. Repeat index 0 loops it from the start until cancel() is called.
			vibrator.vibrate(pattern, 0);
		}

		// The value "DEFAULT_RINGTONE_URI" is both the default and a marker for the system
		// ringtone. Any other stored value is parsed as a ringtone Uri.
		String vring = pref.getString("video_call_ring", "DEFAULT_RINGTONE_URI");
		Uri.parse(vring);
		Uri vRingUri;

		if (vring.equalsIgnoreCase("DEFAULT_RINGTONE_URI")) {
			vRingUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		} else {
			vRingUri = Uri.parse(vring);
		}

		// getRingtone can return null, which is why play and every later stop first check for
		// null.
		ringtone = RingtoneManager.getRingtone(getContext(), vRingUri);

		if (ringtone != null) {
			ringtone.play();
		}

		// Runs last because its buttons stop the ringtone and vibrator set up above.
		initViews();
	}

	// //////////////////////////////////// UI
	// ////////////////////////////////////////

	@Override
	public void onBackPressed() {
	}

	private void initViews() {

		// Throws if the intent has no extras. The Users object also supplies _QBID, username,
		// fullName, imagePath and _ID, which are used below and in the server requests.
		friendUser = (Users) getIntent().getExtras().getSerializable("friend");

		// set qb user
		friend_qbUser = new QBUser(Integer.valueOf(friendUser._QBID));
		friend_qbUser.setLogin(friendUser.username);

		TextView oppNameView = (TextView) findViewById(R.id.opponent_name);
		oppNameView.setText(friendUser.fullName);
		
		acceptCallBtn = (TextView) findViewById(R.id.video_answer);
		acceptCallBtn.setVisibility(View.VISIBLE);
		endCallBtn = (TextView) findViewById(R.id.video_decline);
		endCallBtn.setVisibility(View.VISIBLE);

		// Accepting first silences the alerts, then accepts through the controller with the
		// current config, notifies the server and opens the chat screen. If acceptCallByFriend
		// throws, the last two steps are skipped and a dialog is shown instead.
		acceptCallBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ringtone != null) {
					ringtone.stop();
				}
				if (vibrator != null) {
					vibrator.cancel();
				}
				try {
					QBVideoChatController.getInstance().acceptCallByFriend(videoChatConfig, null);
					acceptCall();
					startVideoChatActivity();
				} catch (NullPointerException ex) {
					showMessage("Unable to initialize main objects");
					ex.printStackTrace();
				} catch (Exception e) {
					showMessage("Unable to initialize main objects");
					e.printStackTrace();
				}
			}
		});

		// A rejection failure is only reported in a dialog. The alerts are still silenced, the
		// chat is finished if a config exists, the server is notified and the screen closes.
		endCallBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					QBVideoChatController.getInstance().rejectCall(videoChatConfig);
				} catch (NullPointerException ex) {
					showMessage("Unable initialize objects");
					ex.printStackTrace();
				} catch (Exception e) {
					showMessage("Unable initialize objects");
					e.printStackTrace();
				}
				if (ringtone != null) {
					ringtone.stop();
				}
				if (vibrator != null) {
					vibrator.cancel();
				}
				if (videoChatConfig != null) {
					QBVideoChatController.getInstance().finishVideoChat(videoChatConfig);
				}
				declineCall();
				finish();
			}
		});
		BuzzAppImageLoader iLoader = new BuzzAppImageLoader(VideoCalledActivity.this);

		profilePicView = (ImageView) findViewById(R.id.profile_pic);

		// An empty path leaves the layout's own image in place.
		if (!friendUser.imagePath.isEmpty()) {
			iLoader.DisplayImage(friendUser.imagePath, profilePicView);
		}
	}

	protected void showMessage(String error) {
		new AlertDialog.Builder(getContext()).setMessage(error).setPositiveButton(R.string.ok, null).create().show();
	}

	@Override
	public void onDestroy() {
		if (ringtone != null && ringtone.isPlaying()) {
			ringtone.stop();
		}
		if (vibrator != null) {
			vibrator.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// A new wake lock is created on each resume and released in onPause, so the screen is
			// held bright only while this activity is in front.
			screenLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "Video_Called");
			screenLock.acquire();
			// The listener is registered for the current user held by DataHolder, not the qbUser
			// built in onCreate. Failures are only logged, so the screen still shows.
			QBVideoChatController.getInstance().setQBVideoChatListener(DataHolder.getInstance().getCurrentQbUser(), qbVideoChatListener);
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Registered after the try so the receiver exists even if the wake lock or listener setup
		// fails. onPause unregisters it, keeping each registration paired with one unregistration.
		registerReceiver(vCallReceiver, new IntentFilter("action_didnot_answer_finish"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(vCallReceiver);
		try {
			if (screenLock != null)
				screenLock.release();
			// Clearing the reference means a later onPause without an intervening onResume does
			// not release the same lock again.
			screenLock = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only silences and finishes this screen. It does not call the controller or the server.
	 */
	private BroadcastReceiver vCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (ringtone != null) {
				ringtone.stop();
			}
			if (vibrator != null) {
				vibrator.cancel();
			}

			finish();
		}
	};

	private void startVideoChatActivity() {

		if (ringtone != null) {
			ringtone.stop();
		}
		if (vibrator != null) {
			vibrator.cancel();
		}
		Intent intent = new Intent(getBaseContext(), VideoChatActivity.class);
		// The config is stored under the class's canonical name. isMCaller false marks this side
		// as the one receiving the call.
		intent.putExtra(VideoChatConfig.class.getCanonicalName(), videoChatConfig);
		intent.putExtra("friend", friendUser);
		intent.putExtra("isMCaller", false);
		startActivityForResult(intent, RECEIVED_CALL_REQUEST);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Whatever result the chat screen returns, the chat is finished and this screen closes, so
		// the user never comes back to the ringing screen.
		case RECEIVED_CALL_REQUEST:
			if (videoChatConfig != null) {
				QBVideoChatController.getInstance().finishVideoChat(videoChatConfig);
			}
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Returns the activity itself, which serves as the Context for preferences, the ringtone and
	 * dialogs.
	 */
	private VideoCalledActivity getContext() {
		return VideoCalledActivity.this;
	}

	private void acceptCall() {

		// The request runs off the main thread. Protocol and I/O errors become string resources in
		// the result, which onPostExecute never shows.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(Void... unused) {
				String st = "";

				String url = "";

				url = "http://api.example/classifieds/API/api_accept_video_calling_request.php";
				// The user's own id goes in as Sender_User_ID and the caller's _ID as
				// Receiver_User_ID. For example, myID "12" and _ID "34" give
				// "?Sender_User_ID=12&Receiver_User_ID=34".
				url = url + "?Sender_User_ID=" + myID + "&Receiver_User_ID=" + friendUser._ID;


				HttpCalls request = new HttpCalls();
				String contents = null;
				try {

					request.onGetExecute(url);

					contents = request.contents;
					st = parseJson(contents);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					st = getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					st = getString(R.string.io_error);
				}

				return st;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Hides the profile picture if no config has arrived by the time the request ends.
				// The listener makes it visible again on the next state change.
				if (videoChatConfig == null) {
					profilePicView.setVisibility(View.GONE);
				}

			}

			// Logs the raw response and returns null, so a request without exceptions yields a
			// null result.
			private String parseJson(String resp) {
				String response = null;
				Log.i(TAG, "resp " + resp);

				return response;
			}
		}.execute();

	}

	private void declineCall() {

		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(Void... unused) {
				String st = "";

				String url = "";

				url = "http://api.example/classifieds/API/api_reject_video_calling_request.php";
				// Sends the same parameters as acceptCall but to the reject endpoint. The task
				// starts just before finish(), so it may complete after the screen has closed.
				url = url + "?Sender_User_ID=" + myID + "&Receiver_User_ID=" + friendUser._ID;


				HttpCalls request = new HttpCalls();
				String contents = null;
				try {

					request.onGetExecute(url);

					contents = request.contents;
					st = parseJson(contents);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					st = getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					st = getString(R.string.io_error);
				}

				return st;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Only logs the outcome, which is null after a request without exceptions or an
				// error message otherwise.
				Log.i(TAG, "result " + result);
				if (videoChatConfig == null) {
				}

			}

			private String parseJson(String resp) {
				String response = null;
				Log.i(TAG, "resp " + resp);

				return response;
			}
		}.execute();

	}

}
