/*
 * Lists storage packages and lets the user start an upgrade to a larger one. Each row is judged
 * against myStorageDetails, the user's current package, which setMyStorageDetails must supply
 * before any row is drawn. Tapping a row's upgrade button opens promptUpgrade, and confirming
 * there runs onUpdateStorage. That AsyncTask sends the purchase request, parses the reply and
 * stores the payment link in payLink. showMessage then reports the outcome and, on success, offers
 * to open payLink in a browser. pDialog and payLink are shared between the task and the dialogs.
 */
package com.mivolia.classified.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivolia.classified.R;
import com.mivolia.classified.StorageActivity;
import com.mivolia.classified.models.StorageDetails;
import com.mivolia.classified.util.HttpCalls;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageListAdapter extends ArrayAdapter<StorageDetails> {

	private List<StorageDetails> list;
	private int resource;
	private LayoutInflater inflater;
	private StorageActivity context;
	private StorageDetails myStorageDetails;
	private SharedPreferences pref;
	/**
	 * Keeps a reference to this adapter so the anonymous dialog listeners can call
	 * notifyDataSetChanged on it, since inside those listeners "this" refers to the listener.
	 */
	private StorageListAdapter adapter;
	private ProgressDialog pDialog;
	private String payLink;
	AlertDialog promptUpgradeDialog;

	public StorageListAdapter(StorageActivity context, int resource,
			List<StorageDetails> list) {
		super(context, resource, list);
		this.list = list;
		this.resource = resource;
		inflater = LayoutInflater.from(context);
		this.context = context;
		pref = PreferenceManager.getDefaultSharedPreferences(this.context);
		adapter= this;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);

			holder = new Holder();
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.descriptionView = (TextView) convertView
					.findViewById(R.id.description);
			holder.priceView = (TextView) convertView.findViewById(R.id.price);
			holder.availableStorageSpaceView = (TextView) convertView
					.findViewById(R.id.available);
			holder.maxSpaceView = (TextView) convertView
					.findViewById(R.id.max_space);

			holder.upgradeBtn = convertView
					.findViewById(R.id.update_storage_btn);
			// The listener is attached once per inflated row and reads the package from the tapped
			// button's tag, so a recycled row upgrades to whichever package it currently shows.
			holder.upgradeBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					promptUpgrade(v);
				}

			});
			convertView.setTag(holder);
		}
		holder = (Holder) convertView.getTag();

		StorageDetails details = list.get(position);
		holder.titleView.setText(details.title);
		holder.descriptionView.setText(details.description);
		holder.priceView.setText("Price:" + details.price);
		holder.maxSpaceView.setText("Space allow:"
				+ details.max_allowed_storage_mb + " MB");
		// A purchased package shows its free and total space on a grey background.
		if (details.isPurchased) {
			holder.availableStorageSpaceView
					.setText("My Storage details:" + details.storageAvailable
							+ " free of " + details.storageCapacity);
			convertView.setBackgroundColor(Color.LTGRAY);
			holder.availableStorageSpaceView.setVisibility(View.VISIBLE);
		} else {
			// Packages smaller than the current one are greyed out
			if (details.max_allowed_storage_mb < myStorageDetails.max_allowed_storage_mb) {
				convertView.setBackgroundColor(Color.LTGRAY);
			} else {
				convertView.setBackgroundColor(Color.WHITE);
			}
			holder.availableStorageSpaceView.setText("");
			holder.availableStorageSpaceView.setVisibility(View.GONE);
		}

		// Only larger packages can be upgraded to
		if (details.max_allowed_storage_mb <= myStorageDetails.max_allowed_storage_mb) {
			// Example, with a current package of 500 MB: a 200 MB row is grey with no button; a
			// 500 MB row is white with no button; a 1000 MB row is white and shows the button,
			// tagged with its details.
			holder.upgradeBtn.setVisibility(View.GONE);
		} else {
			holder.upgradeBtn.setVisibility(View.VISIBLE);
			// promptUpgrade reads this tag back when the button is tapped.
			holder.upgradeBtn.setTag(details);
		}

		return convertView;
	}

	protected void promptUpgrade(View v) {
		final StorageDetails details = (StorageDetails) v.getTag();
		// Only the positive button starts the purchase; cancel just closes the dialog.
		promptUpgradeDialog = new AlertDialog.Builder(getContext())
				.setTitle("Upgrade feature")
				.setMessage(
						"Are you sure you want to upgrade your storage capacity?")
				.setPositiveButton(R.string.upgrade,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								onUpdateStorage(details);
							}
						}).setNegativeButton(R.string.cancel, null)
				.create();
		promptUpgradeDialog.show();

	}

	public StorageDetails getMyStorageDetails() {
		return myStorageDetails;
	}

	public void setMyStorageDetails(StorageDetails myStorageDetails) {
		this.myStorageDetails = myStorageDetails;
	}

	private class Holder {
		TextView titleView;
		TextView descriptionView;
		TextView maxSpaceView;
		TextView priceView;
		TextView availableStorageSpaceView;
		View upgradeBtn;
	}

	private void onUpdateStorage(final StorageDetails details) {
		AsyncTask<Void, Void, String> purchaseStorageTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The progress dialog stays up until onPostExecute dismisses it and clears
				// pDialog.
				pDialog = ProgressDialog.show(getContext(), "", getContext()
						.getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params) {
				String errorMsg;
				// If no user id is stored, 0 is sent.
				int userId = pref.getInt("user_id", 0);
				String url = "http://classifieds.example/classifieds/API/api_purchase_storage_package.php?User_ID=" + userId
						+ "&Package_ID=" + details._ID;
				HttpCalls request = new HttpCalls();
				try {
					request.onGetExecute(url);
					// On a successful reply, extractJson also sets payLink, which showMessage's
					// pay button later opens.
					errorMsg = extractJson(request.contents);
				} catch (JSONException e) {
					e.printStackTrace();
					errorMsg = context.getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				} catch (IOException e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				}
				// The result is "" on success, otherwise the server's message, the JSON parsing
				// error text, or an exception message, which can be null.
				return errorMsg;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null) {
					pDialog.dismiss();
				}
				pDialog = null;
				// A null result, such as from an exception without a message, shows a generic
				// text. "" means success and opens the dialog with the pay button; any other text
				// is shown without it.
				if (result != null) {
					if(result.isEmpty()){
						showMessage(context.getString(R.string.storage_purchasing_msg), true);
					} else {
						showMessage(result, false);
					}
				} else {
					showMessage("Something wrong", false);
				}
			}

			// Returns an empty string on success, otherwise the error message
			private String extractJson(String contents) throws JSONException {
				String errorMsg = "";
				JSONObject json = new JSONObject(contents);
				String status = json.getString("status");
				// A status of "ok" in any letter case counts as success and requires a
				// payment_link key. A reply that isn't JSON, has no status, or says ok without
				// payment_link throws JSONException, which doInBackground turns into the parsing
				// error text.
				if (status.equalsIgnoreCase("ok")) {
					payLink = json.getString("payment_link");

				} else {
					if (json.has("message")) {
						errorMsg = json.getString("message");
					} else {
						errorMsg = "Invalid response";
					}
				}
				return errorMsg;
			}
		};
		purchaseStorageTask.execute();

	}

	protected void showMessage(String message, boolean isReload) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
				.setMessage(message)
				.setPositiveButton(R.string.pay_now,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// payLink holds the link from the most recent successful purchase
								// reply.
								String url = payLink;
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								context.startActivity(i);
								// The package rows are redrawn after either choice.
								adapter.notifyDataSetChanged();
							}
						})
				.setNegativeButton(R.string.later,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								adapter.notifyDataSetChanged();
							}
						});
		if (!isReload) // a refused upgrade has nothing to pay
			builder.setPositiveButton(null, null);
		builder.create().show();
	}
}
