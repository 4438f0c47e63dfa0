// Stand-in for the QuickBlox SDK (a sign-in, chat and video-call service that cannot be had here):
// sign-up succeeds and hands out user ids; updates succeed.
package com.quickblox.module.users;

import com.quickblox.core.QBCallback;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserResult;

import java.util.concurrent.atomic.AtomicInteger;

public class QBUsers {
    private static final AtomicInteger nextId = new AtomicInteger(500001);

    public static void signUpSignInTask(QBUser user, QBCallback callback) {
        user.setId(nextId.getAndIncrement());
        QBCallbackImpl.answerLater(callback, new QBUserResult(user));
    }

    public static void updateUser(QBUser user, QBCallback callback) {
        QBCallbackImpl.answerLater(callback, new QBUserResult(user));
    }
}
