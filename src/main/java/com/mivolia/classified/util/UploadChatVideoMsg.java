/*
 * Uploads one chat video message as a multipart POST on a background thread, with the same
 * sequence as the image upload plus a duration field and an optional thumbnail path. The
 * constructor chooses a "sent" video folder and creates it. doInBackground posts the SingleChat
 * fields with the file at mediaPath, and extractJsonResponse turns the JSON reply into "success",
 * the server's message or "Invalid response", recording the message id, thumbnail and server video
 * path. On the main thread, onPostExecute relocates the local file and tells the
 * OnChatVideoUploaded listener, while onCancelled and taskCancel handle cancellation.
 */
package com.mivolia.classified.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.mivolia.classified.R;
import com.mivolia.classified.listeners.OnChatVideoUploaded;
import com.mivolia.classified.models.SingleChat;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadChatVideoMsg extends AsyncTask<HttpResponse, Integer, String> {

    private static final String TAG = UploadChatVideoMsg.class.getSimpleName();

    /**
     * Fields rather than locals so taskCancel can abort the request and shut the client down while
     * doInBackground is blocked in execute.
     */
    private HttpClient httpClient;
    private HttpPost httpPost;

    private OnChatVideoUploaded callback;
    private SingleChat chatMsg;
    private String urlStr;
    /**
     * Server path of the uploaded video, filled only on an "ok" reply; its hashCode names the
     * local copy in onPostExecute.
     */
    private String videoPath;
    private File cacheDir;

    public UploadChatVideoMsg(Context context, SingleChat chatMsg,
	    OnChatVideoUploaded callback) {

	this.callback = callback;
	this.chatMsg = chatMsg;

	urlStr = "http://chat-service.example/classifieds/API/api_send_chat_request.php";

	// The folder is on external storage only when that is mounted, otherwise under the app cache;
	// File(File, String) resolves "/media/video/sent" beneath the parent despite the leading
	// slash.
	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	    cacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
		    context.getString(R.string.app_name) + "/media/video/sent");
	} else {
	    cacheDir = new File(context.getCacheDir(), "/media/video/sent");
	}

	// mkdirs creates missing parents too, such as the app-name folder.
	if (!cacheDir.exists()) {
	    cacheDir.mkdirs();
	}

	// don't scan the cache folder
	BuzzUtils.createNoMedia(cacheDir);
    }

    @Override
    protected String doInBackground(HttpResponse... params) {

	String result = null;

	httpClient = new DefaultHttpClient();

	HttpContext httpContext = new BasicHttpContext();
	httpPost = new HttpPost(urlStr);

	try {

	    // The listener discards its transferred byte counts, so no progress is published.
	    CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {

		@Override
		public void transferred(long num) {
		}
	    });

	    multipartContent.addPart("Sender_User_ID", new StringBody(chatMsg.sender));
	    multipartContent.addPart("Receiver_User_ID", new StringBody(chatMsg.receiver));
	    String datetime = Utility.getUniversalDate(chatMsg.msgTime);
	    multipartContent.addPart("Datetime", new StringBody(datetime));
	    multipartContent.addPart("Push_Flag", new StringBody("Yes"));
	    multipartContent.addPart("Message_Type", new StringBody(chatMsg.messageType));
	    File file = new File(chatMsg.mediaPath);
	    MimeTypeMap myMime = MimeTypeMap.getSingleton();
	    // substring(1) strips the first character of Utility.fileExt's result, so ".mp4" would
	    // become "mp4" and map to "video/mp4". MimeTypeMap returns null for an extension it does
	    // not know.
	    String mimeType = myMime.getMimeTypeFromExtension(Utility.fileExt(
		    file.getAbsolutePath()).substring(1));
	    FileBody fb = new FileBody(file, mimeType);
	    multipartContent.addPart("Media_File", fb);
	    // The duration travels as text. StringBody needs a non-null value, so a missing duration
	    // ends in the catch below.
	    multipartContent.addPart("Media_File_Duration", new StringBody(chatMsg.mediaDuration));

	    httpPost.setEntity(multipartContent);
	    // Blocks for the whole upload and reply; an abort from taskCancel surfaces here as an
	    // exception.
	    HttpResponse response = httpClient.execute(httpPost, httpContext);

	    String serverResponse = EntityUtils.toString(response.getEntity());
	    result = extractJsonResponse(serverResponse);

	} catch (Exception e) {
	    e.printStackTrace();
	    // Any failure, including a malformed reply, becomes the result text and is reported
	    // through onVideoFailure by onPostExecute.
	    result = e.getMessage();
	}
	// Skipped after taskCancel, which has already shut the client down and set the field to null.
	if (httpClient != null) {
	    httpClient.getConnectionManager().shutdown();
	}

	return result;
    }

    /**
     * Runs in place of onPostExecute after the AsyncTask itself is cancelled; the message is fixed
     * text, not the exception.
     */
    protected void onCancelled() {
	super.onCancelled();

	chatMsg.mediaStatus = "upload";
	callback.onVideoFailure(chatMsg, "Sending cancelled");
    }

    /**
     * Aborting the request does not cancel the AsyncTask, so on its own this leads to
     * onPostExecute with the abort's exception message.
     */
    public void taskCancel() {
	if (httpPost != null) {
	    httpPost.abort();
	    httpPost = null;
	}
	if (httpClient != null) {
	    httpClient.getConnectionManager().shutdown();
	}
	httpClient = null;
    }

    private String extractJsonResponse(String serverResponse) throws JSONException {

	JSONObject json = new JSONObject(serverResponse);
	String result;
	// Case-insensitive status check. A missing "Chat_Msg_ID" or "Media_File" makes getString
	// throw, and doInBackground reports the exception text instead of "success".
	if (json.getString("status").equalsIgnoreCase("ok")) {

	    chatMsg.id = json.getString("Chat_Msg_ID");

	    // The thumbnail path is optional in the reply; without it mediaThumbPath keeps its earlier
	    // value.
	    if (json.has("Media_File_Thumb")) {
		chatMsg.mediaThumbPath = json.getString("Media_File_Thumb");
	    }
	    videoPath = json.getString("Media_File");
	    result = "success";

	} else if (json.getString("status").equalsIgnoreCase("fail") && json.has("message")) {
	    result = json.getString("message");
	} else {
	    // Covers any other status, and a "fail" reply with no "message".
	    result = "Invalid response";
	}
	return result;
    }

    protected void onPostExecute(String result) {
	super.onPostExecute(result);

	if (result != null && result.equals("success")) {
	    chatMsg.mediaStatus = "uploaded";

	    // Keep the sent file in the cache folder under a name derived from
	    // the server path; the path is left alone if that fails.
	    try {
		File f = new File(chatMsg.mediaPath);
		String dir = f.getParent();
		String name = f.getName();
		// For "clip.mp4", index is 4 and ext ".mp4". Without a dot, substring(-1) throws into the
		// catch and mediaPath stays unchanged.
		int index = name.lastIndexOf(".");
		String ext = name.substring(index);

		File newFile = new File(cacheDir, videoPath.hashCode() + ext);

		// Only a file already in the sent folder is renamed; anything else is copied, so the
		// user's original is untouched.
		if (dir.equals(cacheDir.getAbsolutePath())) {
		    // rename path
		    if (f.renameTo(newFile.getAbsoluteFile())) {
			chatMsg.mediaPath = newFile.getAbsolutePath();
		    } else {
			Log.w(TAG, "Unable to rename file");
		    }
		} else {
		    // Media file doesn't exist in cache, hence copy it
		    FileUtils.copyFile(f, newFile);
		    // The path changes only if the copy is actually on disk.
		    if (newFile.exists()) {
			chatMsg.mediaPath = newFile.getAbsolutePath();
		    }
		}
	    } catch (Exception e) {
		e.printStackTrace();
	    }

	    // Called even if relocation failed, in which case mediaPath still names the original file.
	    callback.onVideoUploaded(chatMsg);

	} else {
	    // Resets the status to "upload"; a null result is passed as the text "null".
	    chatMsg.mediaStatus = "upload";
	    callback.onVideoFailure(chatMsg, "" + result);
	}
    }
}
