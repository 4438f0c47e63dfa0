/*
 * Shows a swipeable full-screen pager of photos, starting at the "current" index from the intent.
 * The photo list comes from one of three extras. "classified_photos" supplies plain path strings,
 * which are wrapped in Photo objects. When "chat_photos" is present, the Photo list comes from
 * "photos" and the adapter is told to display from "device". Otherwise the list from "photos" is
 * used as is.
 */
package com.mivolia.classified;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.mivolia.classified.adapters.PhotoPreviewAdapter;
import com.mivolia.classified.models.Photo;

import java.util.ArrayList;

public class FullPreviewActivity extends BaseActivity {
	private ArrayList<Photo> list = new ArrayList<Photo>();
	private int current;
	private SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_preview_full);
		
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		Bundle extra = getIntent().getExtras();
		// A missing "current" extra reads as 0, the first page.
		current = extra.getInt("current");
		PhotoPreviewAdapter fpAdapter = null;

		if (extra.containsKey("classified_photos")) {

			@SuppressWarnings("unchecked")
			ArrayList<String> paths = (ArrayList) extra
					.getParcelableArrayList("classified_photos");

			for (String path : paths) {
				Photo p = new Photo();
				p.imagePath = path;
				list.add(p);
			}
			fpAdapter = new PhotoPreviewAdapter(getContext(), list);

		} else if(extra.containsKey("chat_photos")){
			list = extra.getParcelableArrayList("photos");
		    fpAdapter = new PhotoPreviewAdapter(getContext(), list);
		    fpAdapter.setDisplayFrom("device");
		}else {

			list = extra.getParcelableArrayList("photos");
			fpAdapter = new PhotoPreviewAdapter(getContext(), list);
		}

		
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(fpAdapter);
		// Jumps to the requested page with a smooth scroll.
		pager.setCurrentItem(current, true);

	}
	
	private FullPreviewActivity getContext() {
		return FullPreviewActivity.this;
	}

}
