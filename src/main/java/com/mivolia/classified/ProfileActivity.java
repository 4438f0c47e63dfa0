/*
 * Loads another user's profile in the background, using the id in "friends_id" and the signed-in
 * user's "user_id" from the default preferences, then fills in the screen. friend stays null until
 * that load succeeds. Until then, open ignores taps on Chat and Video call; afterwards both
 * screens receive the loaded Users under "friend".
 */
package com.mivolia.classified;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivolia.classified.models.Users;
import com.mivolia.classified.util.BuzzAppImageLoader;
import com.mivolia.classified.util.BuzzUtils;
import com.mivolia.classified.util.HttpCalls;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Another user's profile ("friends_id"), with Chat and Video call. */
public class ProfileActivity extends BaseActivity {
	/**
	 * Null until show runs, which happens only after a successful load.
	 */
	private Users friend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		findViewById(R.id.chat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(ChatActivity.class);
			}
		});
		findViewById(R.id.video_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(VideoCallingActivity.class);
			}
		});
		loadProfile(getIntent().getStringExtra("friends_id"));
	}

	private void open(Class<?> screen) {
		// A tap before the profile has loaded, or after the load failed, does nothing.
		if (friend != null) {
			startActivity(new Intent(this, screen).putExtra("friend", friend));
		}
	}

	private void loadProfile(final String friendsId) {
		// The signed-in user's id, or 0 when none is stored.
		final int me = PreferenceManager.getDefaultSharedPreferences(this).getInt("user_id", 0);
		new AsyncTask<Void, Void, String>() {
			private Users user;

			@Override
			protected String doInBackground(Void... params) {
				HttpCalls request = new HttpCalls();
				try {
					// Uri.encode escapes the id taken from the intent; the numeric own id needs no
					// escaping.
					request.onGetExecute("http://api.example/classifieds/API/api_list_user.php?User_ID=" + me
							+ "&Receiver_User_ID=" + Uri.encode(friendsId));
					JSONObject json = new JSONObject(request.contents);
					if (!json.getString("status").equalsIgnoreCase("ok")) {
						return json.has("message") ? json.getString("message") : "Invalid response";
					}
					JSONArray users = json.getJSONArray("users");
					// An empty array counts as a failure, so show is never given a null user.
					if (users.length() == 0) {
						return "Invalid response";
					}
					// The last entry is taken. If two users come back, index 1 is shown.
					user = BuzzUtils.jsonToUser(users.getJSONObject(users.length() - 1));
					return "";
				} catch (IOException e) {
					return getString(R.string.io_error);
				} catch (JSONException e) {
					return getString(R.string.json_parsing_error);
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (result.isEmpty()) {
					show(user);
				} else {
					// On failure only a toast is shown, and the Chat and Video call buttons stay
					// inert.
					Toast.makeText(ProfileActivity.this, result, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	private void show(Users user) {
		// Set first, so the buttons work as soon as the screen is filled. An empty full name falls
		// back to the username.
		friend = user;
		((TextView) findViewById(R.id.name_view)).setText(user.fullName.isEmpty() ? user.username : user.fullName);
		((TextView) findViewById(R.id.available)).setText(user.status);
		((TextView) findViewById(R.id.email)).setText(user.email);
		((TextView) findViewById(R.id.phone)).setText(user.phone);
		BuzzAppImageLoader iLoader = new BuzzAppImageLoader(this);
		// The placeholder and sampling are set before DisplayImage so that this request uses them.
		iLoader.stub_id = R.drawable.default_profile_pic;
		iLoader.isSample = true;
		iLoader.DisplayImage(user.imagePath, (ImageView) findViewById(R.id.profile_pic));
	}
}
