/*
 * Shows the signed-in user's profile and lets the user change the photo, display name, status and
 * password. The user is loaded from shared preferences. Each edit follows one path: a dialog or
 * child activity collects the input, an AsyncTask sends it to the server through HttpCalls, and on
 * a good response both the preferences and the in-memory user are updated. Name and password
 * changes are also pushed to the QuickBlox user account. A photo change runs camera or gallery,
 * then crop, then upload, chained through onActivityResult. All tasks share the one pDialog field,
 * and the input dialogs are built on first use and then reused.
 */
package com.mivolia.classified;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quickblox.core.QBCallback;
import com.quickblox.core.result.Result;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;
import com.mivolia.classified.listeners.OnUpdateProfilePicture;
import com.mivolia.classified.models.Users;
import com.mivolia.classified.util.BuzzAppImageLoader;
import com.mivolia.classified.util.HttpCalls;
import com.mivolia.classified.util.UpdateProfilePic;
import com.mivolia.classified.util.Utility;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileActivity extends BaseActivity {
	
	/**
	 * Request code for StatusActivity. onActivityResult reloads the status from preferences
	 * whenever this code comes back, whatever the result code.
	 */
	private static final int STATUS_REQUEST = 1003;
	
	/**
	 * Replaced in onCreate by the copy read from preferences. The tasks read _ID and password from
	 * it, and successful edits write back to it and to preferences so the two stay in step.
	 */
	private Users user =new Users();
	private ActionBar actionBar;
	private TextView fullNameView;
	/**
	 * Set in promptPhoto from whether photoView currently holds a drawable, and cleared when the
	 * user picks removal.
	 */
	private boolean isPhoto;
	/**
	 * Path of the image moving through camera or gallery, then crop, then upload. It is kept in
	 * the instance state because the activity can be recreated while the camera or crop activity
	 * is in front.
	 */
	private String selectedImagePath;
	private EditText nameEdit,statusEdit;
	private AlertDialog promptEditName,statusDialog;
	private SharedPreferences pref;
	/**
	 * Single progress dialog shared by every task. Each task assigns it in onPreExecute, then
	 * dismisses and nulls it when it finishes.
	 */
	private ProgressDialog pDialog;
	private String[] choosePhotoOpt;
	private ImageView photoView,defaultProfileView;
	private BuzzAppImageLoader iLoader;
	/**
	 * File URI returned by Utility.openCamera. The camera result uses it to notify content
	 * observers that the file changed.
	 */
	private Uri captureUri;
	private TextView stateView,countryView;
	private TextView statusView;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_profile);
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Restores the values stored by onSaveInstanceState, so a camera or gallery result that
		// arrives after recreation still finds its path.
		if (savedInstanceState != null) {
			captureUri = savedInstanceState.getParcelable("captureUri");
			selectedImagePath = savedInstanceState.getString("selectedImagePath");
		}
		
		// The user object is rebuilt from preferences, so any field later shown or sent comes from
		// the values the app last stored there.
		user = Utility.getUserFromPref(pref);
		actionBar = getActionBar();
		if(actionBar!=null) {
			actionBar.setTitle(getString(R.string.profile));
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		
		ScrollView bgLogoContainer = (ScrollView) findViewById(R.id.bg_logo_scroll_container);
		bgLogoContainer.setEnabled(false);
		
		// Prefers the thumbnail and falls back to the full image. For example, thumb "" and
		// imagePath "a.jpg" gives url "a.jpg". Both paths must be non-null, since isEmpty is
		// called on them.
		String url = user.imageThumbPath ;
		
		if(user.imageThumbPath.isEmpty()){
			url = user.imagePath;
		}
		
		photoView = (ImageView) findViewById(R.id.profile_pic);
		defaultProfileView = (ImageView) findViewById(R.id.default_profile_pic);
		iLoader = new BuzzAppImageLoader(getContext());
		iLoader.isSample = true;
		
		// Same choice as updatePhotoView: an empty url shows the default picture, otherwise the
		// loader fetches the url into photoView.
		if (url.isEmpty()) {
			defaultProfileView.setVisibility(View.VISIBLE);
			photoView.setVisibility(View.GONE);
		} else {
			photoView.setVisibility(View.VISIBLE);
			defaultProfileView.setVisibility(View.GONE);
			iLoader.DisplayImage(url, photoView);
		}
		 
		
		findViewById(R.id.edit_profile_pic).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						promptPhoto();
					}
				});
		
		fullNameView = (TextView) findViewById(R.id.name_view);
		fullNameView.setText(user.fullName);
		findViewById(R.id.edit_name).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						promptEditName();
					}
				});
		
		statusView = (TextView) findViewById(R.id.available);
		statusView.setText(user.status);
		findViewById(R.id.edit_status).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Status editing is delegated to StatusActivity. When it returns, the new
						// value is read back from the "status" preference.
						Intent intent = new Intent(getContext(), StatusActivity.class);
						startActivityForResult(intent, STATUS_REQUEST );
					}
				});
		findViewById(R.id.change_password_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					 promptChangePassword();
					}
				});
		// Setting Username
		TextView usernameView = (TextView) findViewById(R.id.username);
		usernameView.setText(user.username);
		
		// Setting Email
		TextView emailView = (TextView) findViewById(R.id.email);
		emailView.setText(user.email);
		
		// Setting Phone
		TextView phoneView = (TextView) findViewById(R.id.phone);
		phoneView.setText(user.phone);
		
		// Country and state objects must be present on the stored user, because their names are
		// read directly.
		String country = user.countries.countryName;
		String state = user.state.stateName;
		
		// Setting Country and State
		countryView = (TextView) findViewById(R.id.country);
		stateView = (TextView) findViewById(R.id.state);

		countryView.setText("Country: " + country);
		stateView.setText("State: " + state);

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home acts like back. True is returned for every item, so the selection always counts as
		// consumed.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
		}
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the pending photo state for the restore step in onCreate.
		outState.putParcelable("captureUri", captureUri);
		outState.putString("selectedImagePath", selectedImagePath);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera wrote to captureUri. The crop then starts on selectedImagePath, which
		// promptPhoto already set to that URI's path.
		if (requestCode == Utility.CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
			getContentResolver().notifyChange(captureUri, null);
			Utility.startCropImage(getContext(), selectedImagePath );
		}else if (requestCode == Utility.GALLERY_REQUEST && resultCode == Activity.RESULT_OK) {
			// The gallery result carries its file in the "path" extra, so data must be non-null.
			// The file is copied first and the copy is cropped.
			selectedImagePath = Utility.copyFile(getContext(),data.getExtras().getString("path"));
			Utility.startCropImage(getContext(), selectedImagePath);
		}else if(Utility.CROP_REQUEST==requestCode && resultCode == Activity.RESULT_OK) {
			selectedImagePath = data.getStringExtra("image-path");
			if(selectedImagePath!=null) {
				isPhoto = true;
				Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath);
				defaultProfileView.setVisibility(View.GONE);
				photoView.setVisibility(View.VISIBLE);
				defaultProfileView.setVisibility(View.GONE);
				photoView.setImageBitmap(bitmap);
				UpdateProfilePic request = new UpdateProfilePic(getContext(), selectedImagePath, new OnUpdateProfilePicture() {
					
					@Override
					public void onSuccess(String msg) {
						Toast.makeText(getContext(), "Profile photo updated", Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onFailure(String msg) {
						showErrorMsg(msg);
					}
				});
				request.execute();
			}
		}else if(STATUS_REQUEST == requestCode){
			String status = pref.getString("status","Available");
			statusView.setText(status);
		}	
			
		
	}
	/**
	 * Built once on first use and reused. promptChangePassword resets its fields on every call.
	 */
	private AlertDialog promptChangePwd;
	private EditText curPwdEdit, newPwdEdit, confirmPwdEdit;
	protected void promptChangePassword() {
		if (promptChangePwd == null) {
			View view = getLayoutInflater().inflate(R.layout.change_password,
					null);
			curPwdEdit = (EditText) view.findViewById(R.id.current_pwd);
			newPwdEdit = (EditText) view.findViewById(R.id.new_pwd);
			confirmPwdEdit = (EditText) view.findViewById(R.id.confirm_pwd);
			// The positive button gets a null listener here and a real one in onShow. An
			// AlertDialog button listener would dismiss the dialog automatically, but this way the
			// dialog stays open when validation fails.
			promptChangePwd = new AlertDialog.Builder(getContext())
					.setTitle(R.string.change_password)
					.setView(view)
					.setPositiveButton(R.string.update, null)
					.setNegativeButton(R.string.cancel, null).create();
			promptChangePwd
					.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							Button b = promptChangePwd
									.getButton(AlertDialog.BUTTON_POSITIVE);
							b.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Both values are trimmed, the same way validation trims them,
									// so what gets sent is exactly what passed the checks.
									String curPwd = curPwdEdit.getText().toString().trim();
									String newPwd = newPwdEdit.getText().toString().trim();
									if(validation()){
										promptChangePwd.dismiss();
										onUpdatePassword(curPwd , newPwd);
									}
								}
							// Checks run in a fixed order, and only the first failure puts focus
							// and an error on its field. For example, a new password "ab cd" gets
							// the space error before the length check. The current password is
							// compared with the locally stored user.password, not with the server.
							private boolean validation() {
								String curPwd = curPwdEdit.getText().toString().trim();
								String newPwd = newPwdEdit.getText().toString().trim();
								String confPwd = confirmPwdEdit.getText().toString().trim();
								if (curPwd.equals("")) {
									curPwdEdit.requestFocus();
									curPwdEdit.setError("Current password field value entered as empty");
									return false;
								}else if(newPwd.equals("")){
									newPwdEdit.requestFocus();
									newPwdEdit.setError("New password field value entered as empty");
									return false;
								}else if(newPwd.contains(" ")){
									newPwdEdit.requestFocus();
									newPwdEdit.setError("Invalid password please remove space");
									return false;
								}else if(newPwd.length()<8){
									newPwdEdit.requestFocus();
									newPwdEdit.setError("Password is too short, min 8 character required");
									return false;
								}else if(confPwd.equals("")){
									confirmPwdEdit.requestFocus();
									confirmPwdEdit.setError("Confirm password field value entered as empty");
									return false;
								}else if(!curPwd.equals(user.password)) {
									curPwdEdit.requestFocus();
									curPwdEdit.setError("Wrong password entered in Current password field");
									return false;
								}else if (!newPwd.equals(confPwd)) {
									newPwdEdit.requestFocus();
									newPwdEdit.setError("New password and confirm password fields value are not same");
									return false;
								} else {
									return true;
								}
							}
							});
						}
					});
		}
		// Clears earlier text and error marks so a reopened dialog starts empty, with focus on the
		// current password.
		curPwdEdit.setText("");
		newPwdEdit.setText("");
		confirmPwdEdit.setText("");
		curPwdEdit.setError(null);
		newPwdEdit.setError(null);
		confirmPwdEdit.setError(null);
		curPwdEdit.requestFocus();
		promptChangePwd.show();
	}

	protected void promptEditName() {
		// Same pattern as the password dialog: built once, with the positive button wired in
		// onShow so invalid input keeps the dialog open.
		if(promptEditName==null){
			View view = getLayoutInflater().inflate(R.layout.edit_name_layout, null);
			nameEdit = (EditText) view.findViewById(R.id.nameEdit);
			promptEditName = new AlertDialog.Builder(getContext())
					.setTitle(R.string.edit_name).setView(view)
					.setPositiveButton(R.string.update, null).setNegativeButton(R.string.cancel, null).create();
			promptEditName.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							Button b = promptEditName.getButton(AlertDialog.BUTTON_POSITIVE);
							b.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String fullName = nameEdit.getText().toString().trim();
									// An empty name gets its own message here. Otherwise
									// Is_Valid_Person_Name decides, and only on success is the
									// keyboard hidden, the dialog dismissed and the update
									// started.
									if (fullName.equals("")) {
										nameEdit.requestFocus();
										nameEdit.setError("Please enter your Name");
									} else if (Is_Valid_Person_Name(nameEdit)) {
										
										Utility.hideKeyboard(getContext(), nameEdit);
										promptEditName.dismiss();
										onUpdating(fullName);
									}
								}
							});
						}
					});
		}
		// Pre-fills the current name with the cursor at its end.
		nameEdit.setText(fullNameView.getText());
		nameEdit.setSelection(fullNameView.getText().toString().length());
		promptEditName.show();
	}
	
	/**
	 * Accepts only ASCII letters and spaces, at least one character, tested on the untrimmed text.
	 * "Ann Lee" passes, while "Ann-Lee" or "José" fails. On failure it sets the error, focuses the
	 * field and returns false.
	 */
	public boolean Is_Valid_Person_Name(EditText edt) {
		if (edt.getText().toString().length() <= 0) {
			edt.requestFocus();
			edt.setError("Accept Alphabets Only.");
		} else if (!edt.getText().toString().matches("[a-zA-Z ]+")) {
			edt.requestFocus();
			edt.setError("Accept Alphabets Only.");
		} else {
			return true;
		}
		return false;
	}

	/**
	 * The server is updated first. Only after it answers "ok" are the view, user, preferences and
	 * QuickBlox account changed, and the progress dialog stays up until QuickBlox answers.
	 */
	protected void onUpdating(final String name) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "", getString(R.string.updating_name));
			}
			@Override
			protected String doInBackground(Void... params) {
				HttpCalls request = new HttpCalls();
				try {
					request.onUpdateName(user._ID, name);
					return extractJson(request.contents);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					return getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					return getString(R.string.io_error);
				} catch (JSONException e) {
					e.printStackTrace();
					return getString(R.string.json_parsing_error);
				}
			}

			// Returns "ok" only when status is exactly "ok" and "fail" otherwise. A missing status
			// key throws JSONException, which becomes the parsing error string.
			private String extractJson(String contents) throws JSONException {
				JSONObject json = new JSONObject(contents);
				if (json.getString("status").equals("ok")) {
					return "ok";
				} else if (!json.getString("status").equals("ok")) {
					return "fail";
				}
				return "Invalid response";
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Local state is updated before the QuickBlox call, so a QuickBlox failure still
				// leaves the server and preferences holding the new name.
				if(result.equals("ok")){
					fullNameView.setText(name);
					user.fullName = name;
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("name", name);
					edit.commit();
					QBUser qbuser = new QBUser();
					// The QuickBlox id comes from preferences, defaulting to 0 when it is absent.
					qbuser.setId(pref.getInt("qb_id", 0));
					qbuser.setEmail(pref.getString("email", ""));
					qbuser.setFullName(name);
					QBUsers.updateUser(qbuser, new QBCallback() {
						// Both callback forms dismiss the progress dialog. Only the
						// single-argument form reports success or errors to the user.
						@Override
						public void onComplete(Result result, Object context) {
							if (pDialog != null)
								pDialog.dismiss();
							pDialog = null;
						}
						@Override
						public void onComplete(Result result) {
							if (pDialog != null)
								pDialog.dismiss();
							pDialog = null;
							if (result.isSuccess()) {
								Toast.makeText(getContext(), "Pofile updated successfully", Toast.LENGTH_SHORT).show();
							} else {
								showErrorMsg(result.getErrors().toString());
							}
							user.fullName = name;
						}
					});
				}else{
					// Failure covers both "fail" and the exception strings from doInBackground,
					// and each is shown in a dialog.
					if (pDialog != null)
						pDialog.dismiss();
					pDialog = null;
					showErrorMsg(result);
				}
			}
		}.execute();
	}
	protected void promptUpdateStatus() {
		if(statusDialog==null){
			// Reuses the name layout, so its nameEdit field holds the status text. A blank status
			// keeps the dialog open with an error.
			View view = getLayoutInflater().inflate(R.layout.edit_name_layout, null);
			statusEdit = (EditText) view.findViewById(R.id.nameEdit);
			statusEdit.setHint("Update your status");
			statusDialog = new AlertDialog.Builder(getContext())
					.setTitle(R.string.update_status).setView(view)
					.setPositiveButton(R.string.update, null).setNegativeButton(R.string.cancel, null).create();
			statusDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							Button b = statusDialog.getButton(AlertDialog.BUTTON_POSITIVE);
							b.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String newStatus = statusEdit.getText().toString().trim();
									if (newStatus.equals("")) {
										statusEdit.requestFocus();
										statusEdit.setError("Status cannot be update as blank");
									} else{
										Utility.hideKeyboard(getContext(), statusEdit);
										statusDialog.dismiss();
										onUpdateStatus(newStatus);
									}
								}
							});
						}
					});
		}
		 // Pre-fills the status currently on screen, with the cursor at its end.
		 String status = statusView.getText().toString();
		 statusEdit.setText(status);
		 statusEdit.setSelection(status.length());
		statusDialog.show();
	}
	/**
	 * Sends the status to the server only. On "ok" it updates the view, the "status" preference
	 * and the user object; there is no QuickBlox step.
	 */
	private void onUpdateStatus(final String status) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "", getString(R.string.on_update_status));
			}
			@Override
			protected String doInBackground(Void... params) {
				HttpCalls request = new HttpCalls();
				try {
					request.onUpdateStatus(user._ID+"", status);
					return extractJson(request.contents);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					return getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					return getString(R.string.io_error);
				} catch (JSONException e) {
					e.printStackTrace();
					return getString(R.string.json_parsing_error);
				}
			}
			// Case-insensitive match. Any other status text is returned as-is, so a status of
			// "error" becomes the message shown to the user.
			private String extractJson(String contents) throws JSONException {
				JSONObject json = new JSONObject(contents);
				if (json.getString("status").equalsIgnoreCase("ok")) {
					return "ok";
				} else if (!json.getString("status").equalsIgnoreCase("ok")) {
					return json.getString("status");
				}
				return "Invalid response";
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null)
					pDialog.dismiss();
				pDialog = null;
				if (result != null) { 
					if(result.equalsIgnoreCase("ok")){
						statusView.setText(status);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("status", status);
						editor.commit();
						user.status = status;
						Toast.makeText(getContext(), "Status updated successfully", Toast.LENGTH_SHORT).show();
					}else{
						showErrorMsg(result);
					}
				}else {
					showErrorMsg("Something happen wrong");
				}
			}
		}.execute();
	}

	/**
	 * Shows the message in a modal dialog with a single OK button.
	 */
	protected void showErrorMsg(String result) {
		new AlertDialog.Builder(getContext()).setMessage(result)
		.setPositiveButton(android.R.string.ok, null).create().show();
	}
	protected void promptPhoto() {
		// The which index maps 0 to camera, 1 to gallery and 2 to removal. Both option arrays must
		// list their entries in that order.
		isPhoto = photoView.getDrawable()!=null;
		if(isPhoto){
			choosePhotoOpt = getResources().getStringArray(R.array.CHOOSE_IMAGE_OPTION);
		}else{
			choosePhotoOpt = getResources().getStringArray(R.array.CHOOSE_IMAGE_ONLY);
		}
		new AlertDialog.Builder(getContext()).
		setItems(choosePhotoOpt, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cleared so a stale path is not reused. The camera sets it right away to
						// the capture file, and the gallery sets it later in onActivityResult.
						selectedImagePath = null;
						switch (which) {
						case 0: // For Camera
							captureUri = Utility.openCamera(getContext());
							selectedImagePath = captureUri.getPath();
							break;
						case 1: // For Gallery
							Utility.openGallery(getContext());
							break;
						case 2:
							isPhoto = false;
							onRemovePhoto();
							break;
						}
					}
				}).create().show();
	}

	/**
	 * Clears the picture on the server, then on success empties both image preferences and user
	 * paths and shows the default picture.
	 */
	protected void onRemovePhoto() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(UpdateProfileActivity.this, "", getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params) {
				// The Photo parameter is sent empty along with the user id.
				String url = "http://classifieds-api.example/classifieds/API/api_update_picture.php?Photo="
						+ "" + "&User_ID=" + user._ID;
				HttpCalls request = new HttpCalls();
				try {
					request.onGetExecute(url);
					return extractJson(request.contents);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					return getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					return getString(R.string.io_error);
				} catch (JSONException e) {
					e.printStackTrace();
					return getString(R.string.json_parsing_error);
				}
			}

			// Returns "" on an ok status and "Invalid response" otherwise. The caller treats the
			// empty string as success.
			private String extractJson(String contents) throws JSONException {
				if (new JSONObject(contents).getString("status").equalsIgnoreCase("ok")) {
					return "";
				}
				return "Invalid response";
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null)
					pDialog.dismiss();
				pDialog = null;
				// Errors appear here as a long toast, not a dialog.
				if (result.equals("")) {
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("imagepath", "");
					edit.putString("imagepath_thumb", "");
					edit.commit();
					user.imagePath = "";
					user.imageThumbPath = "";
					Toast.makeText(UpdateProfileActivity.this,
								"Photo removed successfully",
								Toast.LENGTH_SHORT).show();
					// Passes the now-empty path, so updatePhotoView shows the default picture.
					updatePhotoView(user.imagePath);
				} else {
					Toast.makeText(UpdateProfileActivity.this,
								result,
								Toast.LENGTH_LONG).show();
					
				}
			}
		}.execute();
	}

	/**
	 * An empty url shows the default picture. Otherwise photoView is shown and the loader fetches
	 * the url into it.
	 */
	protected void updatePhotoView(String url) {
		if (url.isEmpty()) {
			defaultProfileView.setVisibility(View.VISIBLE);
			photoView.setVisibility(View.GONE);
		} else {
			photoView.setVisibility(View.VISIBLE);
			defaultProfileView.setVisibility(View.GONE);
			iLoader.DisplayImage(url, photoView);
		}
	}

	/**
	 * Gives the anonymous listeners and tasks the activity itself, since inside them this refers
	 * to the inner class.
	 */
	private UpdateProfileActivity getContext() {
		return UpdateProfileActivity.this; 
	}
	/**
	 * Asynctask for updating the password on the server and QuickBlox
	 *
	 */
	private void onUpdatePassword(final String oldpwd, final String newpwd) {
		// Only the new password goes to the server. The old one is needed only for the QuickBlox
		// update, which requires it alongside the new one.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "", getString(R.string.updating_password));
			}
			@Override
			protected String doInBackground(Void... params) {
				HttpCalls request = new HttpCalls();
				try {
					request.onUpdatePassword(user._ID, newpwd);
					return extractJson(request.contents);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					return getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					return getString(R.string.io_error);
				} catch (JSONException e) {
					e.printStackTrace();
					return getString(R.string.json_parsing_error);
				}
			}
			// Returns "" on success, the server's message when one is present, and "Invalid
			// response" otherwise.
			private String extractJson(String contents) throws JSONException {
				JSONObject json = new JSONObject(contents);
				if (json.getString("status").equalsIgnoreCase("ok")) {
					return "";
				} else if (json.has("message")) {
					return json.getString("message");
				}
				return "Invalid response";
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null) { 
					if(result.isEmpty()){
						// The new password is stored locally before QuickBlox answers, so later
						// current-password checks compare against it even if the QuickBlox update
						// fails.
						user.password = newpwd;
						SharedPreferences.Editor edit = pref.edit();
						edit.putString("password", newpwd);
						edit.commit();
						QBUser qbuser = new QBUser();
						qbuser.setId(pref.getInt("qb_id", 0));
						qbuser.setEmail(pref.getString("email", ""));
						qbuser.setPassword(newpwd);
						qbuser.setOldPassword(oldpwd);
						QBUsers.updateUser(qbuser, new QBCallback() {
							// Either callback form closes the progress dialog. Only the
							// single-argument form reports the outcome.
							@Override
							public void onComplete(Result result, Object context) {
								if (pDialog != null)
									pDialog.dismiss();
								pDialog = null;
							}
							@Override
							public void onComplete(Result result) {
								if (pDialog != null)
									pDialog.dismiss();
								pDialog = null;
								if (result.isSuccess()) {
									Toast.makeText(getContext(), "Pofile updated successfully", Toast.LENGTH_SHORT).show();
								} else {
									showErrorMsg(result.getErrors().toString());
								}
							}
						});
					}else{
						// Every non-empty result, whether a server message or an exception string,
						// is shown in a dialog after the progress dialog closes.
						if (pDialog != null)
							pDialog.dismiss();
						pDialog = null;
						showErrorMsg(result);
					}
				}else {
					if (pDialog != null)
						pDialog.dismiss();
					pDialog = null;
					showErrorMsg("Something happen wrong");
				}
			}
		}.execute();
	}
}
