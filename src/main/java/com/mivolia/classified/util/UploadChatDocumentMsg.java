/*
 * Uploads a document chat message as a multipart POST with the same form fields as an audio
 * message. The local file is then moved or copied into a folder of sent documents. The constructor
 * picks that folder, on external storage under the app name when mounted and otherwise in the app
 * cache, creates it and calls BuzzUtils.createNoMedia on it. On success, extractJsonResponse
 * stores the server id, thumbnail path and media path. onPostExecute then places the file in the
 * folder under a name derived from the media path, marks the message "uploaded" and calls
 * onDocumentUploaded. A failure or a cancellation marks it "upload" and calls onDocumentFailure.
 */
package com.mivolia.classified.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.mivolia.classified.R;
import com.mivolia.classified.listeners.OnChatDocumentUploaded;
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

public class UploadChatDocumentMsg extends AsyncTask<HttpResponse, Integer, String> {

	private static final String TAG = UploadChatDocumentMsg.class
			.getSimpleName();

	private HttpClient httpClient;
	private String urlStr;
	private String docPath;
	private OnChatDocumentUploaded callback;
	private SingleChat chatMsg;
	private HttpPost httpPost;
	/**
	 * Target folder for sent documents, chosen once at construction and used as both rename and
	 * copy destination.
	 */
	private File cacheDir;

	public UploadChatDocumentMsg(Context context, SingleChat msg,
			OnChatDocumentUploaded callback) {

		this.callback = callback;
		this.chatMsg = msg;
		this.urlStr = "http://api.example/classifieds/API/api_send_chat_request.php";

		// The external folder is used only when the storage state is exactly MEDIA_MOUNTED.
		// Otherwise the folder sits under the app's cache directory.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			this.cacheDir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath(), context.getString(R.string.app_name)+ "/media/document/sent");
		else
			this.cacheDir = new File(context.getCacheDir(), "/media/document/sent");

		// Created up front so that the rename or copy in onPostExecute has a directory to write
		// into.
		if (!cacheDir.exists())
			cacheDir.mkdirs();

		BuzzUtils.createNoMedia(cacheDir);
	}

	@Override
	protected String doInBackground(HttpResponse... params) {

		// Kept in fields so that taskCancel can abort the request or shut the client down from
		// outside.
		httpClient = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		httpPost = new HttpPost(urlStr);
		String msg = null;

		try {
			CustomMultiPartEntity entity = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {
						}
					});

			// Sender User id
			entity.addPart("Sender_User_ID", new StringBody(chatMsg.sender));

			// Receiver User id
			entity.addPart("Receiver_User_ID", new StringBody(chatMsg.receiver));

			// Date Time
			String date = Utility.getUniversalDate(chatMsg.msgTime);
			entity.addPart("Datetime", new StringBody(date));

			// Push flag
			entity.addPart("Push_Flag", new StringBody("Yes"));

			// Message Type
			entity.addPart("Message_Type", new StringBody(chatMsg.messageType));

			// Media file
			File f = new File(chatMsg.mediaPath);

			MimeTypeMap myMime = MimeTypeMap.getSingleton();
			// As for audio, the first character of the fileExt result is dropped before looking up
			// the MIME type. Unknown extensions yield null.
			String mimeType = myMime.getMimeTypeFromExtension(Utility.fileExt(
					f.getAbsolutePath()).substring(1));

			FileBody fb = new FileBody(f, mimeType);
			entity.addPart("Media_File", fb);

			// Media duration
			entity.addPart("Media_File_Duration", new StringBody(chatMsg.mediaDuration));

			httpPost.setEntity(entity);

			HttpResponse response = httpClient.execute(httpPost, httpContext);
			String json = EntityUtils.toString(response.getEntity());
			msg = extractJsonResponse(json);

		} catch (Exception e) {
			e.printStackTrace();
			msg = e.getMessage();
		}
		// Skipped when taskCancel has already shut the client down and cleared the field.
		if (httpClient != null)
			httpClient.getConnectionManager().shutdown();
		return msg;
	}
	
	@Override
	protected void onCancelled() {
		// Runs instead of onPostExecute after cancel(), so the message is reset to "upload" here.
		super.onCancelled();
		chatMsg.mediaStatus = "upload";
		callback.onDocumentFailure(chatMsg, "Sending cancelled");
	}

	/**
	 * Aborts only the HTTP request. Calling cancel() on the task is still needed for onCancelled
	 * to run.
	 */
	public void taskCancel() {

		if (httpPost != null) {
			httpPost.abort();
			httpPost = null;
		}
		if (httpClient != null)
			httpClient.getConnectionManager().shutdown();

		httpClient = null;
	}

	private String extractJsonResponse(String response) throws JSONException {

		JSONObject json = new JSONObject(response);
		String msg = "";
		// On "ok" all three keys must be present. A missing one throws, and doInBackground then
		// reports the exception message as a failure.
		if (json.getString("status").equalsIgnoreCase("ok")) {

			chatMsg.id = json.getString("Chat_Msg_ID");
			chatMsg.mediaThumbPath = json.getString("Media_File_Thumb");
			
			docPath = json.getString("Media_File");
			msg = "success";
		} else {
			if (json.getString("status").equalsIgnoreCase("fail")) {
				if (json.has("message")) {
					msg = json.getString("message");
				} else {
					msg = "Invalid response";
				}
			} else {
				msg = "Invalid response";
			}
		}

		return msg;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null && result.equals("success")) {
			chatMsg.mediaStatus = "uploaded";

			try {
				File f = new File(chatMsg.mediaPath);
				String dir = f.getParent();
				String filename = f.getName();
				int lastDotPos = filename.lastIndexOf(".");
				// The extension keeps its dot. A name without any dot makes substring(-1) throw,
				// which the catch below absorbs, leaving the file where it was.
				String fileExt = filename.substring(lastDotPos);

				// Example: "report.pdf" with a server path whose hash is 98765 becomes
				// cacheDir/98765.pdf.
				File newFile = new File(cacheDir, (this.docPath.hashCode()) + fileExt);

				// A file already inside the sent folder is renamed in place. A file elsewhere is
				// copied, and the original is left untouched.
				if (dir.equals(cacheDir.getAbsolutePath())) {

					//rename file
					if (f.renameTo(newFile.getAbsoluteFile())) {
						chatMsg.mediaPath = newFile.getAbsolutePath();
					} else {
						Log.i(TAG, "Unable to rename file");
					}
				} else {


					//copy file
					FileUtils.copyFile(f, newFile);
					// mediaPath switches to the copy only when the copy really exists.
					if(newFile.exists())
						chatMsg.mediaPath = newFile.getAbsolutePath();
					
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached even if the rename or copy threw, so the upload is still reported as a
			// success.
			callback.onDocumentUploaded(chatMsg);
		} else {
			chatMsg.mediaStatus = "upload";
			callback.onDocumentFailure(chatMsg, "" + result);
		}
	}
}
