/*
 * Buys an advertisement package in the background behind a progress dialog. It sends a GET
 * carrying the stored user id, the package id and the purchase time in seconds, then parses the
 * JSON reply. On success the reply fills in the package's order id and purchase time and supplies
 * a payment link. An empty message from doInBackground means success, and any other text is passed
 * to the listener as the failure reason.
 */
package com.mivolia.classified.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.mivolia.classified.R;
import com.mivolia.classified.listeners.OnAdsPackPurchasedListener;
import com.mivolia.classified.models.AdsPackage;

import java.io.IOException;
import java.util.Calendar;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasePackTask extends AsyncTask<Void, Void, String> {
	private static final String TAG = PurchasePackTask.class.getSimpleName();
	
	private Context context;
	private AdsPackage pack;
	private ProgressDialog pDialog;
	private SharedPreferences pref;
	private OnAdsPackPurchasedListener callback;
	private String purchaseTime;
	/**
	 * Written by parseJson on the background thread and read in onPostExecute; it stays empty
	 * unless the server answers "ok".
	 */
	private String payLink = "";
		
	public PurchasePackTask(Context context, AdsPackage pack, OnAdsPackPurchasedListener callback) {
		this.context = context;
		this.pack = pack;
		this.pref = PreferenceManager.getDefaultSharedPreferences(context);
		this.callback = callback;
	}

	private Context getContext() {
		return context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		pDialog = ProgressDialog.show(getContext(), "", getContext()
				.getString(R.string.please_wait));
	}

	@Override
	protected String doInBackground(Void... params) {
		// Whole seconds, truncated; for example, 12345678 ms becomes "12345".
		purchaseTime = ""+ (Calendar.getInstance().getTimeInMillis()/1000);
		// Values are concatenated into the query without encoding; user_id defaults to 0 when it
		// was never stored.
		String url = "http://service.example/classifieds/API/api_purchase_advertisement_package.php"+"?User_ID="+pref.getInt("user_id", 0)+"&Package_ID="+pack.Package_ID+"&PurchaseTime="+purchaseTime;
		String msg = "";

		HttpCalls request = new HttpCalls();
		try {
			request.onGetExecute(url);
			// Returns "" on success, which onPostExecute treats as the success signal.
			msg = parseJson(request.contents);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			// Each exception type is turned into a localized message, so this method returns an
			// error text instead of throwing.
			msg = context.getString(R.string.clientprotocol_error);
		} catch (IOException e) {
			e.printStackTrace();
			msg = context.getString(R.string.io_error);
		} catch (JSONException e) {
			e.printStackTrace();
			msg = context.getString(R.string.json_parsing_error);
		}

		return msg;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (pDialog != null) {
			pDialog.dismiss();
		}
		pDialog = null;

		if (result != null) {
			if(result.isEmpty()) {
				// The package now carries the order id and purchase time set by parseJson.
				callback.onSuccess(pack, payLink);
			} else {
				callback.onFailure(pack,result);
			}
		} else {
			callback.onFailure(pack,"Something happen wrong");
		}
	}

	/**
	 * status must equal "ok" exactly (case-sensitive). A reply without a status key throws
	 * JSONException, which doInBackground reports as a parsing error.
	 */
	private String parseJson(String contents) throws JSONException {
		String msg = "";
		JSONObject json = new JSONObject(contents);

		if (json.getString("status").equals("ok")) {
			pack.Purchased_Date_Time = purchaseTime;
			pack.Package_Order_ID = json.getString("Package_Order_ID");
			payLink = json.getString("Payment_Link");
		} else {
			// A non-ok reply without a message still yields a non-empty text, so it can never be
			// mistaken for success.
			if (json.has("message")) {
				msg = json.getString("message");
			} else {
				msg = "Invalid response";
			}
		}

		return msg;
	}
}
