// Stand-in for the Facebook SDK 3.x (a sign-in service that cannot be had here). Opening a session
// starts the stand-in LoginActivity for result, as the SDK starts its login screen; the host's
// onActivityResult hands the answer back through onActivityResult here.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private StatusCallback callback;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        final Activity activity;
        StatusCallback callback;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        /**
         * Permissions are ignored here; the SDK requests and records them.
         */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = activeSession != null && !activeSession.isClosed() ? activeSession : new Session();
        setActiveSession(session);
        session.callback = callback;
        if (session.isOpened()) {
            session.notifyState();
        } else if (allowLoginUI) {
            session.startLogin(activity);
        }
        return session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public void openForRead(OpenRequest request) {
        callback = request.callback;
        startLogin(request.activity);
    }

    private void startLogin(Activity activity) {
        state = SessionState.OPENING;
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), DEFAULT_AUTHORIZE_ACTIVITY_CODE);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
            return false;
        }
        state = resultCode == Activity.RESULT_OK ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
        notifyState();
        return true;
    }

    private void notifyState() {
        if (callback == null) {
            return;
        }
        final StatusCallback cb = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.call(Session.this, state, null);
            }
        });
    }

    public void closeAndClearTokenInformation() {
        close();
    }

    /**
     * Only sets the state: the status callback is not called, while the SDK reports the change to
     * it; closeAndClearTokenInformation therefore clears no stored token here either.
     */
    public void close() {
        state = SessionState.CLOSED;
    }
}
