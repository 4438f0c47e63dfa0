/*
 * Static helpers shared by the app's screens. They start the camera, the picker and the cropper
 * under fixed request codes, and the calling activity handles each result. They also copy and name
 * picture files, save and read the logged-in user, hide the keyboard and check the network.
 * Further helpers log out, switch slide-menu screens and format UTC dates. The only shared state
 * is the preferences passed in or the default file: storeLoginDetails writes the keys that
 * getUserFromPref reads, and onLogout removes them through LOGIN_KEYS.
 */
package com.mivolia.classified.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.brimerix.customgallery.ChooseFileActivity;
import com.facebook.Session;
import com.mivolia.classified.AdsBannerListActivity;
import com.mivolia.classified.AdsPackageListActivity;
import com.mivolia.classified.ChatListActivity;
import com.mivolia.classified.ClassifiedActivity;
import com.mivolia.classified.ClassifiedPostNewAdsActivity;
import com.mivolia.classified.ExitActivity;
import com.mivolia.classified.QBService;
import com.mivolia.classified.QBSessionService;
import com.mivolia.classified.SplashActivity;
import com.mivolia.classified.StorageActivity;
import com.mivolia.classified.models.Users;
import com.quickblox.module.users.model.QBUser;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;

import eu.janmuller.android.simplecropimage.CropImage;

public class Utility {
	/**
	 * The codes an activity matches in onActivityResult. Both crop shapes share 2001, so the
	 * caller must remember which crop it asked for.
	 */
	public static final int CAMERA_REQUEST = 1001;
	public static final int GALLERY_REQUEST = 1002;
	public static final int CROP_REQUEST = 2001;

	/** The screens of the slide menu, by the values of SLIDE_MENU_OPTION_VALUES. */
	private static final Class<?>[] SCREENS = { ClassifiedActivity.class, ClassifiedPostNewAdsActivity.class,
			ChatListActivity.class, AdsBannerListActivity.class, AdsPackageListActivity.class, StorageActivity.class };

	/**
	 * Every key that storeLoginDetails and storeQBLoginDetails write, plus registration_id and
	 * appVersion, all removed by onLogout. A key added to storeLoginDetails and not listed here
	 * survives logout.
	 */
	private static final String[] LOGIN_KEYS = { "user_id", "username", "password", "name", "email", "phone",
			"imagepath", "imagepath_thumb", "status", "isVerified", "confirm_code", "country_id", "country_name",
			"country_code", "state_id", "state_name", "fbid", "isFacebookUser", "fb_friends_id", "qb_id",
			"registration_id", "appVersion" };

