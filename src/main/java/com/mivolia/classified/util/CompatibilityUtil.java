package com.mivolia.classified.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.mivolia.classified.R;

import java.io.File;

public class CompatibilityUtil {
    /**
     * Returns whether or not the device should use a layout reserved for tablets.
     *
     * @param context Activity context (used to query resources)
     * @return Whether or not the device should use a layout reserved for tablets
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Converts DP (density-independent pixels, the standard unit Android uses for measurements)
     * to PX (pixels, used when the actual look of the UI is concerned)
     *
     * @param metrics Current DisplayMetrics object
     * @param dp      Number of DP's to convert to PX's
     * @return Input DP, converted to PX's
     */
    public static int dpToPx(DisplayMetrics metrics, int dp) {
        return Math.round(dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Gets the path to the app's directory, named after the app.
     * <p/>
     * If external storage is mounted, the folder is created in the root of
     * external storage; otherwise a private app directory is used.
     *
     * @param context Activity context (used to query resources w/ regards to the app name)
     * @return Path to the app's directory
     */
    public static String getDirectoryPath(Context context) {
        String directoryName = context.getResources().getString(R.string.app_name);

        File directory;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            directory = new File(Environment.getExternalStorageDirectory(), directoryName);
            if (!directory.exists()) {
                directory.mkdir();
            }
        } else {
            // Load another directory, probably local memory
            directory = context.getDir(directoryName, Context.MODE_PRIVATE);
        }

        return directory.getAbsolutePath();
    }
}
