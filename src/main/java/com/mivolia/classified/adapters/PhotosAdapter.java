/*
 * Fills each row with a photo's thumbnail, reusing the row's inflated view through a Holder kept
 * in its tag. A row whose thumbnail path is empty gets the launcher icon; any other row is handed
 * to the image loader, with the placeholder drawable set in the constructor.
 */
package com.mivolia.classified.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mivolia.classified.R;
import com.mivolia.classified.models.Photo;
import com.mivolia.classified.util.BuzzAppImageLoader;

import java.util.List;

public class PhotosAdapter extends ArrayAdapter<Photo> {

	private int resource;
	private List<Photo> list;
	private LayoutInflater inflater;
	private BuzzAppImageLoader iLoader;

	public PhotosAdapter(Context context, int resource, List<Photo> list) {
		super(context, resource, list);
		this.list = list;
		this.resource = resource;
		inflater = LayoutInflater.from(context);
		iLoader = new BuzzAppImageLoader(context);
		iLoader.isSample = true;
		iLoader.stub_id = R.drawable.album_thumb;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);

			Holder holder = new Holder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.imageView);
			convertView.setTag(holder);
		}
		// The holder is read from the tag for fresh and recycled rows alike, and each call assigns
		// a new image source, so a recycled row doesn't just keep the previous photo's settings.
		Holder holder = (Holder) convertView.getTag();
		Photo p = list.get(position);
		if (p.imageThumbPath.isEmpty()) {
			holder.imageView.setImageResource(R.drawable.ic_launcher);
		} else {
			iLoader.DisplayImage(p.imageThumbPath, holder.imageView);
		}

		return convertView;
	}

	private class Holder {
		ImageView imageView;
	}

}
