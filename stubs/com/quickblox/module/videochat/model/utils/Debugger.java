// Stand-in for the QuickBlox SDK (a sign-in, chat and video-call service that cannot be had here).
package com.quickblox.module.videochat.model.utils;

import android.util.Log;

public class Debugger {
    public static void logConnection(String message) {
        Log.d("VideoChat", message);
    }
}
