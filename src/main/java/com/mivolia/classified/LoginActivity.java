/*
 * Three paths lead to onLoggedIn: the password form through onLogin, a Facebook answer in the
 * launching or a later intent, and the confirmation dialog once the server accepts a code. Each
 * network call runs in its own AsyncTask, which returns "" on success or a message to show, so
 * onPostExecute branches on isEmpty. An unverified account is stored and then asked for its code.
 * onLoggedIn stores the account, starts the chat services, registers for push in the background
 * and replaces the task with the home screen. progressDialog, confirmDialog and tempView are
 * shared between the dialogs and the tasks that update them.
 */
package com.mivolia.classified;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mivolia.classified.models.Users;
import com.mivolia.classified.util.BuzzUtils;
import com.mivolia.classified.util.HttpCalls;
import com.mivolia.classified.util.Utility;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with username and password, or with the Facebook answer that SplashActivity hands on
 * ("json_response", "fbid", "fb_friends_id"). An account that is not verified yet is asked for its
 * confirmation code first.
 */
public class LoginActivity extends BaseActivity {
	/**
	 * Default preferences. They hold the stored login, the last resent confirmation code and the
	 * push registration id.
	 */
	private SharedPreferences pref;
	private EditText usernameEdit, passwordEdit;
	/**
	 * One field serves every task: each onPreExecute replaces it and the matching onPostExecute
	 * dismisses it.
	 */
	private ProgressDialog progressDialog;
	private AlertDialog confirmDialog;
	/**
	 * Set in showConfirmDialog. The resend branch of onConfirmCode writes to it, so that dialog
	 * must have been shown first.
	 */
	private TextView tempView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		usernameEdit = (EditText) findViewById(R.id.username);
		passwordEdit = (EditText) findViewById(R.id.passwordEdit);

		findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = usernameEdit.getText().toString().trim();
				// The username is trimmed but the password is not, so spaces in a password are
				// kept.
				String password = passwordEdit.getText().toString();
				// Only one error is shown at a time, and the username is checked first.
				if (username.isEmpty()) {
					usernameEdit.setError("Please enter username");
				} else if (password.isEmpty()) {
					passwordEdit.setError("Please enter password");
				} else {
					onLogin(username, password);
				}
			}
		});
		findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				promptForgotPassword();
			}
		});
		findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RegisterUserActivity.class));
			}
		});
		// onCreate handles the intent that started the activity; onNewIntent handles an intent
		// delivered to this running instance later.
		onFacebookLogin(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the new intent instead of the launching
		// one.
		setIntent(intent);
		onFacebookLogin(intent);
	}

	/** A known Facebook user signs in with the account that the server found for them. */
	private void onFacebookLogin(Intent intent) {
		String json = intent.getStringExtra("json_response");
		if (json == null) {
			// No "json_response" extra means an ordinary form login, so there is nothing to do
			// here.
			return;
		}
		try {
			Users user = BuzzUtils.jsonToUser(new JSONObject(json));
			user.isFacebookUser = true;
			user._FBID = intent.getStringExtra("fbid");
			user.fb_friends_id = intent.getStringExtra("fb_friends_id");
			// Marked as verified, so this path never shows the confirmation dialog.
			user.isVerified = true;
			onLoggedIn(user);
		} catch (JSONException e) {
			showMessage(getString(R.string.json_parsing_error));
		}
	}

	private void onLogin(final String username, final String password) {
		new AsyncTask<Void, Void, String>() {
			// Assigned in doInBackground before the only "" return, so onPostExecute reads it only
			// after a successful answer.
			private Users user;

			@Override
			protected void onPreExecute() {
				progressDialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params) {
				HttpCalls request = new HttpCalls();
				try {
					request.onLogin(username, password);
					JSONObject json = new JSONObject(request.contents);
					// The status is compared ignoring case. A missing "status" key throws and
					// shows the parsing error.
					if (!json.getString("status").equalsIgnoreCase("ok")) {
						return json.has("message") ? json.getString("message") : "Invalid response";
					}
					// Only the first entry of "users" is used.
					JSONObject u = json.getJSONArray("users").getJSONObject(0);
					user = BuzzUtils.jsonToUser(u);
					// When the server sends no password, the typed one is kept on the user.
					if (user.password.isEmpty()) {
						user.password = password;
					}
					// Only the exact string "0" marks an account unverified. "1", any other value
					// or a missing field counts as verified.
					user.isVerified = !u.optString("Is_Verified", "1").equals("0");
					return "";
				} catch (ClientProtocolException e) {
					return getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					return getString(R.string.io_error);
				} catch (JSONException e) {
					return getString(R.string.json_parsing_error);
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// Dismissed before branching, so the dialog closes on failure as well.
				progressDialog.dismiss();
				if (!result.isEmpty()) {
					showMessage(result);
				} else if (user.isVerified) {
					onLoggedIn(user);
				} else {
					// The unverified account is stored before the code is asked for. A successful
					// confirmation stores it again through onLoggedIn.
					Utility.storeLoginDetails(user, pref);
					showConfirmDialog(user);
				}
			}
		}.execute();
	}

	private void showConfirmDialog(final Users user) {
		View view = LayoutInflater.from(this).inflate(R.layout.confirm_verify_layout, null);
		final EditText confirmEdit = (EditText) view.findViewById(R.id.verification_edittext);
		tempView = (TextView) view.findViewById(R.id.temp_view);
		// Shows the code saved by the last resend, or "" if there has been none.
		tempView.setText(pref.getString("confirm_code", ""));
		view.findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = confirmEdit.getText().toString().trim();
				if (code.isEmpty()) {
					confirmEdit.setError("Please enter verification code");
				} else {
					// The trimmed code goes into the confirm call. One task handles both this call
					// and the resend below.
					onConfirmCode(user, "api_confirm_registration.php?User_ID=" + user._ID + "&Confirm_Code=" + code);
				}
			}
		});
		view.findViewById(R.id.resendConfrimButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onConfirmCode(user, "api_resend_confirm_code.php?User_ID=" + user._ID);
			}
		});
		// Cancelable, so closing it leaves the user on the login screen, still unverified.
		confirmDialog = new AlertDialog.Builder(this).setView(view).setCancelable(true).create();
		confirmDialog.show();
	}

	/** Sends the code (or asks for a new one); a right code signs the user in. */
	private void onConfirmCode(final Users user, final String call) {
		// Resend or confirm is decided from the path prefix, so the paths passed in must keep
		// these prefixes.
		final boolean isResend = call.startsWith("api_resend");
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				progressDialog = ProgressDialog.show(LoginActivity.this, "",
						getString(isResend ? R.string.resend_confirmation_code : R.string.confirmation_ownership));
			}

			@Override
			protected String doInBackground(Void... params) {
				HttpCalls request = new HttpCalls();
				try {
					request.onGetExecute("http://api.example/classifieds/API/" + call);
					JSONObject json = new JSONObject(request.contents);
					if (!json.getString("status").equalsIgnoreCase("ok")) {
						return json.has("message") ? json.getString("message") : "Invalid response";
					}
					if (isResend) {
						// Saved here so that onPostExecute can show the new code in tempView.
						pref.edit().putString("confirm_code", json.getString("Confirm_Code")).commit();
					}
					return "";
				} catch (ClientProtocolException e) {
					return getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					return getString(R.string.io_error);
				} catch (JSONException e) {
					return getString(R.string.json_parsing_error);
				}
			}

			@Override
			protected void onPostExecute(String result) {
				progressDialog.dismiss();
				if (!result.isEmpty()) {
					showMessage(result);
				} else if (isResend) {
					tempView.setText(pref.getString("confirm_code", ""));
					showMessage("New code sent");
				} else {
					// A code the server accepts closes the dialog and signs the user in, marked as
					// verified.
					confirmDialog.dismiss();
					user.isVerified = true;
					onLoggedIn(user);
				}
			}
		}.execute();
	}

	/** Keeps the login, starts the chat session and push registration, and opens the home screen. */
	private void onLoggedIn(Users user) {
		Utility.storeLoginDetails(user, pref);
		// The static flag keeps QBService from starting a second session while it runs. The
		// session service is started every time.
		if (!QBService.isRunning) {
			startService(new Intent(this, QBService.class));
		}
		startService(new Intent(this, QBSessionService.class));
		registerInBackground(user._ID);
		Intent intent = new Intent(this, ClassifiedActivity.class);
		// CLEAR_TASK with NEW_TASK makes the home screen the task's only activity, so Back does
		// not return to login.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	private void registerInBackground(final int userId) {
		// Does not wait for a result. The registration id is saved only when both the registration
		// and the server update return normally; an IOException is just printed.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String regid = GoogleCloudMessaging.getInstance(LoginActivity.this).register("YOUR_GCM_SENDER_ID");
					new HttpCalls().onUpdateDeviceID(userId, regid);
					pref.edit().putString("registration_id", regid).commit();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

	private void promptForgotPassword() {
		final EditText emailEdit = new EditText(this);
		emailEdit.setHint(R.string.email);
		new AlertDialog.Builder(this).setTitle(R.string.forgot_password).setView(emailEdit)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						// The trimmed text is sent as it stands.
						onForgotPassword(emailEdit.getText().toString().trim());
					}
				}).create().show();
	}

	private void onForgotPassword(final String email) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				HttpCalls request = new HttpCalls();
				try {
					request.onForgotPassword(email);
					JSONObject json = new JSONObject(request.contents);
					// The server's message is shown if there is one; otherwise its status is
					// shown.
					return json.has("message") ? json.getString("message") : json.getString("status");
				} catch (ClientProtocolException e) {
					return getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					return getString(R.string.io_error);
				} catch (JSONException e) {
					return getString(R.string.json_parsing_error);
				}
			}

			@Override
			protected void onPostExecute(String result) {
				showMessage(result);
			}
		}.execute();
	}

	private void showMessage(String msg) {
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(R.string.ok, null).create().show();
	}
}
