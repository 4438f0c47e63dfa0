/*
 * Runs the sign-up screen: a form with country and state spinners fed by server lists, optional
 * profile photo capture, and field checks before the user record is handed to RegisterTask.
 * Registration then proceeds as a chain of callbacks: onRegistered opens a verification-code
 * dialog, a confirmed code stores the verified login and signs the user up for chat through
 * QBUsers, and the chat result is posted back to the app server before the main screen opens and
 * GCM registration starts. The chained background tasks share the `user` and `qbuser` fields, the
 * single `progressDialog`, and the default SharedPreferences keys `user_id` and `confirm_code`.
 */
package com.mivolia.classified;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quickblox.core.QBCallback;
import com.quickblox.core.result.Result;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserResult;
import com.mivolia.classified.adapters.CountriesSpinnerAdapter;
import com.mivolia.classified.adapters.StatesSpinnerAdapter;
import com.mivolia.classified.listeners.OnRegisterListener;
import com.mivolia.classified.models.Countries;
import com.mivolia.classified.models.States;
import com.mivolia.classified.models.Users;
import com.mivolia.classified.util.BuzzUtils;
import com.mivolia.classified.util.HttpCalls;
import com.mivolia.classified.util.L;
import com.mivolia.classified.util.RegisterTask;
import com.mivolia.classified.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the chat sign-up callback (QBCallback), the register button's click listener and the
 * RegisterTask listener (OnRegisterListener), so each stage of registration reports back into this
 * activity.
 */
