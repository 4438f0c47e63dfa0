/*
 * Shows the launch screen: it starts QBService when not running, offers register, sign-in and
 * Facebook buttons, and sends an already verified stored user on to ClassifiedActivity after 1.5
 * seconds. The Facebook path runs through onActivityResult, which feeds the active session and, on
 * RESULT_OK, calls onFacebookLogin to open a read session. statusCallback then fetches the profile
 * and friend list, and checkUserExist asks the server whether that Facebook id is known. The reply
 * leads to RegisterUserActivity with prefilled profile data, to LoginActivity with the server's
 * user record, or to an error dialog.
 */
package com.mivolia.classified;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.mivolia.classified.models.Users;
import com.mivolia.classified.util.HttpCalls;
import com.splunk.mint.Mint;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

	private ProgressDialog pDialog;
	private static final String TAG = SplashActivity.class.getSimpleName();
	private View signInView, registerView;
	private LoginButton loginFBButton;
	public Session session;
	private SharedPreferences pref;
	/**
	 * Filled by onFacebookLogin, which appends the same three permissions on every call.
	 */
	private List<String> permissions = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Mint.initAndStartSession(SplashActivity.this, "YOUR_MINT_API_KEY");
		setContentView(R.layout.activity_splash);

		// Only the static flag is checked, so the service is started when its flag is false.
		if (!QBService.isRunning) {
			startService(new Intent(getContext(), QBService.class));
		}

		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		registerView = findViewById(R.id.register);
		registerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getContext(),
						RegisterUserActivity.class));
			}
		});
		signInView = findViewById(R.id.sign_in);
		signInView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getContext(), LoginActivity.class));
			}
		});

		// Logs the Base64 SHA-1 digest of each signing certificate of this package; lookup
		// failures are logged and startup continues.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					SplashActivity.class.getPackage().getName(),
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.i("Digest: ",
						Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Test", e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			Log.e("Test", e.getMessage());
		}

		session = Session.getActiveSession();

		// An opened active session has its token cleared, and any active session not already
		// closed is closed, so a Facebook login starts from a new state.
		if (session != null && !session.getState().isClosed()) {
			if (session.isOpened() || session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
			session.close();
		}
		loginFBButton = (LoginButton) findViewById(R.id.authButton);
		loginFBButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});
		loginFBButton.setText("Login in with Facebook");

		// Auto-forwarding needs all three: a stored user_id, a non-empty username and isVerified
		// true; the buttons are hidden so nothing can be tapped during the delay.
		if (pref.contains("user_id") && !pref.getString("username", "").equals("")
				&& pref.getBoolean("isVerified", false)) {
			signInView.setVisibility(View.GONE);
			registerView.setVisibility(View.GONE);
			loginFBButton.setVisibility(View.GONE);

			Handler handler = new Handler();
			handler.postDelayed(finishRunnable, 1500);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		Session.getActiveSession().onActivityResult(getContext(), requestCode,
				resultCode, data);
		// Any result other than RESULT_OK is only passed to the session and starts no login.
		if (resultCode == RESULT_OK) {
			onFacebookLogin();
		}

	}

	protected void onFacebookLogin() {
		permissions.add("user_about_me");
		permissions.add("user_friends");
		permissions.add("email");
		session = Session.getActiveSession();
		// A session is built when none is active and is then made the active one, so the code
		// below always has a session.
		if (session == null) {
			session = new Session.Builder(getContext()).build();
		}
		if (session != null) {
			Session.setActiveSession(session);
		}
		// A session that is neither opened, closed nor opening is opened with the permission list;
		// any other state falls back to openActiveSession, which may show the login UI.
		if (!session.isOpened() && !session.isClosed()
				&& !(session.getState() == SessionState.OPENING)) {
			session.openForRead(new Session.OpenRequest(getContext())
					.setPermissions(permissions).setCallback(statusCallback));
		} else {
			Session.openActiveSession(getContext(), true, statusCallback);
		}
	}

	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@SuppressWarnings("deprecation")
		@Override
		public void call(final Session session, final SessionState state,
				final Exception exception) {
			// Only an opened session triggers the profile request; other state changes are
			// ignored.
			if (session.isOpened()) {
				Request.executeMeRequestAsync(session,
						new Request.GraphUserCallback() {

							@Override
							public void onCompleted(GraphUser user,
									Response response) {
								if (user != null) {
									String jsonstr = user.getInnerJSONObject()
											.toString();
									try {
										JSONObject json = new JSONObject(
												jsonstr);
										// The profile is parsed before the friend request, so a
										// parse failure skips the friend list and the server
										// check.
										final Users userDetails = parseJson(json);
										Request.executeMyFriendsRequestAsync(
												session,
												new Request.GraphUserListCallback() {

													@Override
													public void onCompleted(
															List<GraphUser> users,
															Response response) {
														// Friend ids are joined with commas and the trailing
														// comma is removed, so ids 11 and 22 give "11,22";
														// no friends gives an empty string, and an entry
														// without an id is skipped.
														StringBuilder sb = new StringBuilder();
														for (GraphUser user : users) {
															JSONObject userobj = user
																	.getInnerJSONObject();
															try {
																sb.append(
																		userobj.getString("id"))
																		.append(",");
															} catch (JSONException e) {
																e.printStackTrace();
															}
														}
														String fb_friends_id = sb.toString();
														if (fb_friends_id
																.endsWith(",")) {
															fb_friends_id = fb_friends_id
																	.substring(
																			0,
																			fb_friends_id
																					.length() - 1);
														}
														checkUserExist(
																userDetails,
																fb_friends_id);
													}
												});
									} catch (JSONException e) {

										e.printStackTrace();
									}
								}
							}

							// id, email and name are optional, but imagePath reads id without a
							// check, so a profile lacking id throws and stops the flow at the
							// outer catch.
							private Users parseJson(JSONObject json)
									throws JSONException {
								Users user = new Users();
								if (json.has("id")) {
									user._FBID = json.getString("id");
								}
								if (json.has("email")) {
									user.email = json.getString("email");
								}
								if (json.has("name")) {
									user.fullName = json.getString("name");
								}
								user.imagePath = "http://graph.facebook.com/"
										+ json.getString("id")
										+ "/picture?type=large";
								return user;
							}
						});
			}
		}
	};

	private SplashActivity getContext() {
		return SplashActivity.this;
	}

	private void checkUserExist(final Users user, final String fb_friends_id) {
		new AsyncTask<Void, Void, String>() {
			private String loginRes;

			protected void onPreExecute() {
				super.onPreExecute();
				// The dialog is shown on the UI thread before the request starts and is dismissed
				// in onPostExecute.
				pDialog = ProgressDialog.show(getContext(), "",
						getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params) {
				HttpCalls request = new HttpCalls();
				String url = "http://api.example/classifieds/API/api_check_facebook_users.php?Facebook_Id="
						+ user._FBID;
				String message = "";
				try {

					request.onGetExecute(url);
					// request.contents holds the body fetched by onGetExecute, so it is read only
					// after that call returns.
					message = parseJson(request.contents);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					message = getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					message = getString(R.string.io_error);
				} catch (JSONException e) {
					e.printStackTrace();
					message = getString(R.string.json_parsing_error);
				}
				return message;
			}

			private String parseJson(String jsonstr) throws JSONException {
				JSONObject json = new JSONObject(jsonstr);
				String message = "";
				// status "fail" with is_facebook_user "0" gives "new"; is_facebook_user "1" stores
				// the first users entry and gives "login"; anything else returns the server's
				// error or a fixed message. A missing key throws and becomes the JSON parsing
				// error text.
				if (json.getString("status").equalsIgnoreCase("fail")
						&& json.getString("is_facebook_user").equalsIgnoreCase(
								"0")) {
					message = "new";
				} else if (json.getString("is_facebook_user")
						.equalsIgnoreCase("1")) {
					loginRes = json.getJSONArray("users").getString(0);
					message = "login";
				} else {
					if (json.has("error")) {
						message = json.getString("error");
					} else {
						message = "Invalid response from server";
					}
				}
				return message;
			}

			// "new" is matched ignoring case and "login" exactly; every other string, including
			// the network error texts from doInBackground, is shown in an alert.
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null) {
					pDialog.dismiss();
				}
				pDialog = null;
				if (result != null) {
					if (result.equalsIgnoreCase("new")) {
						Intent intentRegister = new Intent(
								getContext(), RegisterUserActivity.class);
						intentRegister
								.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						intentRegister
								.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intentRegister.putExtra("fbid", user._FBID);
						intentRegister.putExtra("name", user.fullName);
						intentRegister.putExtra("email", user.email);
						intentRegister.putExtra("imagepath", user.imagePath);
						intentRegister.putExtra("fb_friends_id", fb_friends_id);
						startActivity(intentRegister);
					} else if (result.equals("login")) {
						Intent intentLogin = new Intent(getContext(),
								LoginActivity.class);
						intentLogin
								.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						intentLogin
								.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intentLogin.putExtra("fbid", user._FBID);
						intentLogin.putExtra("fb_friends_id", fb_friends_id);
						intentLogin.putExtra("json_response", loginRes);
						startActivity(intentLogin);
					} else {
						new AlertDialog.Builder(getContext()).setMessage(result)
								.setPositiveButton(android.R.string.ok, null).create().show();
					}
				}
			}
		}.execute();
	}

	/**
	 * Finishes first, then starts ClassifiedActivity in a cleared new task only if user_id and
	 * username are still stored; isVerified is not checked again here.
	 */
	Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
			Intent intent = new Intent();
			if (pref.contains("user_id")
					&& !pref.getString("username", "").equals("")) {
				intent.setClass(SplashActivity.this, ClassifiedActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	};
}
