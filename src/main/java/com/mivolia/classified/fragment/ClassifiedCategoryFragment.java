/*
 * Lists classified categories under the category_id passed to getInstance, fetched as a JSON array
 * over HTTP. onActivityCreated checks connectivity and either starts ClassifiedListTask or shows a
 * no-connection dialog. The task clears the shared list, then parses entries on a background
 * thread into its own list. On the UI thread it appends them to the list that backs the adapter. A
 * tap goes through ClassifiedActivity to either the sub-category screen or the category's
 * classifieds, so the host must be that activity.
 */
package com.mivolia.classified.fragment;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.mivolia.classified.adapters.MainCategoryListAdapter;
import com.mivolia.classified.models.MainCategory;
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

public class ClassifiedCategoryFragment extends Fragment {

	private ListView listView;
	private TextView emptyViewMsg;
	private ProgressBar progressBar;
	private List<MainCategory> list = new ArrayList<MainCategory>();
	private MainCategoryListAdapter adapter;
	private ConnectionDetector cd;
	private AlertDialogManager noConnDialog;
	private ClassifiedListTask classListTask;
	
/**
 * Only category_id is read by the code here; package_id is stored in the arguments next to it.
 */
public static ClassifiedCategoryFragment getInstance(String packID, String categoryID){
		
		ClassifiedCategoryFragment fragment = new ClassifiedCategoryFragment();
		
		Bundle args = new Bundle();
		args.putString("package_id", packID);
		args.putString("category_id", categoryID);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.directory_listing_fragment, null);
		progressBar = (ProgressBar)view.findViewById(R.id.progress);
		emptyViewMsg = (TextView)view.findViewById(R.id.empty_msg_view);
		
		adapter = new MainCategoryListAdapter(getActivity(), R.layout.simple_list_item1, list);
		
		listView = (ListView)view.findViewById(R.id.usersList);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) 
			{
				// The cast assumes the host is ClassifiedActivity; with any other host the first
				// tap throws ClassCastException.
				if(list.get(index).hasSubCategory){
					((ClassifiedActivity)getContext()).getSubCategoryFragment(list.get(index));
				}
				else{
					((ClassifiedActivity)getContext()).getCategoryClassified(list.get(index));
				}
				
			}
		});
		
		listView.setAdapter(adapter);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		cd = new ConnectionDetector(getContext());
		noConnDialog = new AlertDialogManager();
		
		if(cd.isConnectingToInternet())
		{
			getCategoryList();
		}
		else
		{
			showNoConnection();
		}
	}

	private void showNoConnection() {
		noConnDialog.showAlertDialog(getContext(), getString(R.string.no_connection_title), getString(R.string.no_connection_msg), false);
	}
	
	private void getCategoryList() {
		// classListTask is non-null while a load is running, so a second call does nothing until
		// onPostExecute resets the field.
		if(classListTask == null)
		{
			classListTask = new ClassifiedListTask();
			classListTask.execute();
		}
	}
	
	private Activity getContext()
	{
		return getActivity();
	}
	
	public void showMessage(String message)
	{
		// Skipped once the fragment is detached, because the dialog builder needs the host
		// activity as its context.
		if(!isAdded())
			return;
		new AlertDialog.Builder(getContext())
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, null)
		.create().show();
	}
	
	private class ClassifiedListTask extends AsyncTask<Void, Void, String>
	{
		private List<MainCategory> _list = new ArrayList<MainCategory>();
		/**
		 * Captured when the task is constructed on the UI thread, so doInBackground can look up
		 * error strings without calling getActivity() from the background thread.
		 */
		private Activity activity = getContext();

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			emptyViewMsg.setVisibility(View.GONE);
			
			list.clear();
			adapter.notifyDataSetChanged();
		}

		@Override
		protected String doInBackground(Void... params) 
		{
			// Reads getArguments(), so the fragment has to be created through getInstance; without
			// arguments this line throws NullPointerException.
			String url = "http://api.example/classifieds/API/api_list_classifieds_categories.php?Category_ID=" + getArguments().getString("category_id");
			
			String status = null;
			
			HttpCalls calls = new HttpCalls();
			try 
			{
				calls.onGetExecute(url);
				
				// A successful parse yields "", and each caught exception yields a localized
				// message that onPostExecute shows in a dialog when no categories were parsed.
				status = extractJson(calls.contents);
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
				status = activity.getString(R.string.clientprotocol_error);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				status = activity.getString(R.string.io_error);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				status = activity.getString(R.string.json_parsing_error);
			}
			
			return status;
		}

		private String extractJson(String contents) throws JSONException 
		{
				// The response body must be a top-level JSON array; any other shape raises
				// JSONException and yields the parsing-error message.
				JSONArray jArr = new JSONArray(contents);
				for(int i = 0; i < jArr.length(); i++){
					MainCategory m = BuzzUtils.jsonToClassifiedCategory(jArr.getJSONObject(i));
					// Entries whose ID is "0" are skipped; for example, four entries with one ID
					// of "0" produce three rows.
					if(!m.ID.equals("0"))
						_list.add(m);
				}
				
				return "";
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			
			progressBar.setVisibility(View.GONE);
			// addAll appends rather than replaces; list is empty at this point because
			// onPreExecute cleared it.
			list.addAll(_list);
			
			if(list.size() > 0){
				emptyViewMsg.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
			}
			else if(list.size() == 0)
			{
				// With no rows, a non-empty result is an error shown in a dialog, while "" means
				// the server returned no usable categories and the empty view is shown instead.
				if(!result.equals(""))
					showMessage(result);
				else
				{
					emptyViewMsg.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			}
			
			// Reset last so that a later getCategoryList call can start a new load.
			classListTask = null;
		}
	}
}
