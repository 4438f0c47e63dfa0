/*
 * Builds the slide-out menu: option labels from resources and a header with the stored user's
 * name, status and profile picture from default shared preferences. Choosing the logout label
 * calls Utility.onLogout. Any other row is mapped through a parallel values array to an integer
 * for the host SlideMenuActivity, and the name and settings views call its openProfile and
 * openSetting. updateView fills the header at creation and again when a result arrives for
 * PROFILE_VIEW.
 */
package com.mivolia.classified.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivolia.classified.R;
import com.mivolia.classified.SlideMenuActivity;
import com.mivolia.classified.adapters.SlideMenuAdapter;
import com.mivolia.classified.util.BuzzAppImageLoader;
import com.mivolia.classified.util.Utility;

@SuppressLint("NewApi")
public class SlideMenuFragment extends Fragment {

	/**
	 * Request code whose result makes onActivityResult refresh the header.
	 */
	private static final int PROFILE_VIEW = 0;

	private ImageView profileView, defaultProfileView;
	private TextView nameView, statusView;
	private SharedPreferences pref;

	private BuzzAppImageLoader iLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		View root = inflater.inflate(R.layout.slide_menu_layout, null);
		ListView listView = (ListView) root.findViewById(R.id.list);
		final String[] options = getResources().getStringArray(
				R.array.SLIDE_MENU_OPTION);
		SlideMenuAdapter adapter = new SlideMenuAdapter(getActivity(),
				R.layout.slide_menu_item, options);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Logout is matched by label text, not by position, so it may sit anywhere in the
				// options array.
				if (options[position].equals(getResources().getString(
						R.string.logout))) {
					Utility.onLogout(getActivity());
				} else {
					// The values array is indexed by the same position as the labels, each entry
					// must parse as an int, and the host activity must be a SlideMenuActivity for
					// the cast that follows; e.g. a value "3" at the tapped row passes 3 to
					// onItemSelected.
					String[] optionsValue = getResources().getStringArray(
							R.array.SLIDE_MENU_OPTION_VALUES);
					int optionIndex = Integer.parseInt(optionsValue[position]);
					((SlideMenuActivity)getActivity()).onItemSelected(optionIndex);
				}
			}
		});
		nameView = (TextView) root.findViewById(R.id.name);
		nameView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((SlideMenuActivity) getActivity()).openProfile();
			}
		});
		statusView = (TextView) root.findViewById(R.id.status);
		statusView.setText("");
		profileView = (ImageView) root.findViewById(R.id.profile_pic);
		defaultProfileView = (ImageView) root
				.findViewById(R.id.default_profile_pic);
		iLoader = new BuzzAppImageLoader(getActivity());
		iLoader.isSample = true;
		root.findViewById(R.id.settings).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((SlideMenuActivity) getActivity()).openSetting();
					}
				});
		updateView();
		return root;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case PROFILE_VIEW:
			updateView();
			break;

		default:
			break;
		}

	}

	private void updateView() {
		nameView.setText(pref.getString("name", ""));
		statusView.setText(pref.getString("status", ""));
		// A missing or empty imagepath shows the default picture; otherwise the loader shows the
		// stored path in profileView.
		if (pref.getString("imagepath", "").isEmpty()) {
			profileView.setVisibility(View.GONE);
			defaultProfileView.setVisibility(View.VISIBLE);
		} else {
			defaultProfileView.setVisibility(View.GONE);
			profileView.setVisibility(View.VISIBLE);
			iLoader.DisplayImage(pref.getString("imagepath", ""), profileView);
		}
	}

}
