// Stand-in for the QuickBlox SDK (a sign-in, chat and video-call service that cannot be had here):
// a session is always created.
package com.quickblox.module.auth;

import com.quickblox.core.QBCallback;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;

public class QBAuth {
    /** The application's own session. */
    public static void createSession(QBCallback callback) {
        QBCallbackImpl.answerLater(callback, new Result());
    }

    public static void createSession(String login, String password, QBCallback callback) {
        QBCallbackImpl.answerLater(callback, new Result());
    }
}
