// Stand-in for Google Cloud Messaging (a push service that cannot be had here). register() hands out
// this device's registration id; deliver() fetches the pushes the replacement server keeps for that
// id and hands each to the app as the com.google.android.c2dm.intent.RECEIVE broadcast.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    /** Where the pushes are fetched from; the hosts file points it at this machine. */
    public static String pushServer = "http://service.example/gcm/pull";

    private static final String registrationId = "dev-" + UUID.randomUUID();

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        return registrationId;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    /** Delivers this device's waiting pushes to the app; returns how many there were. */
    public static int deliver(Context context) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(pushServer + "?Register_Device_ID="
                + URLEncoder.encode(registrationId, "UTF-8")).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            JSONArray pushes = new JSONObject(out.toString("UTF-8")).getJSONArray("pushes");
            for (int i = 0; i < pushes.length(); i++) {
                JSONObject data = pushes.getJSONObject(i);
                Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
                intent.setPackage(context.getPackageName());
                for (Iterator<String> keys = data.keys(); keys.hasNext();) {
                    String key = keys.next();
                    intent.putExtra(key, data.getString(key));
                }
                context.sendBroadcast(intent);
            }
            return pushes.length();
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        } finally {
            c.disconnect();
        }
    }
}
