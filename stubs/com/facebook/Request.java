// Stand-in for the Facebook SDK 3.x (a sign-in service that cannot be had here). The signed-in user
// and their friends come from a setting, the system property "facebook.user", a JSON object such as
// {"id":"100","name":"Ann Lee","email":"ann@example.com","friends":[{"id":"101","name":"Bob"}]}.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    static JSONObject signedInUser() {
        String setting = System.getProperty("facebook.user");
        try {
            return setting == null || setting.isEmpty() ? null : new JSONObject(setting);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns nothing, unlike the SDK's RequestAsyncTask; with no signed-in user it gives a null
     * user and an empty Response, where the SDK would carry an error in the Response.
     */
    public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
        final JSONObject me = session.isOpened() ? signedInUser() : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me == null ? null : new GraphUser(me), new Response());
            }
        });
    }

    public static void executeMyFriendsRequestAsync(Session session, final GraphUserListCallback callback) {
        final List<GraphUser> friends = new ArrayList<GraphUser>();
        JSONObject me = session.isOpened() ? signedInUser() : null;
        JSONArray list = me == null ? null : me.optJSONArray("friends");
        for (int i = 0; list != null && i < list.length(); i++) {
            friends.add(new GraphUser(list.optJSONObject(i)));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(friends, new Response());
            }
        });
    }
}
