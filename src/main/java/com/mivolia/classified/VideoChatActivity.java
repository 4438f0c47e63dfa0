/*
 * Runs the screen for one video call. onCreate reads the signed-in user from default shared
 * preferences and reads the peer Users and the caller flag from the intent extras. initViews then
 * wires the camera view and the shared qbVideoChatListener into QBVideoChatController. That
 * listener sends local camera frames and microphone samples out, draws the opponent's frames into
 * the GL surface and plays the opponent's audio, and it reacts to call-state changes. Pressing end
 * call runs endCall, which reports the finish to the server off the main thread and then closes
 * the screen. onDestroy restores audio routing and finishes the chat in the controller.
 */
package com.mivolia.classified;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat.core.QBVideoChatController;
import com.quickblox.module.videochat.model.listeners.OnCameraViewListener;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.CallType;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.views.CameraView;
import com.mivolia.classified.models.DataHolder;
import com.mivolia.classified.models.Users;
import com.mivolia.classified.util.HttpCalls;

import java.io.IOException;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.OpponentGlSurfaceView;

import org.apache.http.client.ClientProtocolException;
import org.jivesoftware.smack.XMPPException;

public class VideoChatActivity extends BaseActivity {
	private static final String TAG = VideoChatActivity.class.getSimpleName();

	private VideoChatConfig videoChatConfig;
	private OpponentGlSurfaceView opponentView;
	private CameraView cameraView;
	private ProgressBar opponentImageLoadingPb;

	private Users user;
	private String myID;
	private SharedPreferences pref;
	private QBUser qbuser;
	private boolean isMCaller;
	/**
	 * Set true in onCreate and cleared in onDestroy or when end call is pressed, so other code can
	 * tell that a call screen is alive.
	 */
	public static boolean isVCallRunning = false;

	OnQBVideoChatListener qbVideoChatListener = new OnQBVideoChatListener() {

		@Override
		public void onCameraDataReceive(byte[] videoData) {

			// Local frames go out only for VIDEO_AUDIO calls. For any other call type only
			// microphone audio is sent. This reads the activity's videoChatConfig field, which
			// initViews loads from the intent.
			if (videoChatConfig.getCallType() == CallType.VIDEO_AUDIO) {
				QBVideoChatController.getInstance().sendVideo(videoData);
			}
		}

		@Override
		public void onMicrophoneDataReceive(byte[] audioData) {
			QBVideoChatController.getInstance().sendAudio(audioData);
		}

		@Override
		public void onOpponentVideoDataReceive(byte[] videoData) {
			opponentView.loadOpponentImage(videoData);
		}

		@Override
		public void onOpponentAudioDataReceive(byte[] audioData) {
			QBVideoChatController.getInstance().playAudio(audioData);
		}

		@Override
		public void onProgress(boolean progress) {
			// Shows the spinner while the controller reports progress and hides it otherwise.
			opponentImageLoadingPb.setVisibility(progress ? View.VISIBLE
					: View.GONE);
		}

		@Override
		public void onVideoChatStateChange(CallState callState,
				VideoChatConfig videoChatConfig) {
			// A canceled call or an ended call shows a toast and closes the screen, and onDestroy
			// then does the cleanup. A started call only shows a toast. Every other state is
			// ignored.
			switch (callState) {
			case ON_CANCELED_CALL:
				Toast.makeText(
						VideoChatActivity.this.getBaseContext(),
						VideoChatActivity.this
								.getString(R.string.call_canceled_txt),
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case ON_CALL_START:
				Toast.makeText(
						VideoChatActivity.this.getBaseContext(),
						VideoChatActivity.this
								.getString(R.string.call_start_txt),
						Toast.LENGTH_SHORT).show();
				break;
			case ON_CALL_END:
				Toast.makeText(VideoChatActivity.this.getBaseContext(),
						"Call ended", Toast.LENGTH_SHORT).show();
				finish();
				break;
			default:
				break;
			}
		}
	};
	public static boolean isVideoChatRunning = false;
	private AudioManager am;
	private boolean isMic = true;
	private boolean isSpeaker = true;

	/**
	 * Registered in onResume and unregistered in onPause, so only a visible call screen closes
	 * when the "action_didnot_answer_finish" broadcast arrives.
	 */
	private BroadcastReceiver vCallReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isVCallRunning = true;
		setContentView(R.layout.activity_video_chat);
		// Keeps the display awake for as long as this window is shown during the call.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		qbuser = new QBUser();
		qbuser.setId(pref.getInt("", 0));
		qbuser.setEmail(pref.getString("email", ""));
		qbuser.setPassword(pref.getString("password", ""));
		qbuser.setLogin(pref.getString("username", ""));
		// Stored as a string for the URL query. A missing preference gives 0, which becomes "0" as
		// Sender_User_ID.
		myID = pref.getInt("user_id", 0) + "";
		// The extras must exist and hold a "friend" Users object. Otherwise this throws before
		// initViews runs.
		user = (Users) getIntent().getExtras().getSerializable("friend");
		isMCaller = getIntent().getExtras().getBoolean("isMCaller");

		// Any failure while wiring views is only printed, and the activity keeps running with
		// whatever was set up.
		try {
			initViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ================================================================
	// initialize activity
	// ================================================================
	private void initViews() {
		Debugger.logConnection("initViews");
		opponentView = (OpponentGlSurfaceView) findViewById(R.id.opponentView);
		cameraView = (CameraView) findViewById(R.id.camera_preview);
		cameraView.setCameraFrameProcess(true);
		cameraView.setZOrderMediaOverlay(true);
		cameraView.setZOrderOnTop(true);
		cameraView.setQBVideoChatListener(qbVideoChatListener);
		// Limits camera capture to 5 frames per second, which also limits how often
		// onCameraDataReceive sends video.
		cameraView.setFPS(5);

		cameraView.setOnCameraViewListener(new OnCameraViewListener() {

			@Override
			public void onCameraSupportedPreviewSizes(
					List<Camera.Size> supportedPreviewSizes) {
				// Compares only the first and last supported sizes and takes the narrower one,
				// whatever order the list is in. For example, a list running 1920 to 176 wide
				// gives 176, and a list running 176 to 1920 also gives 176. Sizes in the middle
				// are never considered.
				Camera.Size minSize = supportedPreviewSizes.get(0);
				Camera.Size maxSize = supportedPreviewSizes
						.get(supportedPreviewSizes.size() - 1);
				cameraView.setFrameSize(minSize.width > maxSize.width ? maxSize
						: minSize);
			}
		});
		opponentImageLoadingPb = (ProgressBar) findViewById(R.id.opponentImageLoading);
		// May be null when the intent carries no config, and onDestroy checks for that.
		videoChatConfig = (VideoChatConfig) getIntent().getParcelableExtra(
				VideoChatConfig.class.getCanonicalName());

		try {
			// Registers the listener for the current user held in DataHolder. An XMPPException is
			// only printed, so the call would then receive no controller callbacks.
			QBVideoChatController.getInstance().setQBVideoChatListener(
					DataHolder.getInstance().getCurrentQbUser(),
					qbVideoChatListener);
		} catch (XMPPException e) {

			e.printStackTrace();
		}

		findViewById(R.id.end_call).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						try {
							// The flag is cleared before endCall, so it is false even if starting
							// the request throws.
							isVCallRunning = false;
							endCall();
						} catch (Exception e) {

							e.printStackTrace();
						}
					}
				});

