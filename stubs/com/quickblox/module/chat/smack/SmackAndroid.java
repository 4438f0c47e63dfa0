// Stand-in for the QuickBlox SDK (a sign-in, chat and video-call service that cannot be had here).
package com.quickblox.module.chat.smack;

import android.content.Context;

public class SmackAndroid {
    private static final SmackAndroid instance = new SmackAndroid();

    public static SmackAndroid init(Context context) {
        return instance;
    }
}
