package com.mivolia.classified.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivolia.classified.FullPreviewActivity;
import com.mivolia.classified.R;
import com.mivolia.classified.util.BuzzAppImageLoader;

import java.util.ArrayList;
import java.util.List;

/** A classified's pictures in a pager; a tap opens them full screen at that picture. */
public class ClassifiedImagePreviewAdapter extends PagerAdapter {
	private final Context context;
	private final List<String> images;
	private final BuzzAppImageLoader iLoader;

	public ClassifiedImagePreviewAdapter(Context context, List<String> images) {
		this.context = context;
		this.images = images;
		iLoader = new BuzzAppImageLoader(context);
		iLoader.stub_id = R.drawable.dir_noimage;
		iLoader.isSample = true;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iLoader.DisplayImage(images.get(position), imageView);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FullPreviewActivity.class);
				intent.putStringArrayListExtra("classified_photos", new ArrayList<String>(images));
				intent.putExtra("current", position);
				context.startActivity(intent);
			}
		});
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