		am = (AudioManager) getSystemService(AUDIO_SERVICE);

		findViewById(R.id.speaker).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isSpeaker starts true, so the first tap turns the speakerphone off.
				isSpeaker = !isSpeaker;
				am.setSpeakerphoneOn(isSpeaker);

			}
		});

		findViewById(R.id.mic).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isMic = !isMic;
				// isMic true means the microphone is live, so mute is set to its negation.
				am.setMicrophoneMute(!isMic);
				
			}
		});
		findViewById(R.id.chat).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens text chat with the same friend on top of this call screen, which stays
				// open underneath.
				Intent i = new Intent(getContext(), ChatActivity.class);
				i.putExtra("friend", user);
				startActivity(i);

			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		isVideoChatRunning = false;
		// Reopens the camera that onPause closed. This needs cameraView to have been set in
		// initViews.
		cameraView.reuseCameraView();

		registerReceiver(vCallReceiver, new IntentFilter(
				"action_didnot_answer_finish"));
	}

	@Override
	protected void onPause() {
		// Camera release comes first, before the base onPause runs.
		isVideoChatRunning = true;
		this.cameraView.closeCamera();
		super.onPause();

		try {
			// Unregistering a receiver that is not registered throws, and the catch keeps pause
			// from failing.
			unregisterReceiver(vCallReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The empty body swallows the back key. The call can only be left through end call, a cancel
	 * or end state, or the broadcast.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		// Undoes the speaker and mic toggles and returns audio to normal mode, so the rest of the
		// device is not left in call routing.
		if (am != null) {
			am.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
			am.setMode(AudioManager.MODE_NORMAL);
			am.setMicrophoneMute(false);
			am.setSpeakerphoneOn(false);
		}

		if (videoChatConfig != null)
			QBVideoChatController.getInstance()
					.finishVideoChat(videoChatConfig);
		super.onDestroy();
		isVCallRunning = false;

	}

	private void endCall() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(Void... voids) {
				// Builds a GET request with both user ids. IsIncomingCall is 0 when this side
				// placed the call and 1 when it received it.
				StringBuilder urlBuilder = new StringBuilder(
						"http://api.example/classifieds/API/"
								+ "api_finish_video_calling_request.php");
				urlBuilder.append("?Sender_User_ID=").append(myID)
						.append("&Receiver_User_ID=").append(user._ID);
				if (isMCaller)
					urlBuilder.append("&IsIncomingCall=0");
				else
					urlBuilder.append("&IsIncomingCall=1");

				String url = urlBuilder.toString();

				String resp = "";

				HttpCalls request = new HttpCalls();
				try {
					request.onGetExecute(url);
					// parseJson only logs the body and returns null, so a successful request
					// yields null. A failed request yields the matching error string instead.
					resp = parseJson(request.contents);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					resp = getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					resp = getString(R.string.io_error);
				}

				return resp;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				Log.i(TAG, "result " + result);
				// Closes the screen whatever the result was, and onDestroy then finishes the chat.
				finish();

			}

			private String parseJson(String resp) {

				Log.i(TAG, "resp " + resp);
				return null;
			}

		}.execute();
	}

	/**
	 * Returns the activity itself, so the anonymous listeners and tasks can pass it where a
	 * Context is needed.
	 */
	private VideoChatActivity getContext() {

		return this;
	}

}
