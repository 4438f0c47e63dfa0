// Stand-in for the QuickBlox SDK (a sign-in, chat and video-call service that cannot be had here):
// chat login always succeeds.
package com.quickblox.module.chat;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.module.chat.listeners.SessionCallback;
import com.quickblox.module.users.model.QBUser;

public class QBChatService {
    private static final QBChatService instance = new QBChatService();

    public static QBChatService getInstance() {
        return instance;
    }

    public void loginWithUser(QBUser user, final SessionCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onLoginSuccess();
            }
        });
    }

    public void startAutoSendPresence(int seconds) {
    }
}
