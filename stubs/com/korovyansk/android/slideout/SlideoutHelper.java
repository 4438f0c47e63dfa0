// Small replacement for the korovyansk slideout library (not served by any registry): the menu
// activity shows the picture of the screen it came from, slid aside by the prepared width, with the
// menu in the container R.id.slideout_placeholder; close() slides it back and finishes the menu.
package com.korovyansk.android.slideout;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SlideoutHelper {
    private static final int DURATION = 300;
    private final Activity activity;
    private ImageView coverView;
    private int offset;

    public SlideoutHelper(Activity activity) {
        this.activity = activity;
    }

    public void activate() {
        FrameLayout root = new FrameLayout(activity);
        FrameLayout menu = new FrameLayout(activity);
        menu.setId(activity.getResources().getIdentifier("slideout_placeholder", "id", activity.getPackageName()));
        coverView = new ImageView(activity);
        coverView.setScaleType(ImageView.ScaleType.FIT_START);
        coverView.setImageBitmap(SlideoutActivity.cover);
        root.addView(menu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(coverView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        offset = Math.max(screen - SlideoutActivity.width, 0) * (SlideoutActivity.direction == 0 ? -1 : 1);
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    public void open() {
        coverView.setTranslationX(offset);
        TranslateAnimation slide = new TranslateAnimation(-offset, 0, 0, 0);
        slide.setDuration(DURATION);
        coverView.startAnimation(slide);
    }

    public void close() {
        coverView.setTranslationX(0);
        TranslateAnimation slide = new TranslateAnimation(offset, 0, 0, 0);
        slide.setDuration(DURATION);
        coverView.startAnimation(slide);
        coverView.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, DURATION);
    }
}
