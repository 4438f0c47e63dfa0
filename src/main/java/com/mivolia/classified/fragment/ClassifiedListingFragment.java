/*
 * Displays classified listings fetched from a web API. Results are filtered by package ID and
 * optionally by country or category and a keyword, all read from the arguments that the
 * getInstance factories set. onCreateView binds the adapter to the shared list field and starts
 * getClassified. Its background task builds the request URL and parses the JSON reply into a
 * private list, which is merged into the shared list on the UI thread. Tapping a row opens
 * ClassifiedDetailActivity with that listing, and an error appears as a dialog only when no
 * listings were loaded.
 */
package com.mivolia.classified.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivolia.classified.ClassifiedDetailActivity;
import com.mivolia.classified.R;
import com.mivolia.classified.adapters.ClassifiedListAdapter;
import com.mivolia.classified.models.Classified;
import com.mivolia.classified.models.Countries;
import com.mivolia.classified.models.MainCategory;
import com.mivolia.classified.util.BuzzUtils;
import com.mivolia.classified.util.HttpCalls;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the list of classified listings
 **/
public class ClassifiedListingFragment extends Fragment {
	private ListView listView;
	private ProgressBar progressBar;
	private ClassifiedListAdapter adapter;
	private TextView emptyViewMsg;
	private SharedPreferences pref;
	/**
	 * Shared by every listing parsed in extractJson; it is switched to GMT before each format, so
	 * displayed dates are GMT dates whatever the device zone.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
	/**
	 * Backing list for the adapter; it changes only on the UI thread, cleared in onPreExecute and
	 * filled in onPostExecute.
	 */
	private List<Classified> list = new ArrayList<Classified>();

	/**
	 * Each factory stores package_id plus its optional filters under the keys that doInBackground
	 * reads back; doInBackground reads the arguments without a null check, so the fragment must be
	 * built through one of these.
	 */
	public static ClassifiedListingFragment getInstance(String packID) {
		ClassifiedListingFragment fragment = new ClassifiedListingFragment();
		Bundle args = new Bundle();
		args.putString("package_id", packID);
		fragment.setArguments(args);
		return fragment;
	}
	
