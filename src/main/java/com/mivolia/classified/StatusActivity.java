package com.mivolia.classified;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.mivolia.classified.models.UserStatus;
import com.mivolia.classified.util.HttpCalls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Sets the user's status: typed, or one of the usual ones; the server first, then "status". */
public class StatusActivity extends BaseActivity {
	private SharedPreferences pref;
	private EditText statusEdit;
	private final List<UserStatus> presets = new ArrayList<UserStatus>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status);
		setTitle(R.string.update_status);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		statusEdit = (EditText) findViewById(R.id.status_edit);
		statusEdit.setText(pref.getString("status", "Available"));

		List<String> texts = new ArrayList<String>();
		for (String s : getResources().getStringArray(R.array.STATUS_OPTIONS)) {
			UserStatus status = new UserStatus();
			status._ID = String.valueOf(presets.size());
			status.status = s;
			presets.add(status);
			texts.add(s);
		}
		ListView list = (ListView) findViewById(R.id.status_list);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item1, texts));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onUpdateStatus(presets.get(position).status);
			}
		});
		findViewById(R.id.update_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String status = statusEdit.getText().toString().trim();
				if (status.isEmpty()) {
					statusEdit.setError("Status cannot be update as blank");
				} else {
					onUpdateStatus(status);
				}
			}
		});
	}

	private void onUpdateStatus(final String status) {
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog pDialog;

			@Override
			protected void onPreExecute() {
				pDialog = ProgressDialog.show(StatusActivity.this, "", getString(R.string.on_update_status));
			}

			@Override
			protected String doInBackground(Void... params) {
				HttpCalls request = new HttpCalls();
				try {
					request.onUpdateStatus(pref.getInt("user_id", 0) + "", status);
					JSONObject json = new JSONObject(request.contents);
					return json.getString("status");
				} catch (IOException e) {
					return getString(R.string.io_error);
				} catch (JSONException e) {
					return getString(R.string.json_parsing_error);
				}
			}

			@Override
			protected void onPostExecute(String result) {
				pDialog.dismiss();
				if (result.equalsIgnoreCase("ok")) {
					pref.edit().putString("status", status).commit();
					setResult(RESULT_OK);
					finish();
				} else {
					new AlertDialog.Builder(StatusActivity.this).setMessage(result).setPositiveButton(R.string.ok, null)
							.create().show();
				}
			}
		}.execute();
	}
}
