/*
 * Static helpers that turn server JSON objects into the app's model objects, plus a few small
 * device actions. Each converter creates a fresh model and copies named keys. Keys read with
 * getString, getInt or getLong without a has() guard are required, so a missing one throws a
 * JSONException to the caller. Several converters also normalize display text: escaped apostrophes
 * are unescaped, a price of "0" becomes a free label and other prices gain a leading dollar sign,
 * and Unix-second timestamps become formatted dates. The remaining methods store an ads user in
 * preferences, insert into the media store, create a .nomedia marker, open a map and play a
 * message tone.
 */
package com.mivolia.classified.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.mivolia.classified.R;
import com.mivolia.classified.models.AdsBanner;
import com.mivolia.classified.models.AdsPackage;
import com.mivolia.classified.models.ClassifiedSubscriptPackage;
import com.mivolia.classified.models.Countries;
import com.mivolia.classified.models.DirectorySubscriptPackage;
import com.mivolia.classified.models.MainCategory;
import com.mivolia.classified.models.Photo;
import com.mivolia.classified.models.States;
import com.mivolia.classified.models.StorageDetails;
import com.mivolia.classified.models.Users;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class BuzzUtils {
	/**
	 * Log tag used by updateMediaStore and playIncomingSound.
	 */
	private static final String TAG = BuzzUtils.class.getSimpleName();
	public static final String ACTION_MAX_ALBUM_REACHED = "MAX_ALBUM_REACHED";
	public static final String GroupJoined = "group_joined";
	public static final String GroupRemoved = "group_removed";
	public static final String GroupDeleted = "group_deleted";

	public static final Countries jsonToCountry(JSONObject j)
			throws JSONException {
		Countries c = new Countries();
		c.countryCode = j.getString("Phonecode");
		c.countryName = j.getString("Title");
		c.ID = j.getString("Country_ID");

		return c;
	}

	public static final States jsonToState(JSONObject j) throws JSONException {
		States s = new States();
		s.ID = j.getString("State_ID");
		s.stateName = j.getString("Title");

		return s;
	}

	public static final Countries jsonToDirectoryCountry(JSONObject j)
			throws JSONException {
		Countries c = new Countries();
		// Only the string "1" sets the flag; "0" or any other value gives false. Unlike
		// jsonToCountry, the id comes from Location_ID and no phone code is read.
		c.hasLocation = j.getString("Has_Location").equals("1");
		c.countryName = j.getString("Title");
		c.ID = j.getString("Location_ID");

		return c;
	}

	public static final MainCategory jsonToDirectoryCategory(JSONObject j)
			throws JSONException {

		MainCategory m = new MainCategory();
		m.hasSubCategory = j.getString("Has_Category").equals("1");
		// Server text carries backslash-escaped apostrophes, so "Kid\'s Toys" becomes "Kid's
		// Toys".
		m.title = j.getString("Title").replace("\\'", "'");
		m.ID = j.getString("Category_ID");

		return m;
	}

	public static final MainCategory jsonToClassifiedCategory(JSONObject j)
			throws JSONException {
		MainCategory m = new MainCategory();
		m.hasSubCategory = j.getString("Has_Category").equals("1");
		m.title = j.getString("Title");
		m.title=m.title.replace("\\'", "'");
		m.ID = j.getString("Category_ID");

		return m;
	}
	
	public static final Countries jsonToClassifiedCountry(JSONObject j)
			throws JSONException {
		Countries c = new Countries();
		c.hasLocation = j.getString("Has_Location").equals("1");
		c.countryName = j.getString("Title");
		c.countryName=c.countryName.replace("\\'", "'");
		c.ID = j.getString("Location_ID");

		return c;
	}

	public static final Users jsonToUser(JSONObject j) throws JSONException {
		Users data = new Users();

		// An empty User_ID leaves every field at the Users defaults, so callers get a blank user
		// rather than an exception. Otherwise the id is read as an int and each remaining key is
		// copied only if present.
		if (!j.getString("User_ID").isEmpty()) {
			data._ID = j.getInt("User_ID");
			if (j.has("User_Name"))
				data.username = j.getString("User_Name");
			if (j.has("User_Password"))
				data.password = j.getString("User_Password");

			if (j.has("User_Email"))
				data.email = j.getString("User_Email");

			if (j.has("Name"))
				data.fullName = j.getString("Name");

			if (j.has("MobileNo"))
				data.phone = j.getString("MobileNo");

			if (j.has("Profile_Picture"))
				data.imagePath = j.getString("Profile_Picture");

			// The server's "none" means no picture and is stored as an empty path.
			if (data.imagePath.equalsIgnoreCase("none"))
				data.imagePath = "";
			if (j.has("Country_ID"))
				data.countries.ID = j.getString("Country_ID");
			if (j.has("Country_Code"))
				data.countries.countryCode = j.getString("Country_Code");
			if (j.has("Country_Name"))
				data.countries.countryName = j.getString("Country_Name");
			if (j.has("State_ID"))
				data.state.ID = j.getString("State_ID");
			if (j.has("State_Name"))
				data.state.stateName = j.getString("State_Name");
			// Chat fields are read only when QB_User_ID holds a real value; an empty string or the
			// literal "null" skips them. Once the id is accepted, Chatname_short and Chatname_full
			// are required.
			if (j.has("QB_User_ID") && !j.getString("QB_User_ID").equals("")
					&& j.getString("QB_User_ID") != null
					&& !j.getString("QB_User_ID").equals("null")) {
				data._QBID = j.getInt("QB_User_ID");
				data.shortChat = j.getString("Chatname_short");
				data.fullChat = j.getString("Chatname_full");
			}
			if (j.has("Status"))
				data.status = j.getString("Status");

			if (j.has("Invite_Status"))
				data.inviteStatus = j.getString("Invite_Status");
			if (j.has("Sender_User_ID"))
				data.senderUserId = j.getString("Sender_User_ID");

			if (j.has("Joining_Status"))
				data.joinStatus = j.getString("Joining_Status");
			if (j.has("Join_Date_Time"))
				data.groupJoinDate = j.getString("Join_Date_Time");
			if (j.has("Left_Date_Time"))
				data.groupLeftDate = j.getString("Left_Date_Time");
			if (j.has("Removed_By"))
				data.groupRemovedBy = j.getString("Removed_By");

		}
		return data;
	}

	public static Photo jsonToPhoto(JSONObject j) throws JSONException {
		Photo p = new Photo();
		// Image_Path takes precedence over Path; with neither key present, imagePath keeps its
		// default.
		if (j.has("Image_Path"))
			p.imagePath = j.getString("Image_Path");
		else if (j.has("Path"))
			p.imagePath = j.getString("Path");

		p.imageThumbPath = j.getString("Image_Thumb_Path");
		p.ID = j.getString("Photo_ID");
		// Only "1" marks the photo as the cover.
		p.isCover = j.getString("Is_Cover")
				.equals("1");

		return p;
	}

	public static AdsBanner jsonToAdsBanner(JSONObject j) throws JSONException {
		AdsBanner b = new AdsBanner();

		b._ID = j.getString("Banner_ID");
		b.packageID = j.getString("Package_Order_ID");
		b.bannerImage = j.getString("Banner_Image");
		b.bannerImageThumb = j.getString("Banner_Image_Thumb");
		b.bannerLink = j.getString("Banner_Link");

		// These lowercase keys are required alongside the capitalized banner keys.
		b.title = j.getString("title");
		b.description = j.getString("description");

		b.refreshRate = j.getInt("Banner_Refresh_Rate");
		if (j.has("User_ID"))
			b.userID = j.getString("User_ID");

		return b;
	}

	public static ClassifiedSubscriptPackage jsonToClassifiedSubscriptPackage(JSONObject j)
			throws JSONException {
		ClassifiedSubscriptPackage sp = new ClassifiedSubscriptPackage();
		sp.active = j.getString("active");
		sp.description = j.getString("description");
		sp.featured = j.getString("featured");
		sp.follow = j.getString("follow");
		sp.ID = j.getString("id");
		sp.name = j.getString("name");
		sp.price = j.getString("price");

		// Only the exact string "0" is treated as free: "0" becomes "FREE!", "9.99" becomes
		// "$9.99", "$5" stays as is, and "0.00" becomes "$0.00".
		if (sp.price.equals("0"))
			sp.price = "FREE!";
		else {
			if (!sp.price.startsWith("$"))
				sp.price = "$" + sp.price;
		}
		return sp;
	}
	public static DirectorySubscriptPackage jsonToSubscriptPackage(JSONObject j)
			throws JSONException {
		DirectorySubscriptPackage sp = new DirectorySubscriptPackage();
		sp.active = j.getString("active");
		sp.description = j.getString("description");
		sp.featured = j.getString("featured");
		sp.follow = j.getString("follow");
		sp.ID = j.getString("id");
		sp.name = j.getString("name");
		sp.price = j.getString("price");

		// Same price rule as jsonToClassifiedSubscriptPackage, including the "FREE!" label.
		if (sp.price.equals("0"))
			sp.price = "FREE!";
		else {
			if (!sp.price.startsWith("$"))
				sp.price = "$" + sp.price;
		}
		return sp;

	}

	/**
	 * Writes under the ads_ keys, which are separate from the "user_id" key read elsewhere.
	 * commit() writes synchronously before returning.
	 */
	public static void storeAdsUser(SharedPreferences pref, Users user) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("ads_user_id", user._ID);
		editor.putString("ads_name", user.fullName);
		editor.putString("ads_username", user.username);
		editor.putString("ads_email", user.email);
		editor.putString("ads_phone", user.phone);
		editor.commit();
	}

	public static AdsPackage getAdsfromJson(JSONObject j) throws JSONException {
		Calendar c = Calendar.getInstance();
		long time = 0;
		AdsPackage pack = new AdsPackage();

		pack.Package_ID = j.getString("Package_ID");
		pack.Package_Order_ID = j.getString("Package_Order_ID");
		pack.available_banners = (j.getInt("available_banners"));
		pack.description = j.getString("description");
		pack.duration_value = (j.getInt("duration_value"));
		pack.package_term = j.getString("package_term");
		pack.max_allowed_banners = j.getInt("max_allowed_banners");
		pack.price = j.getString("price");
		pack.package_type = j.getInt("package_type");
		if (j.has("package_value"))
			pack.package_value = j.getString("package_value");
		// Here the free label is "Free", not "FREE!".
		if (pack.price.equals("0"))
			pack.price = "Free";
		else {
			if (!pack.price.startsWith("$"))
				pack.price = "$" + pack.price;
		}
		// The pattern gives a two-digit day, abbreviated month name and four-digit year, then the
		// literal "at" and a 24-hour time. It uses the device's default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy 'at' HH:mm");
		// An empty purchase time is kept as the empty string. Otherwise the value is taken as Unix
		// seconds and multiplied by 1000 to get the milliseconds Calendar expects.
		if (j.getString("Purchased_Date_Time").isEmpty()) {
			pack.Purchased_Date_Time = j.getString("Purchased_Date_Time");
		} else {
			time = j.getLong("Purchased_Date_Time") * 1000;
			c.setTimeInMillis(time);
			pack.Purchased_Date_Time = sdf.format(c.getTime());
		}
		pack.title = j.getString("title");
		// A payment link is kept only for an unpaid order, that is is_paid "0", and only when the
		// reply includes one.
		if (j.has("is_paid")) {
			if (j.getString("is_paid").equals("0") && j.has("payment_link")) {
				pack.payLink = j.getString("payment_link");
			}
		}

		// The expiry date is optional; a missing, blank or whitespace-only value leaves
		// expired_date unset. This reuses the same Calendar and formatter as the purchase time.
		if (j.has("Exp_Date_Time")
				&& !j.getString("Exp_Date_Time").trim().isEmpty()) {
			time = j.getLong("Exp_Date_Time") * 1000;
			c.setTimeInMillis(time);
			pack.expired_date = sdf.format(c.getTime());
		}
		if (j.has("is_used")) {
			pack.isUsed = j.getString("is_used").equals("1");
		}
		return pack;
	}
	/**
	 * Converts a storage package. Its capacity, available and used values are optional, but the
	 * remaining keys, including is_recurring, are required.
	 */
	public static StorageDetails getStoragefromJson(JSONObject j) throws JSONException {
		StorageDetails pack = new StorageDetails();

		pack._ID = j.getString("id");
		if (j.has("storage_capacity"))
			pack.storageCapacity = j.getString("storage_capacity");

		if (j.has("storage_available"))
			pack.storageAvailable = j.getString("storage_available");
		if (j.has("storage_used"))
			pack.storageUsed = j.getString("storage_used");
		pack.title = j.getString("title");
		pack.description = j.getString("description");
		pack.isPurchased = j.getString("is_purchased").equals("1");
		pack.max_allowed_storage_mb = j.getInt("max_allowed_storage_mb");
		// The price is trimmed before the free check, so " 0 " is treated as free.
		pack.price = j.getString("price").trim();

		if (pack.price.equals("0"))
			pack.price = "Free";
		else {
			if (!pack.price.startsWith("$"))
				pack.price = "$" + pack.price;
		}
		pack.isRecuring=j.getString("is_recurring").equals("1");
		return pack;
	}

	/**
	 * Expects different key names from jsonToUser (Username, Email, Phone), and every key here is
	 * required.
	 */
	public static Users getAdsUserfromJson(JSONObject j) throws JSONException {
		Users user = new Users();
		user._ID = (j.getInt("User_ID"));
		user.username = j.getString("Username");
		user.email = j.getString("Email");
		user.fullName = j.getString("Name");
		user.phone = j.getString("Phone");
		user.phone = j.getString("Phone");
		user.countries.ID = j.getString("Country_ID");
		user.countries.countryName = j.getString("Country_Name");
		user.countries.countryCode = j.getString("Country_Code");
		user.state.ID = j.getString("State_ID");
		user.state.stateName = j.getString("State_Name");

		return user;
	}

	/** Media Store update */
	public static void updateMediaStore(Context context, Uri uri,
			ContentValues cv) {
		// insert returns the new row's Uri or null; only a non-null result is logged.
		Uri insertUri = context.getContentResolver().insert(uri, cv);
		if (insertUri != null) {
			Log.i(TAG, "uri " + insertUri.toString());
		}
	}
	/** Creates a .nomedia file in the given directory */
	public static void createNoMedia(File filePath)
	{
		
		// A .nomedia file in a directory tells the media scanner to skip that directory's files.
		File nomedia = new File(filePath, ".nomedia");

		try {
			// An existing marker is left untouched; a creation failure is only printed.
			if (!nomedia.exists())
				nomedia.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public static void openLocation(Context context,String latLong,String address)
	{
		// The coordinates serve as both position and query, so latLong "12.5,45.1" gives
		// "geo:12.5,45.1?q=12.5,45.1". A non-empty address is appended as a label in parentheses,
		// with spaces turned into "+" and "+" kept unencoded: "1 Main St" yields
		// "geo:12.5,45.1?q=12.5,45.1(1+Main+St)".
		String uri="geo:"+latLong+"?q="+latLong;
		if (!address.isEmpty()) {
			address=Uri.encode(address.replace(" ",  "+"), "+");
			uri=uri+"("+address+")";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

		
		context.startActivity(intent);
	}
	/** Plays the incoming message tone if enabled in preferences */
	public static void playIncomingSound(Context context,SharedPreferences pref)
	{
		// Play sound
		if (pref.getBoolean("conversation_tone", true)) {
			
			// The tone plays unless conversation_tone is false; a flag that was never set counts
			// as on. The stored value is a raw resource name, and an empty value selects the
			// bundled default tone.
			String tone=pref.getString("conversation_tone_list","");
			Log.e(TAG,"path "+tone);
			try {
				MediaPlayer mp=null;
				if(!tone.isEmpty())
				{
					// The stored tone is the name of a raw resource
				    Resources res = context.getResources();
				    // The name is resolved to a resource id at run time and addressed through an
				    // android.resource URI built with a fixed package name.
				    int resId = res.getIdentifier(tone, "raw", context.getPackageName());
				    Uri notification = Uri.parse("android.resource://" + "com.mivolia.classified" + "/"+resId);
				    mp=MediaPlayer.create(context, notification);
				}
				else
				{
					mp= MediaPlayer.create(context, R.raw.default_incoming);
				}
				mp.start();

				// Playback runs asynchronously, so registering the listener after start still
				// releases each call's player when its sound finishes.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
			} catch (Exception e) {
				// Any failure to create or start the player is printed, and no tone plays.
				e.printStackTrace();
			}
		}
	}
}
