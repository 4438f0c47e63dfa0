/*
 * Runs the caller's side of an outgoing video call to one friend. It reads the stored login and
 * user id, registers a call-state listener with the video chat controller, and shows the friend's
 * name and picture. Each tap on the call button either starts a call (the controller's callFriend
 * plus a server notification) or, while a call is pending, sends a cancel request and stops the
 * call. Listener callbacks and one broadcast reset the button and the isCalled flag. On acceptance
 * the chat screen opens for a result, and when it returns this screen ends the chat and closes
 * itself.
 */
package com.mivolia.classified;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat.core.QBVideoChatController;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.CallType;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;
import com.mivolia.classified.models.Users;
import com.mivolia.classified.util.BuzzAppImageLoader;
import com.mivolia.classified.util.HttpCalls;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class VideoCallingActivity extends BaseActivity {

	private TextView videoCallBtn;
	private String myID;
	private QBUser qbUser,friend_qbUser;
	private static final String TAG = VideoCallingActivity.class.getSimpleName();
	/**
	 * Request code passed by startVideoChatActivity; onActivityResult reacts only to this value.
	 */
	private static final int VIDEO_CHAT_REQUEST = 1221;
	private VideoChatConfig videoChatConfig;
	private ProgressDialog pDialog;
	/**
	 * isCalled becomes true in callingUser's onPreExecute and false on any reset path. It decides
	 * whether the next tap calls or cancels.
	 */
	private boolean isCalled,isCanceledVideoCall;
	private SharedPreferences pref;
	private Users friendUser;
	private ImageView profilePicView;
	
	/**
	 * While the activity is resumed, an "action_didnot_answer_finish" broadcast stops any outgoing
	 * call and returns the button to its idle text and background.
	 */
	private BroadcastReceiver vCallResReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			QBVideoChatController.getInstance().stopCalling();
			videoCallBtn.setText(R.string.call_user);
			videoCallBtn.setBackgroundResource(R.drawable.video_call_btn_bg);
			isCanceledVideoCall = true;
			isCalled = false;
		}
	};
	
	private String login = "";
	private String password = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_layout);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		login = pref.getString("username", "");
		password = pref.getString("password", "");
		// The stored int id is turned into decimal text for the request URLs; with no stored id it
		// is "0".
		myID = String.valueOf(pref.getInt("user_id", 0));
		
		// Any exception here is only printed, so the screen still opens but may receive no
		// call-state callbacks.
		try {
			qbUser = new QBUser(login,password);
			QBVideoChatController.getInstance().setQBVideoChatListener(qbUser, qbVideoChatListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		initViews();
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On return from the chat screen, whatever the resultCode, the state is reset, the chat is
		// ended with the last config and this screen closes.
		switch (requestCode) {
		case VIDEO_CHAT_REQUEST:
			videoCallBtn.setText(R.string.call_user);
			videoCallBtn.setBackgroundResource(R.drawable.video_call_btn_bg);
			isCalled = false;isCanceledVideoCall = false;
			QBVideoChatController.getInstance().finishVideoChat(videoChatConfig);
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause keeps the two calls paired, so the
		// receiver is active only while the screen is in the foreground.
		registerReceiver(vCallResReceiver, new IntentFilter("action_didnot_answer_finish"));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(vCallResReceiver);
	}
	
	private void initViews() {
		
		// The launching intent must carry a Users object under "friend"; without extras this line
		// throws.
		friendUser = (Users) getIntent().getExtras().getSerializable("friend");
		
		// _QBID must be integer text, or Integer.valueOf throws NumberFormatException.
		friend_qbUser = new QBUser(Integer.valueOf(friendUser._QBID));
		friend_qbUser.setLogin(friendUser.username);
		
		isCanceledVideoCall = true;
		
		TextView oppNameView = (TextView) findViewById(R.id.opponent_name);
		oppNameView.setText(friendUser.fullName);
		
		videoCallBtn = (TextView) findViewById(R.id.video_call);		
		videoCallBtn.setVisibility(View.VISIBLE);
		videoCallBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button stays disabled until the matching AsyncTask's onPostExecute
				// re-enables it, so a second tap cannot start a new request while one is in
				// flight.
				v.setEnabled(false);
				isCanceledVideoCall = true;
				if(isCalled){
					cancelCallingUser();
				} else {
					videoCallBtn.setText(R.string.calling_dialog_txt);
					videoCallBtn.setBackgroundResource(R.drawable.video_decline_btn);
					if(pDialog != null && !pDialog.isShowing())
						pDialog.show();
					callUser();
				}
			}
		});
		
		BuzzAppImageLoader iLoader = new BuzzAppImageLoader(this);
		
		profilePicView = (ImageView) findViewById(R.id.profile_pic);
		// An empty imagePath hides the image view and shows the default picture instead.
		if(!friendUser.imagePath.isEmpty()){
			iLoader.DisplayImage(friendUser.imagePath, profilePicView);
		} else {
			profilePicView.setVisibility(View.GONE);
			findViewById(R.id.default_profile_pic).setVisibility(View.VISIBLE);
		}
	}
	
	private OnQBVideoChatListener qbVideoChatListener = new OnQBVideoChatListener() {

		@Override
		public void onVideoChatStateChange(CallState state, VideoChatConfig receivedVideoChatConfig) {
			// Each callback replaces the stored config, so a later finishVideoChat uses the latest
			// one.
			videoChatConfig = receivedVideoChatConfig;
			isCanceledVideoCall = false;
			profilePicView.setVisibility(View.VISIBLE);
			switch (state) {
			// Accepting confirms the call with the controller and then opens the chat screen,
			// whose return is handled in onActivityResult.
			case ON_ACCEPT_BY_USER:
				QBVideoChatController.getInstance().onAcceptFriendCall(videoChatConfig, null);
				startVideoChatActivity();
				isCalled = false;isCanceledVideoCall = false;
				break;
			case ON_REJECTED_BY_USER:
				isCanceledVideoCall = true;isCalled = false;
				Toast.makeText(getContext(), "Call rejected", Toast.LENGTH_LONG).show();
				videoCallBtn.setText(R.string.call_user);videoCallBtn.setBackgroundResource(R.drawable.video_call_btn_bg);
				break;
			case ON_CANCELED_CALL:
				isCalled = false;isCanceledVideoCall = true;
				Toast.makeText(getContext(), "Call canceled", Toast.LENGTH_LONG).show();
				videoCallBtn.setText(R.string.call_user);videoCallBtn.setBackgroundResource(R.drawable.video_call_btn_bg);
				break;
			// The timeout request runs in the background, and its onPostExecute resets the button.
			case ON_DID_NOT_ANSWERED:
				isCanceledVideoCall = true;isCalled = false;
				didnotAnswered();
				Toast.makeText(getContext(), "Did not answered", Toast.LENGTH_LONG).show();
				break;
			case ON_CALL_END:
				isCanceledVideoCall = true;isCalled = false;
				videoCallBtn.setText(R.string.call_user);videoCallBtn.setBackgroundResource(R.drawable.video_call_btn_bg);
				break;
			default:
				break;
			}
		}
	};
	
	protected void callUser() {
		// The config returned here is kept for cancel and finish. callingUser then notifies the
		// server of the call.
		videoChatConfig = QBVideoChatController.getInstance().callFriend(friend_qbUser, CallType.VIDEO_AUDIO,null);
		callingUser();		
	}	

	private void startVideoChatActivity() {
		Intent intent = new Intent(getBaseContext(), VideoChatActivity.class);
		intent.putExtra(VideoChatConfig.class.getCanonicalName(), videoChatConfig);
		intent.putExtra("friend", friendUser);
		// isMCaller true tells the chat screen this side placed the call.
		intent.putExtra("isMCaller", true);
		startActivityForResult(intent, VIDEO_CHAT_REQUEST);
	}
	
	private VideoCallingActivity getContext() {
		return this;
	}
	
	/*AsyncTask that notifies the server of an outgoing video call*/
	private void callingUser() {
		
		new AsyncTask<Void, Void, String>() {
			
			@Override
			protected void onPreExecute() {
				// onPreExecute runs on the UI thread before the request, so isCalled turns true at
				// once and the next tap takes the cancel path.
				isCalled = true;
			};
			
			@Override
			protected String doInBackground(Void... params) {
				// Sender and receiver ids are sent as query parameters, and the reply is only
				// logged.
				String url = "http://server.example/classifieds/API/api_send_video_calling_request.php?Sender_User_ID="+myID+"&Receiver_User_ID="+friendUser._ID;
				String res = "";
				HttpCalls request = new HttpCalls();
				try {
					request.onGetExecute(url);				
					res = parseJson(request.contents);
					
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					// On a network failure, res is set to a localized error message. In every case
					// onPostExecute then re-enables the button.
					res = getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					res = getString(R.string.io_error);
				}
				return res;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				videoCallBtn.setEnabled(true);
			}
			
			
			// Logs the raw server reply under TAG.
			private String parseJson(String resp) {
				Log.i(TAG, "resp "+resp);
				return null;
			}
			
		}.execute();
	}
	
	private void cancelCallingUser() {
		
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Same request shape as the calling notice, but to the cancel endpoint.
				String url = "http://server.example/classifieds/API/api_cancel_video_calling_request.php?Sender_User_ID="+myID+"&Receiver_User_ID="+friendUser._ID;
				String res = "";
				HttpCalls request = new HttpCalls();
				try {
					request.onGetExecute(url);				
					res = parseJson(request.contents);
					
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					res = getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					res = getString(R.string.io_error);
				}
				return res;
			}
			
			@Override
			protected void onPostExecute(String result) {
				// All cleanup waits until the cancel request finishes, then runs on the UI thread
				// whatever the result: the call is stopped, the flags are reset and the chat
				// config is ended.
				super.onPostExecute(result);
				videoCallBtn.setEnabled(true);
				QBVideoChatController.getInstance().stopCalling();
				videoCallBtn.setText(R.string.call_user);
				videoCallBtn.setBackgroundResource(R.drawable.video_call_btn_bg);
				isCanceledVideoCall = true;
				isCalled = false;
				QBVideoChatController.getInstance().finishVideoChat(videoChatConfig);
			}
						
			private String parseJson(String resp) {
				Log.i(TAG, "resp "+resp);
				return null;
			}
			
		}.execute();
	}
	
	/**
	 * Notifies the server that the call timed out. The listener has already cleared the flags, so
	 * only the button's look is reset here.
	 */
	protected void didnotAnswered() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Same sender and receiver query parameters, sent to the timeout endpoint.
				String url = "http://server.example/classifieds/API/api_timeout_video_calling_request.php?Sender_User_ID="+myID+"&Receiver_User_ID="+friendUser._ID;
				String res = "";
				HttpCalls request = new HttpCalls();
				try {
					request.onGetExecute(url);				
					res = parseJson(request.contents);
					
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					res = getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					res = getString(R.string.io_error);
				}
				return res;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The button is not re-enabled here; only its text and background change.
				videoCallBtn.setText(R.string.call_user);
				videoCallBtn.setBackgroundResource(R.drawable.video_call_btn_bg);
			}
						
			private String parseJson(String resp) {
				Log.i(TAG, "resp "+resp);
				return null;
			}
			
		}.execute();
	}

}
