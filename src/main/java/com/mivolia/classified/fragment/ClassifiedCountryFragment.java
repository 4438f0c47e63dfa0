/*
 * Lists classified locations under the location_id passed to getInstance, fetched as a JSON array
 * over HTTP. onActivityCreated checks connectivity and either starts CountrySync or shows a
 * no-connection dialog. CountrySync clears the shared list, parses entries into its own list on a
 * background thread, and then appends them on the UI thread to the list that backs the adapter.
 * Tapping a row with hasLocation opens the state screen through ClassifiedActivity; other rows
 * open that location's classifieds.
 */
package com.mivolia.classified.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivolia.classified.ClassifiedActivity;
import com.mivolia.classified.R;
import com.mivolia.classified.adapters.CountriesListAdapter;
import com.mivolia.classified.models.Countries;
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

public class ClassifiedCountryFragment extends Fragment {

	private ListView listView;
	private TextView emptyViewMsg;
	private ProgressBar progressBar;
	private List<Countries> list = new ArrayList<Countries>();
	private CountriesListAdapter adapter;
	private ConnectionDetector cd;
	private AlertDialogManager noConnDialog;
	private CountrySync countrySync;
	
	/**
	 * Only location_id is read by the code here; package_id is stored next to it.
	 */
	public static ClassifiedCountryFragment getInstance(String packID, String locationID){
		
		ClassifiedCountryFragment fragment = new ClassifiedCountryFragment();
		
		Bundle args = new Bundle();
		args.putString("package_id", packID);
		args.putString("location_id", locationID);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.directory_listing_fragment, null);
		progressBar = (ProgressBar)view.findViewById(R.id.progress);
		emptyViewMsg = (TextView)view.findViewById(R.id.empty_msg_view);
		
		listView = (ListView)view.findViewById(R.id.usersList);
		adapter = new CountriesListAdapter(getActivity(), R.layout.simple_list_item1, list);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) 
			{
				// The cast assumes the host is ClassifiedActivity; with any other host the first
				// tap throws ClassCastException.
				if(list.get(index).hasLocation){
					((ClassifiedActivity)getContext()).getStateFragment(list.get(index));
				}
				else{
					((ClassifiedActivity)getContext()).getCountryClassified(list.get(index));
				}
			}
		});
		
		listView.setAdapter(adapter);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		cd = new ConnectionDetector(getContext());
		noConnDialog = new AlertDialogManager();
		
		if(cd.isConnectingToInternet())
		{
			getCountryList();
		}
		else
		{
			showNoConnection();
		}
	}
	
	private Activity getContext()
	{
		return getActivity();
	}

	private void showNoConnection() 
	{
		noConnDialog.showAlertDialog(getContext(), getString(R.string.no_connection_title), getString(R.string.no_connection_msg), false);
	}

	private void getCountryList() 
	{
		// countrySync stays non-null while a load runs, so repeated calls start nothing until
		// onPostExecute clears it.
		if(countrySync == null){
			countrySync = new CountrySync();
			countrySync.execute();
		}
	}
	
	public void showMessage(String message)
	{
		// Errors reuse noConnDialog with an empty title; when the fragment is detached nothing is
		// shown.
		if(isAdded())
			noConnDialog.showAlertDialog(getContext(), "", message, false);
	}
	
	private class CountrySync extends AsyncTask<Void, Void, String>
	{
		private List<Countries> _list = new ArrayList<Countries>();
		/**
		 * Captured on the UI thread when the task is built, so doInBackground can resolve error
		 * strings without calling getActivity().
		 */
		private Activity activity = getContext();

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			// Rows are cleared before the spinner appears, so stale locations are not shown during
			// the load.
			list.clear();
			adapter.notifyDataSetChanged();
			
			progressBar.setVisibility(View.VISIBLE);
			emptyViewMsg.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(Void...params) 
		{
			HttpCalls call = new HttpCalls();
			String result = "";
			try 
			{
				// getArguments() must be non-null, so the fragment has to come from getInstance.
				String url = "http://api.example/classifieds/API/api_list_classifieds_locations.php?Location_ID=" + getArguments().getString("location_id");
				
				call.onGetExecute(url);
				// parseJson returns "" on success; the catch blocks replace result with a
				// localized error that onPostExecute shows only when nothing was parsed.
				result = parseJson(call.contents);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				result = activity.getString(R.string.json_parsing_error);
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
				result = activity.getString(R.string.clientprotocol_error);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				result = activity.getString(R.string.io_error);
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			
			progressBar.setVisibility(View.GONE);
			// Appends to list, which is empty here because onPreExecute cleared it.
			list.addAll(_list);
			
			if(list.size() > 0){
				emptyViewMsg.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
			}
			else if(list.size() == 0)
			{
				// With no rows, a non-empty result is an error shown as a dialog, while "" means
				// no usable locations and the empty view is shown instead.
				if(!result.equals(""))
					showMessage(result);
				else
				{
					emptyViewMsg.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			}
			
			// Cleared last so that getCountryList can start another load.
			countrySync = null;
		}

		private String parseJson(String contents) throws JSONException
		{
				// The response must be a top-level JSON array; an object or other text throws
				// JSONException.
				JSONArray jArr = new JSONArray(contents);
				
				for(int i = 0;i < jArr.length(); i++)
				{
					Countries country = BuzzUtils.jsonToClassifiedCountry(jArr.getJSONObject(i));
					// Locations whose ID is "0" are left out; for example, five entries with one
					// ID of "0" give four rows.
					if(!country.ID.equals("0"))
						_list.add(country);
				}
				
				return "";
		}
	}
}
