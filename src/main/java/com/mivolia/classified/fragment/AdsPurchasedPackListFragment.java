/*
 * Shows the current user's purchased ad packages in a list loaded over HTTP. A load starts from
 * onActivityCreated, and again each time setUserVisibleHint reports the fragment visible, but only
 * when a connection is detected; otherwise a no-connection dialog appears. onLoadingList runs an
 * AsyncTask that parses the JSON response in the background into a task-local list. On the UI
 * thread it then copies that list into the shared list field that backs the adapter. When the host
 * is AdsAddBannerActivity, used packages are dropped, and tapping a row passes the chosen package,
 * the whole list and its index back to that activity.
 */
package com.mivolia.classified.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivolia.classified.AdsAddBannerActivity;
import com.mivolia.classified.R;
import com.mivolia.classified.adapters.AdsPurchasedPackListAdapter;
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

public class AdsPurchasedPackListFragment extends Fragment {

	
	private AdsPurchasedPackListAdapter adapter;
	private ConnectionDetector cd;
	private AlertDialogManager noConnDialog;
	private ListView listView;
	private TextView emptyView;
	private ProgressBar progressBar;
	/**
	 * Backing list handed to the adapter; it is only changed in place through clear and add, so
	 * the adapter keeps reading the same instance.
	 */
	private ArrayList<AdsPackage> list = new ArrayList<AdsPackage>();
	private SharedPreferences pref;
	private int selIndex;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ads_pack_list_screen_layout, null);
		
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		emptyView = (TextView)view.findViewById(R.id.empty_msg_view);
		// Default empty message; onPostExecute replaces it with either an error text or a fixed
		// no-packages message before showing the view.
		emptyView.setText(R.string.no_album);
		progressBar = (ProgressBar)view.findViewById(R.id.progress);
		
		listView = (ListView)view.findViewById(R.id.usersList);
		adapter = new AdsPurchasedPackListAdapter(getContext(), R.layout.ads_package_item, list);
		listView.setAdapter(adapter);
		listView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id)
			{
				// In any host other than AdsAddBannerActivity a tap does nothing.
				if(getActivity() instanceof AdsAddBannerActivity){
					((AdsAddBannerActivity)getActivity()).onShowAddBannerScreen(list.get(index), list, index);
				}
			} 
			
		});
		
		cd = new ConnectionDetector(getContext());
		noConnDialog = new AlertDialogManager();
		
		// The inflated layout is wrapped in a padded LinearLayout, so the view returned to the
		// framework is the wrapper and not the inflated view.
		LinearLayout ll = new LinearLayout(getContext());
		ll.setPadding(10, 10, 10, 10);
		ll.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return ll;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// cd is null until onCreateView has run, so a visibility hint that arrives before the view
		// exists starts nothing; in that case onActivityCreated performs the first load.
		if(isVisibleToUser && cd != null){
			if(cd.isConnectingToInternet())
			{
				onLoadingList();
			}
			else
			{
				showNoConnection();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(cd.isConnectingToInternet())
		{
			onLoadingList();
		}
		else
		{
			showNoConnection();
		}
		
	}

	private void showNoConnection() {
		noConnDialog.showAlertDialog(getContext(), getString(R.string.no_connection_title), getString(R.string.no_connection_msg), false);
	}

	private void onLoadingList() {
		new AsyncTask<Void, Void, String>(){
			
			// Parsed packages collect here off the UI thread and are copied into list only in
			// onPostExecute, so the adapter's data is never changed from the background thread.
			List<AdsPackage> _list = new ArrayList<AdsPackage>();
			
			
			protected void onPreExecute() {
				super.onPreExecute();
				progressBar.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				
				// list is cleared and the adapter notified before the request, so old rows
				// disappear while the spinner shows.
				_list = new ArrayList<AdsPackage>();
				list.clear();
				adapter.notifyDataSetChanged();
			}
			
			@Override
			protected String doInBackground(Void... params) {
				
				// user_id falls back to 0 when the preference is missing, and isAll is always sent
				// as 0.
				String url = "http://api.example/classifieds/API/api_advertisement_package_list.php?User_ID=" + pref.getInt("user_id", 0) + "&isAll=0";
				
				String result = "";
				
				HttpCalls request = new HttpCalls(); 
				try
				{
					request.onGetExecute(url);
					
					// extractJson returns "" after a parse; each exception branch puts a message
					// in result instead, and onPostExecute shows that message only when no
					// packages were parsed.
					result = extractJson(request.contents);
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
					result = getString(R.string.json_parsing_error);
				} 
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
					result = e.getMessage();
				} 
				catch (IOException e)
				{
					e.printStackTrace();
					result = e.getMessage();
				}
				
				return result;
			}

			private String extractJson(String contents) throws JSONException {
				
				JSONObject json = new JSONObject(contents);
				
				// A status other than "ok" (case ignored) leaves _list empty, which onPostExecute
				// reports as no packages; a missing status key throws JSONException and yields the
				// parsing-error string.
				if(json.getString("status").equalsIgnoreCase("ok")){
					
					JSONArray jArr = json.getJSONArray("packages");
					
					for(int i = 0; i < jArr.length(); i++){
						AdsPackage ads = BuzzUtils.getAdsfromJson(jArr.getJSONObject(i));
						// Example: three packages, one with isUsed set, give two rows under
						// AdsAddBannerActivity and three rows in any other host.
						if((getActivity() instanceof AdsAddBannerActivity) && !ads.isUsed)
							_list.add(ads);
						else if(!(getActivity() instanceof AdsAddBannerActivity))
							_list.add(ads);
					}
					
					return "";
				}
				return "";
			}
			
			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);
				progressBar.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
				
				// list is replaced only when something was parsed; otherwise it stays as cleared
				// in onPreExecute and the empty view explains why.
				if(_list.size() > 0)
				{
					list.clear();
					for(AdsPackage adsPack : _list){
						list.add(adsPack);
					}
					adapter.notifyDataSetChanged();
				}
				else
				{
					// A non-empty result is an exception message shown as-is; an empty result with
					// nothing parsed gives the fixed no-packages text.
					if(result != null){
						if(!result.isEmpty()){
							emptyView.setVisibility(View.VISIBLE);
							emptyView.setText(result);
						}
						else if(list.size() == 0 && result.isEmpty()){
							emptyView.setVisibility(View.VISIBLE);
							emptyView.setText("You don't have Ads package");
						}
					}
					else{
						emptyView.setVisibility(View.VISIBLE);
						emptyView.setText("Something happen wrong");
					}
				}
			}
		}.execute();
	}
	
	public void showMessage(String message)
	{
		new AlertDialog.Builder(getContext())
		.setMessage(message)
		.setPositiveButton(R.string.ok, null)
		.create().show();
	}

	/**
	 * Shadows Fragment.getContext() with the hosting Activity, which is null while the fragment is
	 * detached.
	 */
	private Activity getContext() {
		return getActivity();
	}
	
}
