/*
 * Uploads an advertising banner as a multipart POST on a background thread and reports the outcome
 * to a listener. onPreExecute shows a progress dialog on the UI thread. doInBackground builds the
 * form from the banner's fields plus the user id stored in default shared preferences, sends it,
 * and reduces the JSON reply to one status string. onPostExecute dismisses the dialog, then passes
 * "success" to onSubmittedLink with the banner, whose id and image fields the parse step has
 * overwritten from the reply, and passes any other result to onFailed.
 */
package com.mivolia.classified.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.mivolia.classified.R;
import com.mivolia.classified.listeners.OnSubmitAdsBannerListener;
import com.mivolia.classified.models.AdsBanner;

import java.io.File;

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

public class AdsSubmitBannerTask extends AsyncTask<HttpResponse, Integer, String>
{
	private String urlStr;
	private ProgressDialog pDialog;
	private Context context;
	private OnSubmitAdsBannerListener callback;
	/**
	 * The banner is both the request source and the result: extractJsonResponse writes the
	 * server-assigned id and image paths back into this same object.
	 */
	private AdsBanner banner;
	private SharedPreferences pref;
	public AdsSubmitBannerTask(Context context, AdsBanner banner,
			OnSubmitAdsBannerListener callback)
	{
		this.context = context;
		this.callback = callback;
		this.banner=banner;
		urlStr="http://api.example/classifieds/API/api_add_advertisement_banner.php";
		// Read in doInBackground for "user_id"; when no id is stored, 0 is sent.
		pref=PreferenceManager.getDefaultSharedPreferences(context);

	}

	@Override
	protected void onPreExecute()
	{
		pDialog = ProgressDialog.show(context, "",context.getString(R.string.please_wait));
	}

	@Override
	protected String doInBackground(HttpResponse... params)
	{
		String result = "";
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(urlStr);
		try {
			// The progress callback does nothing, so transferred byte counts never reach the
			// dialog.
			CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
				@Override
				public void transferred(long num) {

				}
			});
			
			// An empty path means no new image is attached; the text fields are sent either way.
			if(!banner.bannerImage.equals(""))
				multipartContent.addPart("Banner_Image",new FileBody(new File(banner.bannerImage)));
			multipartContent.addPart("User_ID", new StringBody((pref.getInt("user_id", 0)) + ""));
			multipartContent.addPart("Package_Order_ID", new StringBody(banner.packageID));
			multipartContent.addPart("Banner_Link", new StringBody(banner.bannerLink));
			multipartContent.addPart("Banner_Country", new StringBody(banner.selectedCountries));
			multipartContent.addPart("Banner_Refresh_Rate", new StringBody((banner.refreshRate) + ""));

			httpPost.setEntity(multipartContent);
			HttpResponse response = httpClient.execute(httpPost, httpContext);
			String serverResponse = EntityUtils.toString(response.getEntity());
			L.v("adbaner"+serverResponse);
			result = extractJsonResponse(serverResponse);
		} catch (Exception e)
		{
			e.printStackTrace();
			// Any failure, whether network, I/O or JSON parsing, collapses to "Error", which
			// onPostExecute passes to onFailed.
			result = "Error";
		} finally {
			// Runs after both success and failure so the connections of this per-call client are
			// released.
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}
	private String extractJsonResponse(String serverResponse)
			throws JSONException
	{
		String result="";
		JSONObject json = new JSONObject(serverResponse);
		// Only status "ok" yields "success", and then Banner_ID, Banner_Image and
		// Banner_Image_Thumb must all be present or a JSONException reaches the catch above. A
		// non-ok reply with a message passes the server's text through, so
		// {"status":"fail","message":"Quota"} gives "Quota".
		if (json.getString("status").equals("ok"))
		{
			banner._ID=json.getString("Banner_ID");
			banner.bannerImage=json.getString("Banner_Image");
			banner.bannerImageThumb=json.getString("Banner_Image_Thumb");
			result="success";
		}
		else if (!json.getString("status").equals("ok")&&json.has("message")) {
			result=json.getString("message");
		}
		else
		{
			result="Invalid response";
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		if (pDialog != null)
		{
			pDialog.dismiss();
		}
		pDialog = null;

		if (result != null)
		{
			// The listener is chosen by an exact match on the literal "success"; server messages
			// and "Error" both go to onFailed.
			if (result.equals("success"))
			{
				callback.onSubmittedLink(banner);
			} else
				callback.onFailed(result);
		} else
			callback.onFailed(result);
	}
}