public class RegisterUserActivity extends Activity implements QBCallback,
		OnClickListener, OnRegisterListener {
	private SharedPreferences pref;
	private String[] choosePhotoOpt;
	/**
	 * Camera output URI, kept across recreation through onSaveInstanceState so the camera result
	 * can still notify the content resolver.
	 */
	private Uri captureUri;
	private EditText loginEdit;
	private EditText passwordEdit;
	private View registerButton;
	/**
	 * Rebuilt from the form on every register click; registerinQBX later reads its `fullName`,
	 * `password` and `_ID`.
	 */
	private Users user;
	/**
	 * One dialog shared by every background task here; some tasks dismiss it and set it to null,
	 * so each task checks for null before reusing it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * True once a cropped photo is shown; it decides which option list promptPhoto offers.
	 */
	private boolean isPhoto;
	private ImageView photoView;
	/**
	 * Set to the camera file path before capture, to a copied gallery file, then to the cropped
	 * file; null means no photo was chosen.
	 */
	private String selectedImagePath;
	private EditText phoneEdit;
	private ActionBar actionBar;
	private QBUser qbuser;
	private ScrollView bgLogoContainer;
	private TextView countryCodeView;
	private Spinner countrySel;
	/**
	 * Index 0 always holds the "Select Country" placeholder, so spinner position 0 means nothing
	 * was chosen.
	 */
	private List<Countries> countryList = new ArrayList<Countries>();
	private CountriesSpinnerAdapter cAdapter;
	private EditText emailEdit;
	private EditText confirmEdit;
	private TextView tempView;
	/**
	 * Built on first use and reused for later shows.
	 */
	private AlertDialog confirmDialog;
	private EditText fullNameEdit;
	/**
	 * Set when the launching intent carries any extras; the flag and the Facebook ids are copied
	 * into the user record at registration and again after confirmation.
	 */
	private boolean isFacebook;
	private String facebook_id;
	/**
	 * Like countryList, index 0 is the "Select State" placeholder, and the list object is refilled
	 * in place so the adapter keeps pointing at it.
	 */
	private List<States> stateList = new ArrayList<States>();
	private StatesSpinnerAdapter sAdapter;
	private Spinner stateSel;
	private String fb_friends_id;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		// Preferences hold the server user id, confirmation code, GCM id and stored login details
		// that the later steps read.
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());

		// Restoring these lets a camera or crop result that arrives after the activity was
		// recreated still find the photo path.
		if (savedInstanceState != null) {
			captureUri = savedInstanceState.getParcelable("captureUri");
			selectedImagePath = savedInstanceState.getString("selectedImagePath");
		}

		actionBar = getActionBar();

		if (actionBar != null) {
			View actionView = LayoutInflater.from(this).inflate(
					R.layout.actionbar, null);
			final View home = actionView.findViewById(R.id.home_btn);
			home.setVisibility(View.VISIBLE);
			home.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(),
							SplashActivity.class);
					// CLEAR_TASK with NEW_TASK empties the back stack, so back from the splash
					// screen cannot return to this form.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});

			final View signin = actionView.findViewById(R.id.signin_btn);
			signin.setVisibility(View.VISIBLE);
			signin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), LoginActivity.class);
					// REORDER_TO_FRONT brings an existing LoginActivity instance forward instead
					// of stacking a second one.
					intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			});
			
			((TextView) actionView.findViewById(R.id.title))
					.setText(R.string.register);

			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.WRAP_CONTENT);

			actionBar.setCustomView(actionView, lp);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			// The bar is fully configured and then hidden, so its custom home and sign-in buttons
			// are not on screen after this call.
			actionBar.hide();
		}

		bgLogoContainer = (ScrollView) findViewById(R.id.bg_logo_scroll_container);
		bgLogoContainer.setEnabled(false);

		findViewById(R.id.cancel_btn).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

		loginEdit = (EditText) findViewById(R.id.username);
		passwordEdit = (EditText) findViewById(R.id.passwordEdit);
		fullNameEdit = (EditText) findViewById(R.id.nameEdit);
		phoneEdit = (EditText) findViewById(R.id.phoneEdit);
		emailEdit = (EditText) findViewById(R.id.emailEdit);
		photoView = (ImageView) findViewById(R.id.profile_pic);

		// Any extras at all, not just the Facebook keys, switch the form into Facebook mode.
		Bundle extra = getIntent().getExtras();

		if (extra != null) {
			isFacebook = true;
			fullNameEdit.setText(extra.getString("name"));
			facebook_id = extra.getString("fbid");
			emailEdit.setText(extra.getString("email"));
			fb_friends_id = extra.getString("fb_friends_id");
		}

		photoView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				promptPhoto();
			}
		});

		findViewById(R.id.cancel_btn).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

		registerButton = findViewById(R.id.registerButton);
		registerButton.setOnClickListener(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading");

		countryCodeView = (TextView) findViewById(R.id.country_code_view);
		countrySel = (Spinner) findViewById(R.id.select_country);

		countrySel
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int index, long id) {
						// The spinner's adapter is backed by countryList itself, so the selected
						// position indexes that list directly.
						countryCodeView
								.setText(countryList
										.get(index).countryCode);
						// Selecting the placeholder passes ID "-1", which resets the state spinner
						// to its placeholder without a network call.
						getStateListByCountry(countryList.get(index).ID);
					}
					

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// The placeholder is added before the adapter is created, and fetched countries are
		// appended after it in getCountryList.
		Countries c = new Countries();
		c.countryCode = "-1";
		c.countryName = "Select Country";
		c.ID = "-1";
		countryList.add(c);

		cAdapter = new CountriesSpinnerAdapter(getContext(),
				R.layout.spinner_item_view, countryList);

		countrySel.setAdapter(cAdapter);

		States s = new States();
		s.ID = "-1";
		s.stateName = "Select State";
		stateList.add(0, s);

		stateSel = (Spinner) findViewById(R.id.select_state);
		sAdapter = new StatesSpinnerAdapter(getContext(),
				R.layout.spinner_item_view, stateList);
		stateSel.setAdapter(sAdapter);

		// Countries load asynchronously; until they arrive the spinner shows only the placeholder.
		getCountryList();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume, so a server-reported clock problem blocks the form even after
		// returning from another screen.
		if (QBService.STATUS.equals("bad timestamp")) {
			Utility.showErrorExit(getContext(), getString(R.string.bad_time_message));
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("captureUri", captureUri);
		outState.putString("selectedImagePath", selectedImagePath);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == Utility.CAMERA_REQUEST
				&& resultCode == Activity.RESULT_OK) {
			// The camera wrote to captureUri; selectedImagePath was set to that file's path when
			// the camera was opened.
			getContentResolver().notifyChange(captureUri, null);
			if (!selectedImagePath.isEmpty()) {
				Utility.startCropImage(getContext(), selectedImagePath);
			} else {
				showErrMsg("Unable to create crop image");
			}
		} else if (requestCode == Utility.GALLERY_REQUEST
				&& resultCode == Activity.RESULT_OK) {

			// The gallery result's path is copied to a local file first; an empty copy result is
			// treated as failure and no crop starts.
			selectedImagePath = data.getExtras().getString("path");
			selectedImagePath = Utility.copyFile(getContext(),
					selectedImagePath);

			if (!selectedImagePath.isEmpty()) {
				Utility.startCropImage(getContext(), selectedImagePath);
			} else {
				showErrMsg("Unable to create crop image");
			}
		} else if (Utility.CROP_REQUEST == requestCode
				&& resultCode == Activity.RESULT_OK) {
			// The crop result carries the final file; only a non-null path marks a photo as chosen
			// and shows it.
			selectedImagePath = data.getStringExtra("image-path");
			Bitmap photo;

			if (selectedImagePath != null) {
				isPhoto = true;
				photo = BitmapFactory.decodeFile(selectedImagePath);

				photoView.setImageBitmap(photo);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View view) {
		// Every field is read before validation, so the error messages in isValidAll refer to the
		// current form contents.
		user = new Users();
		user.username = loginEdit.getText().toString();
		user.password = passwordEdit.getText().toString();
		user.phone = phoneEdit.getText().toString();
		user.email = emailEdit.getText().toString();
		user.imagePath = selectedImagePath;
		user.fullName = fullNameEdit.getText().toString();
		// Spinner positions index the backing lists; position 0 gives the placeholder, which
		// isValidAll rejects.
		user.countries = countryList.get(countrySel
				.getSelectedItemPosition());
		user.state = stateList.get(stateSel
				.getSelectedItemPosition());
		
		user._FBID = facebook_id;
		user.fb_friends_id = fb_friends_id;
		user.isFacebookUser = isFacebook;

		// Validation runs before the id check, so any click routed here with invalid fields shows
		// an error even when the id does not match.
		if (isValidAll()) {
			switch (view.getId()) {
			case R.id.registerButton:
				onRegisterUser();
				break;

			default:
				break;
			}
		}
	}

	private void onRegisterUser() {
		
		// RegisterTask receives the user built in onClick; its outcome returns through
		// onRegistered or onFailure.
		RegisterTask request = new RegisterTask(
				getContext(), "https://api.example/classifieds/API/api_register.php", user, getContext());

		request.execute();

	}

	/**
	 * Checks run in a fixed order and stop at the first failure, which focuses the field or shows
	 * a dialog, so only one error appears per click. For example, a username of "john.doe" is
	 * eight characters and starts with a lowercase letter, so it passes. "John.doe" fails the
	 * pattern because of its capital first letter.
	 */
	private boolean isValidAll() {

		boolean isValid = false;

		if (countrySel.getSelectedItemPosition() == 0) {

			showErrMsg("Please select country");

		} else if (stateSel.getSelectedItemPosition() == 0) {

			showErrMsg("Please select state");

		} else if (user.username.equals("")) {

			loginEdit.requestFocus();
			loginEdit.setError("Please enter Username");

		}else if(user.username.contains(" ")){//validate space
			loginEdit.requestFocus();
			loginEdit.setError("Invalid username please remove space");
			
		}else if (user.username.length() < 8) {// validate lenght

			loginEdit.requestFocus();
			loginEdit.setError("Username is too short, min 8 character required");

		} else if (!Pattern.compile("^[a-z][a-z0-9._|-]*$").matcher(user.username).matches()){
			loginEdit.requestFocus();
			loginEdit.setError("Invalid username. Valid special characters allowed are -_.");
		}else if (user.password.contains(" ")) {// validate space
			passwordEdit.requestFocus();
			passwordEdit.setError("Invalid password please remove space");
			
		} else if (user.password.equals("")) {
			passwordEdit.requestFocus();
			passwordEdit.setError("Please enter Password");
			
		}else if (user.password.length() < 8) {// validate lenght

			passwordEdit.requestFocus();
			passwordEdit.setError("Password is too short, min 8 character required");
			
		} else if (!Pattern.compile("^[a-zA-Z0-9._|-]*$").matcher(user.password).matches()){
			
			passwordEdit.requestFocus();
			passwordEdit.setError("Password only alphabet and numeric value acceptable");
			
		} else if (user.fullName.equals("")) {

			fullNameEdit.requestFocus();
			fullNameEdit.setError("Please enter your Name");

		} else if (user.email.equals("")) {
			
			emailEdit.requestFocus();
			emailEdit.setError("Please enter your email");
			
		} else if (!Utility.isValidEmail(user.email)) {
			
			emailEdit.requestFocus();
			emailEdit.setError("Invalid email address");
			
		} else if (user.phone.equals("")) {
			
			phoneEdit.requestFocus();
			phoneEdit.setError("Please enter phone number");
			
		} else if (user.phone.length() < 6) {
			
			phoneEdit.requestFocus();
			phoneEdit.setError("Phone number is too short, min 6 character required");
			
		} else {

			// With no photo, the image path is sent as an empty string rather than null.
			if (selectedImagePath == null) {
				user.imagePath = "";
			}
			// The name check runs last, after every other field has passed; it sets its own field
			// error on failure.
			if (Is_Valid_Person_Name(fullNameEdit)) {
				isValid = true;
			}	
		}

		return isValid;
	}

	/**
	 * Accepts only letters and spaces, with at least one character: "Ann Lee" passes, while
	 * "Ann-Lee" and "Ann2" fail. The same message is used for both failures.
	 */
	public boolean Is_Valid_Person_Name(EditText edt) {
		boolean flag = false;
		if (edt.getText().toString().length() <= 0) {
			edt.requestFocus();
			edt.setError("Accept Alphabets Only.");
			flag = false;
		} else if (!edt.getText().toString().matches("[a-zA-Z ]+")) {
			edt.requestFocus();
			edt.setError("Accept Alphabets Only.");
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * Same handling as the two-argument overload: on success the chat service is started if not
	 * running, the session state is marked done and the returned user goes to onUpdateQBDetails.
	 * On failure the first reported error is shown, or a generic message when the error list is
	 * empty.
	 */
	@Override
	public void onComplete(Result result) {

		if (result.isSuccess()) {
			// start quickblox service
			if (!QBService.isRunning) {
				Intent intent = new Intent(getContext(), QBService.class);
				startService(intent);
			}

			QBSessionService.LOGIN_STATE = QBSessionService.USER_LOGIN_DONE;
			// The cast relies on signUpSignInTask reporting a QBUserResult on success.
			QBUserResult userRes = (QBUserResult) result;
			onUpdateQBDetails(userRes.getUser());
		} else {
			QBSessionService.LOGIN_STATE = QBSessionService.USER_LOGIN_FAILED;
			if (result.getErrors().size() > 0) {
				Intent intent = new Intent(getContext(), QBService.class);
				stopService(intent);
				showErrMsg(result.getErrors().get(0));
			} else {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				showErrMsg("Register fail");
			}
		}

	}

	/**
	 * Overload the chat SDK calls when a context object is passed back; it repeats the handling of
	 * the one-argument version with extra logging.
	 */
	@Override
	public void onComplete(Result result, Object context) {
		if (result.isSuccess()) {
			L.v("QB success");
			// start quickblox service
			if (!QBService.isRunning) {
				Intent intent = new Intent(getContext(), QBService.class);

				startService(intent);

			}

			QBSessionService.LOGIN_STATE = QBSessionService.USER_LOGIN_DONE;

			QBUserResult userRes = (QBUserResult) result;
			onUpdateQBDetails(userRes.getUser());

		} else {
			L.v("QB not success");
			QBSessionService.LOGIN_STATE = QBSessionService.USER_LOGIN_FAILED;
			if (result.getErrors().size() > 0) {
				Intent intent = new Intent(getContext(), QBService.class);

				stopService(intent);
				showErrMsg(result.getErrors().get(0));
			} else {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				showErrMsg("Register fail");
			}

		}
	}

	/**
	 * Keeps the chat user in `qbuser`, then posts its details with the stored server user id ("-1"
	 * if none is stored). A response whose status is "ok" causes the chat login to be saved to
	 * preferences. Any outcome, including a network or parse error, still leads to loadMainScreen.
	 */
	private void onUpdateQBDetails(QBUser qbUser) {

		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				if (progressDialog != null) {
					progressDialog.setMessage(getString(R.string.please_wait));
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
				} else {
					progressDialog = ProgressDialog.show(getContext(), "",
							getString(R.string.please_wait));
				}
			}

			@Override
			protected String doInBackground(Void... params) {

				String result = "";
				HttpCalls request = new HttpCalls();

				try {
					qbuser = qbUser;
					// The int user id is turned into a string by concatenation with "".
					request.onUpdateQBDetails(qbuser, pref.getInt("user_id", -1)
							+ "");

					result = extractJson(request.contents);

				} catch (JSONException e) {
					result = "Error";
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					result = "Error";
					e.printStackTrace();
				} catch (IOException e) {
					result = "Error";
					e.printStackTrace();
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				if (result != null) {
					if (result.equals("ok")) {

						Utility.storeQBLoginDetails(qbuser, pref);
					}
				}

				loadMainScreen();
			}

			// Case is ignored, so a status of "OK" also counts as success; a missing "status" key
			// throws JSONException and becomes "Error".
			private String extractJson(String contents) throws JSONException {
				String res = "";
				JSONObject json = new JSONObject(contents);

				if (json.getString("status").equalsIgnoreCase("ok")) {
					res = "ok";
				} else {
					res = "error";
				}

				return res;
			}
		}.execute();
	}

	/**
	 * GCM registration is started first as a background task, then the main screen replaces the
	 * whole task stack, so back does not return to registration.
	 */
	protected void loadMainScreen() {
		registerInBackground();
		Intent intent = new Intent(getContext(), ClassifiedActivity.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

	}

	// Google Cloud Messaging
	private GoogleCloudMessaging gcm;

	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	private String regid;

	/**
	 * Gets the GCM instance on first use, registers the device, sends the id to the server under
	 * the stored user id (0 if none), and stores it locally. An IOException only changes the
	 * returned message, which onPostExecute does not use.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(getContext());
					}
					regid = gcm.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered, registration ID=" + regid;

					// send the device id to the server
					HttpCalls request = new HttpCalls();
					request.onUpdateDeviceID(pref.getInt("user_id", 0),
							regid);

					// Reached only if both the registration and the server call returned without
					// an IOException.
					storeRegistrationId(getContext(), regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				super.onPostExecute(msg);
			}

		}.execute();
	}

	/**
	 * Saves the registration id together with the app's current versionCode under fixed preference
	 * keys.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final int appVersion = getAppVersion(context);
		Log.e("register gcm", "reg id:" + regId);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Reads this package's own versionCode; a NameNotFoundException is rethrown unchecked.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * With a photo shown, the longer option list is used; choice 2 clears the photo and resets the
	 * image. Which choices appear depends on the chosen string array.
	 */
	protected void promptPhoto() {

		if (isPhoto) {
			choosePhotoOpt = getResources().getStringArray(
					R.array.CHOOSE_IMAGE_OPTION);
		} else {
			choosePhotoOpt = getResources().getStringArray(
					R.array.CHOOSE_IMAGE_ONLY);
		}

		new AlertDialog.Builder(getContext())
				.setItems(choosePhotoOpt, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cleared first, so choosing the gallery and then backing out leaves no
						// stale path.
						selectedImagePath = null;

						switch (which) {
						case 0:

							captureUri = Utility.openCamera(getContext());
							// The path is recorded now because the camera result does not return
							// it; onSaveInstanceState keeps it across recreation.
							selectedImagePath = captureUri.getPath();
							break;

						case 1:

							Utility.openGallery(getContext());
							break;

						case 2:
							isPhoto = false;
							photoView
									.setImageResource(R.drawable.default_profile_pic);

							break;
						}
					}
				}).create().show();
	}

	/**
	 * Gives anonymous listeners and tasks a typed reference to this activity.
	 */
	private RegisterUserActivity getContext() {
		return this;
	}

	/**
	 * Called after RegisterTask succeeds; it hides the progress dialog and asks for the
	 * verification code.
	 */
	@Override
	public void onRegistered() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		showConfirmDialog();
	}

	@Override
	public void onFailure(String message) {
		showErrMsg(message);
	}

	private void showErrMsg(String message) {

		new AlertDialog.Builder(getContext()).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create().show();
	}

	/**
	 * Parses the country array off the main thread into a task-local list, and appends it to
	 * countryList only in onPostExecute on the UI thread. On any error the local list stays empty,
	 * so the spinner keeps just the placeholder.
	 */
	private void getCountryList() {
		new AsyncTask<Void, Void, String>() {
			private List<Countries> countries = new ArrayList<Countries>();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (progressDialog != null) {
					progressDialog.show();
				}
			};

			@Override
			protected String doInBackground(Void... params) {

				HttpCalls request = new HttpCalls();

				String result = "";

				try {
					request.onGetExecute("http://api.example/classifieds/API/api_list_country.php");

					result = parseJson(request.contents);
				} catch (JSONException e) {
					e.printStackTrace();
					result = getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					result = getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					result = getString(R.string.io_error);
				}
				return result;
			}

			// The return value is unused; only the side effect of filling `countries` matters.
			private String parseJson(String contents) throws JSONException {
				JSONArray jArr = new JSONArray(contents);

				for (int i = 0; i < jArr.length(); i++) {
					countries.add(BuzzUtils.jsonToCountry(jArr
							.getJSONObject(i)));
				}

				return null;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Appended after the placeholder, so position 1 is the first server country.
				countryList.addAll(countries);
				if (countryList.size() > 0) {
					cAdapter.notifyDataSetChanged();
				}

			}
		}.execute();
	}

	/**
	 * Loads the states for one country ID and swaps them into stateList. An empty result string
	 * signals success: ID "-1" gives a placeholder-only list, and parseJson returns "". Any
	 * exception returns an error text, which leaves the current list untouched.
	 */
	protected void getStateListByCountry(final String id) {

		new AsyncTask<Void, Void, String>() {
			private List<States> states = new ArrayList<States>();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(getContext(), "",
							getString(R.string.please_wait));
				} else if (progressDialog != null
						&& !progressDialog.isShowing()) {
					progressDialog.setMessage(getString(R.string.please_wait));
					progressDialog.show();
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = "";

				// The placeholder country needs no request; the list becomes just "Select State".
				if (id.equals("-1")) {
					States s = new States();
					s.ID = "-1";
					s.stateName = "Select State";
					states.add(0, s);
				} else {

					HttpCalls request = new HttpCalls();

					try {
						// Country ID "5" would request the states for that ID, and the parsed list
						// becomes [Select State, first state, ...].
						String url = "http://api.example/classifieds/API/api_list_states_by_country.php?Country_ID="
								+ id;
						request.onGetExecute(url);

						result = parseJson(request.contents);
					} catch (JSONException e) {
						e.printStackTrace();
						result = getString(R.string.json_parsing_error);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						result = getString(R.string.clientprotocol_error);
					} catch (IOException e) {
						e.printStackTrace();
						result = getString(R.string.io_error);
					}

				}

				return result;
			}

			private String parseJson(String contents) throws JSONException {
				JSONArray jArr = new JSONArray(contents);

				for (int i = 0; i < jArr.length(); i++) {

					states.add(BuzzUtils.jsonToState(jArr
							.getJSONObject(i)));

				}
				// Inserted at index 0 after parsing, so spinner position 0 is always the
				// placeholder that isValidAll rejects.
				States s = new States();
				s.ID = "-1";
				s.stateName = "Select State";
				states.add(0, s);

				return "";
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				// The list is replaced in place rather than reassigned, because the adapter holds
				// a reference to it.
				if (result.isEmpty()) {
					stateList.clear();
					stateList.addAll(states);
					sAdapter.notifyDataSetChanged();
				}

			}
		}.execute();

	}

	/**
	 * The dialog is built once and cannot be cancelled. Each show refreshes the stored
	 * confirmation code into tempView and clears earlier input and errors.
	 */
	private void showConfirmDialog() {
		if (confirmDialog == null) {
			View view = LayoutInflater.from(getContext()).inflate(
					R.layout.confirm_verify_layout, null);
			confirmEdit = (EditText) view
					.findViewById(R.id.verification_edittext);
			tempView = (TextView) view.findViewById(R.id.temp_view);

			view.findViewById(R.id.confirmButton).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String confirmString = confirmEdit.getEditableText()
									.toString().trim();
							if (confirmString.isEmpty()) {
								confirmEdit.requestFocus();
								confirmEdit
										.setError("Please enter verification code");
							} else {

								// The code is trimmed first, so a value of only spaces counts as
								// empty.
								onConfirmCode(confirmString);
							}
						}
					});
			view.findViewById(R.id.resendConfrimButton).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							onResendingConfirmCode();
						}
					});

			confirmDialog = new AlertDialog.Builder(getContext())
					.setView(view).setCancelable(false).create();
		}
		tempView.setText(pref.getString("confirm_code", "no confirmation code"));
		confirmEdit.setText("");
		confirmEdit.setError(null);

		confirmDialog.show();
	}

	/**
	 * Sends the stored user id and the entered code. An empty result means the server status was
	 * "ok". On success the stored login is marked verified, gets the Facebook details, is saved
	 * again, and chat sign-up starts while the progress dialog stays up for the next step. On
	 * failure the dialog is dropped and the message is shown.
	 */
	protected void onConfirmCode(final String code) {

		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				if (progressDialog != null) {
					progressDialog.setMessage(getString(R.string.confirmation_ownership));
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
				} else {
					progressDialog = ProgressDialog.show(getContext(), "",
							getString(R.string.confirmation_ownership));
				}
			}

			@Override
			protected String doInBackground(Void... params) {

				String result = "";

				// The code is appended to the query string exactly as typed after trimming.
				String url = "http://api.example/classifieds/API/api_confirm_registration.php?User_ID="
						+ pref.getInt("user_id", 0) + "&Confirm_Code=" + code;

				HttpCalls request = new HttpCalls();
				try {
					request.onGetExecute(url);
					Log.e("", "code verify:" + request.contents);
					result = jsonExtract(request.contents);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					result = getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					result = getString(R.string.io_error);
				} catch (JSONException e) {
					e.printStackTrace();
					result = getString(R.string.json_parsing_error);
				}

				return result;
			}

			private String jsonExtract(String contents) throws JSONException {
				String res = "";
				Log.e("register code", "res:" + contents);
				JSONObject json = new JSONObject(contents);

				// A non-"ok" status without a "message" key throws JSONException, which becomes
				// the parsing-error text.
				if (!json.getString("status").equalsIgnoreCase("ok")) {
					res = json.getString("message");
				}

				return res;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				if (result.isEmpty()) {
					confirmDialog.dismiss();
					// The record comes from preferences rather than the `user` field, so the saved
					// details decide what is marked verified.
					Users user = Utility.getUserFromPref(pref);
					user.isVerified = true;
					user.isFacebookUser = isFacebook; 
					user.fb_friends_id = fb_friends_id;
					Utility.storeLoginDetails(user, pref);
					registerinQBX();
				} else {

					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					// Nulling forces the next task to create a fresh dialog instead of reusing
					// this one.
					progressDialog = null;

					showErrMsg(result);
				}

			};

		}.execute();

	}

	/**
	 * Asks the server to resend a code for the stored user id. On success the new code is saved
	 * under `confirm_code` and shown in the confirmation dialog; otherwise the server message, or
	 * "Invalid response" when there is none, is shown.
	 */
	protected void onResendingConfirmCode() {

		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				if (progressDialog != null) {
					progressDialog.setMessage(getString(R.string.resend_confirmation_code));
				} else {
					progressDialog = ProgressDialog.show(getContext(), "",
							getString(R.string.resend_confirmation_code));
				}
			}

			@Override
			protected String doInBackground(Void... params) {

				String result = "";

				String url = "http://api.example/classifieds/API/api_resend_confirm_code.php?User_ID="
						+ pref.getInt("user_id", 0);

				HttpCalls request = new HttpCalls();
				try {
					request.onGetExecute(url);
					result = jsonExtract(request.contents);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					result = getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					result = getString(R.string.io_error);
				} catch (JSONException e) {
					e.printStackTrace();
					result = getString(R.string.json_parsing_error);
				}

				return result;
			}

			private String jsonExtract(String contents) throws JSONException {
				String res = "";

				JSONObject json = new JSONObject(contents);

				if (json.getString("status").equalsIgnoreCase("ok")) {

					SharedPreferences.Editor edit = pref.edit();

					// Saved before onPostExecute runs, so the tempView refresh below reads the new
					// code.
					edit.putString("confirm_code",
							json.getString("Confirm_Code"));
					edit.commit();

				} else if (json.has("message")) {
					res = json.getString("message");
				} else {
					res = "Invalid response";
				}

				return res;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
				if (result.isEmpty()) {
					showErrMsg("New code sent");
					tempView.setText(pref.getString("confirm_code",
							"no confirmation code"));
				} else {
					showErrMsg(result);
				}

			};

		}.execute();

	}

	/**
	 * Builds the chat user from the `user` field and passes this activity as the callback, so the
	 * result arrives in onComplete.
	 */
	private void registerinQBX() {// qb
		generateQBUser();

		// A blank full name leaves the chat user's name unset.
		if (!user.fullName.equals("")) {
			qbuser.setFullName(user.fullName);
		}

		QBUsers.signUpSignInTask(qbuser, this);
	}

	/**
	 * The chat login is a fixed prefix plus the user's `_ID`, e.g. an `_ID` of 42 gives
	 * "gcquickblox42", and the password entered in the form is reused.
	 */
	private void generateQBUser() {
		String username = "gcquickblox";
		String password = "gcquickblox"; 
			
		Log.e("qbuser not debug", username);

		username = "gcquickblox" + user._ID;
		password = user.password;

		qbuser = new QBUser(username, password);

	}
}
