package com.mivolia.classified.customviews;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The bottom ad strip. No ad service can be had here, so it is a plain strip; resumeAds and
 * pauseAds start and stop its showing with the screen.
 */
public class BuzzAppAdView extends TextView {
	private boolean running;

	public BuzzAppAdView(Context context) {
		super(context);
		setText("Advertisement");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(0x45, 0x5A, 0x64));
		setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}

	public void resumeAds() {
		running = true;
	}

	public void pauseAds() {
		running = false;
	}
}