	/** Starts the camera for request 1001, writing into a new file whose Uri is returned. */
	public static Uri openCamera(Activity a) {
		// The folder is made on each call; mkdirs just returns false when it already exists. The
		// caller keeps the returned Uri to find the picture once request 1001 comes back.
		File dir = new File(CompatibilityUtil.getDirectoryPath(a), "images");
		dir.mkdirs();
		Uri uri = Uri.fromFile(new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg"));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		a.startActivityForResult(intent, CAMERA_REQUEST);
		return uri;
	}

	/** Starts the image picker for request 1002; its result carries the file under "path". */
	public static void openGallery(Activity a) {
		Intent intent = new Intent(a, ChooseFileActivity.class);
		intent.setType("image");
		a.startActivityForResult(intent, GALLERY_REQUEST);
	}

	/** Copies a picked file into the app's folder; "" when it cannot. */
	public static String copyFile(Context context, String srcPath) {
		// A null or empty path returns "" without touching the disk, the same answer as a failed
		// copy, so callers check for "" only.
		if (srcPath == null || srcPath.isEmpty()) {
			return "";
		}
		try {
			File src = new File(srcPath);
			// FileUtils.copyFile creates the images folder when it is missing.
			File dir = new File(CompatibilityUtil.getDirectoryPath(context), "images");
			// The name is the current millisecond plus the lowercased source extension, so "a.JPG"
			// becomes "<millis>.jpg". Two copies in the same millisecond with the same extension
			// would share a name.
			File dest = new File(dir, System.currentTimeMillis() + fileExt(srcPath));
			FileUtils.copyFile(src, dest);
			return dest.getAbsolutePath();
		} catch (IOException e) {
			return "";
		}
	}

	/** Square crop for profile pictures, request 2001, result under "image-path". */
	public static void startCropImage(Activity a, String path) {
		// A 1:1 ratio.
		startCrop(a, path, 1, 1);
	}

	/** Banner-shaped crop, request 2001, result under "image-path". */
	public static void startAdCropImage(Activity a, String path) {
		// A 6:1 ratio, six units wide for each unit high.
		startCrop(a, path, 6, 1);
	}

	/**
	 * Both shapes use CROP_REQUEST, so they differ only in the ratio extras.
	 */
	private static void startCrop(Activity a, String path, int aspectX, int aspectY) {
		Intent intent = new Intent(a, CropImage.class);
		intent.putExtra(CropImage.IMAGE_PATH, path);
		intent.putExtra(CropImage.ASPECT_X, aspectX);
		intent.putExtra(CropImage.ASPECT_Y, aspectY);
		a.startActivityForResult(intent, CROP_REQUEST);
	}

	public static boolean isValidEmail(String email) {
		// Null gives false instead of throwing, and matches() requires the whole string to be an
		// address.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** Tells the user the message; OK closes the app. */
	public static void showErrorExit(final Activity a, String msg) {
		// With cancelable false, Back cannot dismiss the dialog, so OK is the only way out.
		new AlertDialog.Builder(a).setMessage(msg).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(a, ExitActivity.class);
						// NEW_TASK with CLEAR_TASK drops the whole back stack, leaving
						// ExitActivity as the task's only screen.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						a.startActivity(intent);
					}
				}).create().show();
	}

	/**
	 * The defaults decide what a device that never logged in returns: _ID and _QBID are 0, the
	 * country and state ids and the country code are "0", and the rest are "" or false. This
	 * relies on new Users() already holding its countries and state objects.
	 */
	public static Users getUserFromPref(SharedPreferences pref) {
		Users user = new Users();
		user._ID = pref.getInt("user_id", 0);
		user._QBID = pref.getInt("qb_id", 0);
		user.username = pref.getString("username", "");
		user.password = pref.getString("password", "");
		user.fullName = pref.getString("name", "");
		user.email = pref.getString("email", "");
		user.phone = pref.getString("phone", "");
		user.imagePath = pref.getString("imagepath", "");
		user.imageThumbPath = pref.getString("imagepath_thumb", "");
		user.status = pref.getString("status", "");
		user.isVerified = pref.getBoolean("isVerified", false);
		user.confirmCode = pref.getString("confirm_code", "");
		user.countries.ID = pref.getString("country_id", "0");
		user.countries.countryName = pref.getString("country_name", "");
		user.countries.countryCode = pref.getString("country_code", "0");
		user.state.ID = pref.getString("state_id", "0");
		user.state.stateName = pref.getString("state_name", "");
		user._FBID = pref.getString("fbid", "");
		user.isFacebookUser = pref.getBoolean("isFacebookUser", false);
		user.fb_friends_id = pref.getString("fb_friends_id", "");
		return user;
	}

	/**
	 * All fields are written in one editor. commit() writes synchronously, so a getUserFromPref
	 * right after sees the new values.
	 */
	public static void storeLoginDetails(Users user, SharedPreferences pref) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("user_id", user._ID);
		editor.putString("username", user.username);
		editor.putString("password", user.password);
		editor.putString("name", user.fullName);
		editor.putString("email", user.email);
		editor.putString("phone", user.phone);
		editor.putString("imagepath", user.imagePath);
		editor.putString("imagepath_thumb", user.imageThumbPath);
		editor.putString("status", user.status);
		editor.putBoolean("isVerified", user.isVerified);
		editor.putString("confirm_code", user.confirmCode);
		editor.putString("country_id", user.countries.ID);
		editor.putString("country_name", user.countries.countryName);
		editor.putString("country_code", user.countries.countryCode);
		editor.putString("state_id", user.state.ID);
		editor.putString("state_name", user.state.stateName);
		editor.putString("fbid", user._FBID);
		editor.putBoolean("isFacebookUser", user.isFacebookUser);
		editor.putString("fb_friends_id", user.fb_friends_id);
		// A user without a QuickBlox id (0 or less) keeps any qb_id saved earlier, for example by
		// storeQBLoginDetails.
		if (user._QBID > 0) {
			editor.putInt("qb_id", user._QBID);
		}
		editor.commit();
	}

	public static void storeQBLoginDetails(QBUser qbuser, SharedPreferences pref) {
		// A null user, or one with no id yet, leaves the stored qb_id untouched.
		if (qbuser != null && qbuser.getId() != null) {
			pref.edit().putInt("qb_id", qbuser.getId()).commit();
		}
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void hideKeyboard(Activity a) {
		// Nothing happens when no view has focus, because there is then no window token to hide
		// the keyboard from.
		View focus = a.getCurrentFocus();
		if (focus != null) {
			hideKeyboard(a, focus);
		}
	}

	public static void openKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static boolean haveNetworkConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both a missing ConnectivityManager and no active network give false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Forgets the login, ends the chat session and goes back to the splash screen. */
	public static void onLogout(Activity a) {
		// Only the default preferences file is cleared. Login details stored with
		// storeLoginDetails in another file would survive logout.
		SharedPreferences.Editor editor = android.preference.PreferenceManager.getDefaultSharedPreferences(a).edit();
		for (String key : LOGIN_KEYS) {
			editor.remove(key);
		}
		editor.commit();
		// Both chat services are stopped before the Facebook token is cleared and the splash
		// screen opens.
		a.stopService(new Intent(a, QBSessionService.class));
		a.stopService(new Intent(a, QBService.class));
		Session session = Session.getActiveSession();
		// The session is null when the user never opened one, as after a login without Facebook.
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
		Intent intent = new Intent(a, SplashActivity.class);
		// The cleared task plus finish() leave nothing of the logged-in screens behind Back.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		a.startActivity(intent);
		a.finish();
	}

	/** Opens the slide menu's screen for a value of SLIDE_MENU_OPTION_VALUES. */
	public static void openScreen(Activity a, int index) {
		// An out-of-range index is ignored. So is a tap on the menu entry of the current screen,
		// or of a subclass of it: index 2 from ChatListActivity starts nothing.
		if (index < 0 || index >= SCREENS.length || SCREENS[index].isInstance(a)) {
			return;
		}
		Intent intent = new Intent(a, SCREENS[index]);
		// An existing instance of the screen is brought forward instead of a second one being
		// created.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		a.startActivity(intent);
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Delegates to the gallery library's version of the same calculation.
		return com.brimerix.customgallery.util.Utility.calculateInSampleSize(options, reqWidth, reqHeight);
	}

	/** Entries of the preview's picture cache. */
	public static int cacheSize() {
		return 20;
	}

	private static SimpleDateFormat universalFormat() {
		// A new formatter on each call keeps threads from sharing one, since SimpleDateFormat is
		// not thread-safe. Locale.US keeps the digits ASCII on any device locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf;
	}

	/** The time as the server keeps it: UTC, "yyyy-MM-dd HH:mm:ss". */
	public static String getUniversalDate(long millis) {
		return universalFormat().format(new Date(millis));
	}

	/** The inverse of getUniversalDate; now when the text is not such a date. */
	public static long getUniversalTimestamp(String date) {
		try {
			// Unparseable text falls back to the current time, which callers cannot tell apart
			// from a real date. A null argument is not caught.
			return universalFormat().parse(date).getTime();
		} catch (ParseException e) {
			return System.currentTimeMillis();
		}
	}

	/** The file's extension with its dot (".jpg"), or "" when it has none. */
	public static String fileExt(String path) {
		int dot = path.lastIndexOf('.');
		// A dot before the last slash is part of a folder, not an extension. "/dir.v2/photo" has
		// its dot at 4 and its slash at 7, giving "". "photo.JPG" gives ".jpg". A null path
		// throws.
		return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot).toLowerCase(Locale.US);
	}

	/** Shows each emoticon code U+E00E in the text as the given picture. */
	public static void emotifySpannable(Spannable spannable, Drawable drawable) {
		String text = spannable.toString();
		// Each search starts one past the last match, so every U+E00E gets its own one-character
		// span.
		for (int i = text.indexOf('\uE00E'); i >= 0; i = text.indexOf('\uE00E', i + 1)) {
			// ImageSpan sizes itself by the drawable's bounds, so the caller sets them first.
			// Earlier spans are not removed, so a second call stacks new spans on the old ones.
			spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
