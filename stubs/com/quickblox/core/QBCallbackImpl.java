// Stand-in for the QuickBlox SDK (a sign-in, chat and video-call service that cannot be had here).
package com.quickblox.core;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.result.Result;

public class QBCallbackImpl implements QBCallback {

    @Override
    public void onComplete(Result result) {
    }

    @Override
    public void onComplete(Result result, Object context) {
    }

    /** Answers on the main thread, as the SDK does. */
    public static void answerLater(final QBCallback callback, final Result result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(result);
            }
        });
    }
}
