package com.mivolia.classified;

import android.app.ActionBar;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivolia.classified.adapters.StorageListAdapter;
import com.mivolia.classified.models.StorageDetails;
import com.mivolia.classified.util.BuzzUtils;
import com.mivolia.classified.util.HttpCalls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The storage plans, the current one marked; a larger one can be bought. Reloads when shown. */
public class StorageActivity extends BaseActivity {
	private final List<StorageDetails> list = new ArrayList<StorageDetails>();
	private StorageListAdapter adapter;
	private ProgressBar progressBar;
	private TextView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_storage);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.storage);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		progressBar = (ProgressBar) findViewById(R.id.progress);
		emptyView = (TextView) findViewById(R.id.empty_msg_view);
		adapter = new StorageListAdapter(this, R.layout.storage_list_item, list);
		adapter.setMyStorageDetails(new StorageDetails());
		((ListView) findViewById(R.id.usersList)).setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadPlans();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadPlans() {
		final int userId = PreferenceManager.getDefaultSharedPreferences(this).getInt("user_id", 0);
		progressBar.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, String>() {
			private final List<StorageDetails> plans = new ArrayList<StorageDetails>();

			@Override
			protected String doInBackground(Void... params) {
				HttpCalls request = new HttpCalls();
				try {
					request.onGetExecute("http://classifieds.example/classifieds/API/api_list_storage_package.php?User_ID="
							+ userId);
					JSONObject json = new JSONObject(request.contents);
					if (!json.getString("status").equalsIgnoreCase("ok")) {
						return json.has("message") ? json.getString("message") : "Invalid response";
					}
					JSONArray packages = json.getJSONArray("packages");
					for (int i = 0; i < packages.length(); i++) {
						plans.add(BuzzUtils.getStoragefromJson(packages.getJSONObject(i)));
					}
					return "";
				} catch (IOException e) {
					return getString(R.string.io_error);
				} catch (JSONException e) {
					return getString(R.string.json_parsing_error);
				}
			}

			@Override
			protected void onPostExecute(String result) {
				progressBar.setVisibility(View.GONE);
				list.clear();
				list.addAll(plans);
				StorageDetails mine = new StorageDetails();
				for (StorageDetails plan : plans) {
					if (plan.isPurchased) {
						mine = plan;
					}
				}
				adapter.setMyStorageDetails(mine);
				adapter.notifyDataSetChanged();
				emptyView.setText(result);
				emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
			}
		}.execute();
	}
}
