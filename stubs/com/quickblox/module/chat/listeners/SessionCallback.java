// Stand-in for the QuickBlox SDK (a sign-in, chat and video-call service that cannot be had here).
package com.quickblox.module.chat.listeners;

public interface SessionCallback {
    void onLoginSuccess();

    void onLoginError(String error);
}
