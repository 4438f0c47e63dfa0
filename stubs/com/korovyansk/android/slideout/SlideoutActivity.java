// Small replacement for the korovyansk slideout library (not served by any registry): prepare()
// keeps a picture of the screen the menu slides over.
package com.korovyansk.android.slideout;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class SlideoutActivity {
    static Bitmap cover;
    static int width;
    static int direction;

    public static void prepare(Activity activity, int rootViewId, int widthPx, int direction) {
        View root = activity.findViewById(rootViewId);
        cover = null;
        if (root != null && root.getWidth() > 0 && root.getHeight() > 0) {
            cover = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(cover));
        }
        SlideoutActivity.width = widthPx;
        SlideoutActivity.direction = direction;
    }
}