	public static ClassifiedListingFragment getInstance(String packID, Countries country) {
		ClassifiedListingFragment fragment = new ClassifiedListingFragment();
		Bundle args = new Bundle();
		args.putString("package_id", packID);
		args.putSerializable("country", country);
		fragment.setArguments(args);
		return fragment;
	}
	
	
	public static ClassifiedListingFragment getInstance(String packID, MainCategory category) {
		ClassifiedListingFragment fragment = new ClassifiedListingFragment();
		Bundle args = new Bundle();
		args.putString("package_id", packID);
		args.putSerializable("category", category);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * The keyword is stored with putSerializable but read with getString, which works because a
	 * String is itself Serializable.
	 */
	public static ClassifiedListingFragment getInstance(String packID, MainCategory category, String keyword) {
		ClassifiedListingFragment fragment = new ClassifiedListingFragment();
		Bundle args = new Bundle();
		args.putString("package_id", packID);
		args.putSerializable("category", category);
		args.putSerializable("keyword", keyword);
		fragment.setArguments(args);
		return fragment;
	}
	
	public static ClassifiedListingFragment getInstance(String packID, Countries country, String keyword) {
		ClassifiedListingFragment fragment = new ClassifiedListingFragment();
		Bundle args = new Bundle();
		args.putString("package_id", packID);
		args.putSerializable("country", country);
		args.putSerializable("keyword", keyword);
		fragment.setArguments(args);
		return fragment;
	}
	
	public static ClassifiedListingFragment getInstance(String packID, String keyword) {
		ClassifiedListingFragment fragment = new ClassifiedListingFragment();
		Bundle args = new Bundle();
		args.putString("package_id", packID);
		args.putSerializable("keyword", keyword);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Does nothing when the view's layout params don't carry margins; requestLayout makes the new
	 * margins apply on the next layout pass.
	 */
	public static void setMargins (View v, int l, int t, int r, int b) {
	  if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
	    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
	    p.setMargins(l, t, r, b);
	    v.requestLayout();
	  }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.directory_listing_fragment,
				null);
		
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
		
		emptyViewMsg = (TextView) rootView.findViewById(R.id.empty_msg_view);
		emptyViewMsg.setText(getActivity().getResources()
				.getString(R.string.classified_empty_list_msg));

		adapter = new ClassifiedListAdapter(getContext(),
				R.layout.directory_list_item, list);
		listView = (ListView) rootView.findViewById(R.id.usersList);
		setMargins(listView, 0, 0, 0, 0);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(getContext(), ClassifiedDetailActivity.class);
				// position indexes list directly because the adapter was built over this same list
				// object.
				intent.putExtra("classified", list.get(position));
				startActivity(intent);
			}
		});

		// Every view creation starts a fresh fetch, and onPreExecute empties the old rows first.
		getClassified();

		return rootView;
	}

	/**
	 * Returns the host activity, which is null while the fragment is detached.
	 */
	private Activity getContext() {
		return getActivity();
	}

	private void getClassified() {
		new AsyncTask<Void, Void, String>() {
			private List<Classified> _list = new ArrayList<Classified>();
			// Captured on the UI thread when the task is created; doInBackground uses it to load
			// localized error strings.
			private Activity activity = getContext();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressBar.setVisibility(View.VISIBLE);
				emptyViewMsg.setVisibility(View.GONE);
				list.clear();
				adapter.notifyDataSetChanged();
			}

			@Override
			protected String doInBackground(Void... params) {
				Bundle extra = getArguments();
				
				// The query starts with the encoded package ID, then at most one of Location_ID or
				// Category_ID, with country winning when both keys exist; the keyword is appended
				// independently of either.
				String url = "http://listings.example/classifieds/API/api_list_classifieds_listings.php?Package_ID="
						+ Uri.encode(extra.getString("package_id"));
				
				if(extra.containsKey("country")) {
					Countries country = (Countries)
							extra.getSerializable("country");
					url += "&Location_ID="+country.ID;
				} else if(extra.containsKey("category")) {
					MainCategory category  = (MainCategory)
							extra.getSerializable("category");
					url += "&Category_ID="+category.ID;
				}
				
				if(extra.containsKey("keyword")) {
					url += "&Keyword="+Uri.encode(extra.getString("keyword"));
				}

				HttpCalls request = new HttpCalls();
				String result;
				// Each failure type maps to its own localized message, which onPostExecute shows
				// only when no listings were parsed.
				try {
					request.onGetExecute(url);
					result = extractJson(request.contents);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					result = activity.getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					result = activity.getString(R.string.io_error);
				} catch (JSONException e) {
					e.printStackTrace();
					result = activity.getString(R.string.json_parsing_error);
				}
				return result;
			}

			// Fills _list and returns "" on success, or the server's message ("Invalid
			// json" if it has none) when status is not "ok". A missing field throws JSONException,
			// and listings parsed before it stay in _list, which onPostExecute adds to list.
			private String extractJson(String contents) throws JSONException {
				JSONObject json = new JSONObject(contents);
				if(json.getString("status").equalsIgnoreCase("ok")) {
					JSONArray jarr = json.getJSONArray("listings");
					
					for (int i = 0; i < jarr.length(); i++) {
						json = jarr.getJSONObject(i);
						Classified classified  = new Classified();
						
						classified.code = json.getString("code");
						
						// The API gives seconds and Calendar needs milliseconds, e.g. 86400
						// becomes 86400000, which formats as 01/02/1970 in GMT.
						long date = json.getLong("date");
						date = date*1000;
						
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(date);
						
						sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
						classified.date = sdf.format(calendar.getTime());
						
						classified.description = json.getString("description").trim();
						classified.dofollow = json.getString("dofollow");
						classified.email = json.getString("email");
						classified.featured = json.getString("featured");
						classified.ID = json.getString("id");
						classified.phone = json.getString("phone");
						classified.ip = json.getString("ip");
						classified.link_category = json.getString("link_category");
						classified.location = json.getString("location");
						classified.name = json.getString("name");
						classified.status = json.getString("status");
						classified.title = json.getString("title");
						
						JSONArray imgJson = json.getJSONArray("images");
						for(int k=0; k < imgJson.length(); k++) {
							classified.imagesList.add(imgJson.getJSONObject(k).getString("original_url"));
							classified.thumbImagesList.add(imgJson.getJSONObject(k).getString("thumb_url"));
						}
						
						JSONObject jsonPack = json.getJSONObject("package");
						classified.subPack.active = jsonPack.getString("active");
						classified.subPack.description = jsonPack.getString("description");
						classified.subPack.featured = jsonPack.getString("featured");
						classified.subPack.follow = jsonPack.getString("follow");
						classified.subPack.ID = jsonPack.getString("id");
						classified.subPack.name = jsonPack.getString("name");
						classified.subPack.price = jsonPack.getString("price");
						
						// User details are attached only when isUser is "1" and UserDetail exists;
						// isUser is then set true when that user's ID differs from the stored
						// user_id (default 0).
						if(json.getString("isUser").equals("1") && json.has("UserDetail")) {
							classified.user = BuzzUtils.jsonToUser(json.getJSONObject("UserDetail"));
							if(classified.user._ID != pref.getInt("user_id", 0))
								classified.isUser = true;
						}
						
						_list.add(classified);
					}
				} else {
					return json.has("message") ? json.getString("message")
							: "Invalid json";
				}
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progressBar.setVisibility(View.GONE);
				// Listings parsed before a failure are still added, so any non-empty list is shown
				// and the error text is dropped.
				list.addAll(_list);

				if (list.size() > 0) {
					emptyViewMsg.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
				} else if (list.size() == 0) {
					// An empty list with a message shows the dialog; an empty list with "" means
					// the server returned no listings, so the empty-state text replaces the list.
					if (!result.equals("")) {
						showMessage(result);
					} else {
						emptyViewMsg.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
				}
			}

		}.execute();
	}

	private void showMessage(String message) {
		// Skips the dialog when the fragment is no longer added, since the task can finish after
		// it leaves its activity.
		if (!isAdded())
			return;
		new AlertDialog.Builder(getContext()).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create().show();
	}
}
