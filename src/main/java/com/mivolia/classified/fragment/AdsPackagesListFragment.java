/*
 * Fetches the advertisement packages for the user id stored in the default shared preferences and
 * shows them in a list. A progress bar shows while loading, and a text view reports errors or an
 * empty result. A connectivity check runs before every load, on first creation and on each
 * reloadList call, and shows a no-connection dialog instead when offline. The loaded packages live
 * in the list field, which the adapter displays.
 */
package com.mivolia.classified.fragment;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivolia.classified.AdsPackageListActivity;
import com.mivolia.classified.R;
import com.mivolia.classified.adapters.AdsPackageListAdapter;
import com.mivolia.classified.models.AdsPackage;
import com.mivolia.classified.util.AlertDialogManager;
import com.mivolia.classified.util.BuzzUtils;
import com.mivolia.classified.util.ConnectionDetector;
import com.mivolia.classified.util.HttpCalls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// fragment class that lists advertisement packages from the server
public class AdsPackagesListFragment extends Fragment {
	private ListView listView;

	private ProgressBar progressBar;
	private TextView emptyView;
	private ConnectionDetector cd;
	private AlertDialogManager noConnDialog;

	private SharedPreferences pref;
	public AdsPackageListAdapter adapter;

	private List<AdsPackage> list = new ArrayList<AdsPackage>();

	/**
	 * Only delegates to the superclass; onActivityCreated calls it with true.
	 */
	@Override
	public void setRetainInstance(boolean retain) {
		super.setRetainInstance(retain);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ads_pack_list_screen_layout, null);
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		emptyView = (TextView) view.findViewById(R.id.empty_msg_view);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		listView = (ListView) view.findViewById(R.id.usersList);
		adapter = new AdsPackageListAdapter(getContext(),
				R.layout.ads_package_item, list);
		listView.setAdapter(adapter);
		cd = new ConnectionDetector(getContext());
		noConnDialog = new AlertDialogManager();
		// The inflated layout is wrapped in a LinearLayout with 10-pixel padding, and that wrapper
		// is what gets returned as the fragment's view.
		LinearLayout ll = new LinearLayout(getContext());
		ll.setPadding(10, 10, 10, 10);
		ll.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return ll;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this fragment instance, including its package list, across configuration changes
		// of the host activity.
		setRetainInstance(true);
		// loading packages
		if (cd.isConnectingToInternet()) {
			onLoadingList();
		} else {
			showNoConnection();
		}
	}

	public void reloadList() {
		if (cd.isConnectingToInternet()) {
			onLoadingList();
		} else {
			showNoConnection();
		}
	}

	private void showNoConnection() {
		noConnDialog.showAlertDialog(getContext(),
				getString(R.string.no_connection_title),
				getString(R.string.no_connection_msg), false);
	}

	// task to load the advertisement package list
	private void onLoadingList() {
		new AsyncTask<Void, Void, String>() {
			List<AdsPackage> _list = new ArrayList<AdsPackage>();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressBar.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				// A new buffer and a cleared list on each run keep a reload from appending to
				// earlier results.
				_list = new ArrayList<AdsPackage>();
				list.clear();
				adapter.notifyDataSetChanged();
			}

			@Override
			protected String doInBackground(Void... params) {
				// A missing user_id preference falls back to 0 in the query string.
				String url = "http://api.example/classifieds/API/"
						+ "api_advertisement_package_list.php?User_ID="
						+ pref.getInt("user_id", 0) + "&isAll=1";
				String result = "";
				HttpCalls request = new HttpCalls();
				try {
					request.onGetExecute(url);
					result = extractJson(request.contents);
				} catch (JSONException e) {
					e.printStackTrace();
					result = getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					// getMessage() can return null. onPostExecute treats a null result separately
					// and shows the generic failure text.
					result = e.getMessage();
				} catch (IOException e) {
					e.printStackTrace();
					result = e.getMessage();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progressBar.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
				// Loaded packages take priority. Otherwise a non-empty result is an error shown as
				// is, and an empty result with nothing loaded means the server sent no packages.
				if (_list.size() > 0) {
					for (AdsPackage adsPack : _list) {
						list.add(adsPack);
					}
					adapter.notifyDataSetChanged();
				} else if (result != null) {
					if (!result.isEmpty()) {
						emptyView.setVisibility(View.VISIBLE);
						emptyView.setText(result);
					} else if (list.size() == 0 && result.isEmpty()) {
						emptyView.setVisibility(View.VISIBLE);
						emptyView
								.setText("Advertisment package is not available in your region");
					}
				} else {
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setText("Something happen wrong");
				}
			}

			// parsing json object response
			private String extractJson(String contents) throws JSONException {
				JSONObject json = new JSONObject(contents);
				// A missing "status" key throws JSONException, which becomes the parsing-error
				// text. Any status other than "ok" returns an empty string with no packages, so
				// the user sees the no-packages-in-region message.
				if (json.getString("status").equalsIgnoreCase("ok")) {
					JSONArray jArr = json.getJSONArray("packages");
					for (int i = 0; i < jArr.length(); i++) {
						JSONObject jBean = jArr.getJSONObject(i);
						_list.add(BuzzUtils.getAdsfromJson(jBean));
					}
					return "";
				}
				return "";
			}

		}.execute();
	}

	/**
	 * The cast assumes the host is an AdsPackageListActivity.
	 */
	private AdsPackageListActivity getContext() {
		return (AdsPackageListActivity) getActivity();
	}

}
