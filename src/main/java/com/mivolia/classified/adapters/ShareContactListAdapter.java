/*
 * Lists contacts as checkable rows for choosing whom to share with. The selection lives in each
 * Users object's isSelected flag rather than in the views, so it survives rows being rebuilt. A
 * click flips the flag on the user stored in the row's tag and asks the list to redraw.
 */
package com.mivolia.classified.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.mivolia.classified.R;
import com.mivolia.classified.models.Users;

import java.util.List;

public class ShareContactListAdapter extends BaseAdapter {

	private static final String TAG = "ContactsListAdapter";
	private List<Users> list;
	private Context context;
	private SharedPreferences pref;
	private LayoutInflater inflate;

	public ShareContactListAdapter(Context _context, List<Users> list) {
		this.list = list;
		this.context = _context;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The context must be an Activity, because the inflater is obtained through a cast to
		// Activity.
		inflate = ((Activity) context).getLayoutInflater();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// A new row is inflated on every call and the recycled view is ignored, so the check state
		// comes only from setChecked below.
		View view = inflate.inflate(R.layout.share_contact_item, null);
		final Users u = list.get(position);
		String label = u.fullName.trim();
		if (label.length() >= 0) {
			final CheckedTextView textView = (CheckedTextView) view
					.findViewById(R.id.text1);
			textView.setText(label);
			textView.setTag(list.get(position));
			textView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Toggle the selection of the tagged contact
					Users u = (Users) v.getTag();
					CheckedTextView ctv = (CheckedTextView) v;
					u.isSelected = !u.isSelected;

					ctv.setChecked(u.isSelected);
					// Redrawing rebuilds every row from the model flags, which keeps the check
					// marks in step with the selections.
					notifyDataSetChanged();
				}
			});
			textView.setChecked(u.isSelected);
		}
		return view;
	}

}
