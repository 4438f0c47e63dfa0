/*
 * Posts a new classified listing with its images as a multipart form on a background thread,
 * showing a progress dialog meanwhile and reporting to a listener. doInBackground attaches each
 * non-empty image path as a numbered file part, lists those part names in an ImageFields field,
 * adds the text fields, and reduces the JSON reply to one status string. On success, the first
 * listing's payment link is stored in the classified, and a package price of "0" sets its price to
 * "FREE". onPostExecute then sends "success" to onSubmittedLink and any other result to onFailed.
 */
package com.mivolia.classified.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mivolia.classified.R;
import com.mivolia.classified.listeners.OnClassifiedPostAdsListener;
import com.mivolia.classified.models.Classified;

import java.io.File;
import java.nio.charset.Charset;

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

public class ClassifiedPostNewAdsTask extends AsyncTask<HttpResponse, Integer, String>
{
	private String urlStr;
	private ProgressDialog pDialog;
	private Context context;
	private OnClassifiedPostAdsListener callback;
	private Classified classified;

	public ClassifiedPostNewAdsTask(Context context, Classified classified,
			OnClassifiedPostAdsListener callback)
	{
		this.context = context;
		this.callback = callback;
		this.classified=classified;
		urlStr="http://api.example/classifieds/API/api_submit_link_classifieds.php";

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
			CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
				@Override
				public void transferred(long num) {

				}
			});
			
			// The counter advances for every entry, including empty ones, so part names follow
			// list positions. For example, paths ["a","","b"] give parts Image1 and Image3 and
			// ImageFields "Image1,Image3".
			if (classified.imagesList.size()>0) {
				int num=0;
				StringBuilder collector= new StringBuilder();
				
				String imageStr="";
				for (String imagePath : classified.imagesList)
				{
					String imageName="";
					num++;
					if(!imagePath.equals(""))
					{
						imageName="Image"+num;
						multipartContent.addPart(imageName,new FileBody(new File(imagePath)));
						collector.append(imageName).append(",");
					}
				}
				// This strips the trailing comma. If every path was empty, no ImageFields part is
				// sent.
				if (collector.length() > 0) {
					imageStr=collector.substring(0, collector.toString().length()-1);
					multipartContent.addPart("ImageFields",new StringBody(imageStr));
				}
			}

			multipartContent.addPart("Category_ID", new StringBody(classified.link_category));
			// Free-text fields are encoded as UTF-8, while ids, email and user type use
			// StringBody's default charset.
			multipartContent.addPart("Title", new StringBody(classified.title, Charset.forName("UTF-8")));
			multipartContent.addPart("Description", new StringBody(classified.description, Charset.forName("UTF-8")));
			multipartContent.addPart("Location_ID", new StringBody(classified.location));
			multipartContent.addPart("Name", new StringBody(classified.name, Charset.forName("UTF-8")));
			multipartContent.addPart("Email", new StringBody(classified.email));
			multipartContent.addPart("Package_ID", new StringBody(classified.subPack.ID));
			multipartContent.addPart("UserType", new StringBody(classified.userType));
			multipartContent.addPart("Phone", new StringBody(classified.phone, Charset.forName("UTF-8")));
		

			httpPost.setEntity(multipartContent);
			HttpResponse response = httpClient.execute(httpPost, httpContext);
			String serverResponse = EntityUtils.toString(response.getEntity());
			Log.e("Ad","Add Advertise"+serverResponse);
			result = extractJsonResponse(serverResponse);
		} catch (Exception e)
		{
			e.printStackTrace();
			// Unlike the banner task, the exception's own message becomes the result. That message
			// may be null, which onPostExecute also passes to onFailed.
			result = e.getMessage();
		}
		return result;
	}
	private String extractJsonResponse(String serverResponse)
			throws JSONException
	{
		String result="";
		JSONObject json = new JSONObject(serverResponse);
		if (json.getString("status").equals("ok"))
		{
			// Only the first element of "listings" is read. A missing array, element or key throws
			// a JSONException that doInBackground catches.
			classified.payLink=json.getJSONArray("listings").getJSONObject(0).getString("payment_link");
			Log.e("listing","json"+(json.getJSONArray("listings").getJSONObject(0).getJSONObject("package").getString("price")));
			// Only the exact string "0" relabels the price; the selected package object is updated
			// in place.
			if (json.getJSONArray("listings").getJSONObject(0).getJSONObject("package").getString("price").equals("0")) {
				classified.subPack.price="FREE";
			}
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
		if (pDialog != null) {
			pDialog.dismiss();
		}
		pDialog = null;

		if (result != null) {
			// Only the literal "success" counts as success; a server message, an exception message
			// or null goes to onFailed.
			if (result.equals("success")) {
				callback.onSubmittedLink(classified);
			} else
				callback.onFailed(result);
		} else
			callback.onFailed(result);
	}
}
