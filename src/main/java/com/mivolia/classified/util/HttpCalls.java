/*
 * Client for the classifieds web API. Each on* method posts a form-encoded request with that
 * endpoint's field names to a fixed URL, and onGetExecute sends a GET to a URL the caller
 * supplies. Every request goes through executeRequest, which reads the whole body into the public
 * contents field. Callers read contents after a call returns normally. A request that throws
 * leaves the previous value in place, because contents is assigned only after the body has been
 * read.
 */
package com.mivolia.classified.util;

import com.quickblox.module.users.model.QBUser;
import com.mivolia.classified.models.SingleChat;
import com.mivolia.classified.models.Users;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpCalls {
	/**
	 * Body of the most recent completed request with its line breaks removed; null until the first
	 * request completes.
	 */
	public String contents;
	
	public void onLogin(String username, String password)
			throws ClientProtocolException, IOException {
		// Login sends User_Name and User_Password, unlike the advertisement login below, which
		// uses Username and Password.
		HttpPost post = new HttpPost("https://service.example/classifieds/API/api_login.php");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("User_Name", username));
		params.add(new BasicNameValuePair("User_Password", password));

		// Encodes the pairs as a name=value&name=value body in UTF-8, percent-escaping non-ASCII
		// bytes and turning spaces into "+", e.g. "a b" becomes "a+b".
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		executeRequest(post);
	}
	
	public void onAdsLogin(String username, String password) throws ClientProtocolException, IOException{
		HttpPost post = new HttpPost("https://service.example/classifieds/API/api_advertisement_login.php");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Username", username));
		params.add(new BasicNameValuePair("Password", password));

		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		executeRequest(post);
	}

	public void onUpdateQBDetails(QBUser qbuser, String user_id)
			throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost("http://service.example/classifieds/API/api_update_qb.php");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("User_ID", user_id));
		// String concatenation turns the id into text for the form field.
		params.add(new BasicNameValuePair("QB_User_ID", "" + qbuser.getId()));

		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		executeRequest(post);
	}

	public void onUpdateStatus(String user_id, String status)
			throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost("http://service.example/classifieds/API/api_update_status.php");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("User_ID", user_id));
		params.add(new BasicNameValuePair("Status", status));

		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		executeRequest(post);
	}

	public void onUpdateName(int user_id, String name)
			throws ClientProtocolException, IOException {
		// The same endpoint serves onUpdatePassword; only the second field differs, Name here
		// versus User_Password there.
		HttpPost post = new HttpPost("http://service.example/classifieds/API/api_update_profile.php");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("User_ID", user_id + ""));
		params.add(new BasicNameValuePair("Name", name));

		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		executeRequest(post);
	}

	public void onUpdatePassword(int user_id, String newpwd)
			throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost("https://service.example/classifieds/API/api_update_profile.php");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("User_ID", user_id + ""));
		params.add(new BasicNameValuePair("User_Password", newpwd));

		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		executeRequest(post);
	}

	public void onUpdateDeviceID(int user_id, String regid)
			throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost("http://service.example/classifieds/API/api_update_dtypeid.php");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("User_ID", "" + user_id));
		// The device type is always sent as the literal "android" alongside the registration id.
		params.add(new BasicNameValuePair("Device_Type", "android"));
		params.add(new BasicNameValuePair("Register_Device_ID", regid));

		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		executeRequest(post);
	}

	public void onSendFriendRequest(int user_id, int receiver_id, String msg)
			throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost("http://service.example/classifieds/API/api_send_request.php");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Sender_User_ID", user_id + ""));
		params.add(new BasicNameValuePair("Receiver_User_ID", receiver_id + ""));
		params.add(new BasicNameValuePair("Invite_Text", msg));

		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		executeRequest(post);
	}

	public void onSearch(int user_id, String search)
			throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost("http://service.example/classifieds/API/api_list_keyword.php");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("User_ID", user_id + ""));
		params.add(new BasicNameValuePair("Keyword", search));

		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		executeRequest(post);
	}

	public void onSendSingleMessage(SingleChat chatMsg)
			throws ClientProtocolException, IOException {

		HttpPost post = new HttpPost("http://service.example/classifieds/API/api_send_chat_request.php");
		// An explicit header is set here as well as the entity's own form content type.
		post.setHeader("Content-Type",
				"application/x-www-form-urlencoded;charset=UTF-8");
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("Sender_User_ID", chatMsg.sender));
		params.add(new BasicNameValuePair("Receiver_User_ID", chatMsg.receiver));
		params.add(new BasicNameValuePair("Message", chatMsg.msg));

		// The message time is converted by Utility.getUniversalDate before sending.
		String datetime = Utility.getUniversalDate(chatMsg.msgTime);
		params.add(new BasicNameValuePair("Datetime", datetime));
		// Push_Flag is always "Yes" for chat messages sent through this method.
		params.add(new BasicNameValuePair("Push_Flag", "Yes"));
		params.add(new BasicNameValuePair("Message_Type", chatMsg.messageType));
		params.add(new BasicNameValuePair("Lat_Long", chatMsg.location));
		params.add(new BasicNameValuePair("Place_Address", chatMsg.placeAddress));

		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		executeRequest(post);

	}

	/**
	 * Hex-encodes the string's bytes in the platform charset, left-padded with zeros to at least
	 * 40 digits; for example, "A" (byte 0x41) becomes 38 zeros followed by "41". Longer inputs
	 * give more than 40 digits.
	 */
	public String toHex(String arg) {
		return String.format("%040x", new BigInteger(1, arg.getBytes()));
	}

	public void onCreateChatGroup(int id, String title, String memberID)
			throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost("http://service.example/classifieds/API/api_create_group.php");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Title", title));
		params.add(new BasicNameValuePair("User_ID", id + ""));
		// memberID is passed through as a single string, so any list of members must already be
		// joined by the caller.
		params.add(new BasicNameValuePair("Member_ID", memberID));

		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		executeRequest(post);
	}

	public void onUpdateGroupTitle(String id, String title)
			throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost("http://service.example/classifieds/API/api_edit_group.php");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Title", title));
		// id is already a String, so the concatenation leaves it unchanged.
		params.add(new BasicNameValuePair("Group_ID", id + ""));

		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		executeRequest(post);
	}

	/**
	 * countries and state must be non-null; otherwise the field lookups throw before any request
	 * is sent.
	 */
	public void onAdsRegister(Users user) throws ClientProtocolException, IOException{
		HttpPost post = new HttpPost("https://service.example/classifieds/API/api_create_advertisement_account.php");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Username", user.username));
		params.add(new BasicNameValuePair("Password", user.password));
		params.add(new BasicNameValuePair("Name", user.fullName));
		params.add(new BasicNameValuePair("Email", user.email));
		params.add(new BasicNameValuePair("Phone", user.phone));
		params.add(new BasicNameValuePair("Country_ID", user.countries.ID));
		params.add(new BasicNameValuePair("State_ID", user.state.ID));

		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		executeRequest(post);
	}

	public void onAdsUpdateProfile(Users user) throws ClientProtocolException, IOException{
		// Sends the same fields as onAdsRegister except Password.
		HttpPost post = new HttpPost("http://service.example/classifieds/API/api_update_advertisement_account.php");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Username", user.username));
		params.add(new BasicNameValuePair("Name", user.fullName));
		params.add(new BasicNameValuePair("Email", user.email));
		params.add(new BasicNameValuePair("Phone", user.phone));
		params.add(new BasicNameValuePair("Country_ID", user.countries.ID));
		params.add(new BasicNameValuePair("State_ID", user.state.ID));

		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		executeRequest(post);
	}

	public void onSyncContact(int userid, String contacts,
			boolean isFBUser, String fbFriendsId) throws ClientProtocolException,
			IOException {
		HttpPost post = new HttpPost("http://service.example/classifieds/API/api_add_device_contact_as_friend.php");
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("User_ID", userid + ""));
		params.add(new BasicNameValuePair("Contacts", contacts));
		// Tells the server the contacts value is comma separated; the value "CommaSeprated" is
		// sent exactly as written.
		params.add(new BasicNameValuePair("DataFormat", "CommaSeprated"));
		// The Facebookids field is added only for Facebook users; for others fbFriendsId is
		// ignored.
		if (isFBUser) {
			params.add(new BasicNameValuePair("Facebookids", fbFriendsId));
		}

		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		executeRequest(post);
	}

	public void onForgotPassword(String email) throws ClientProtocolException,
			IOException {
		HttpPost post = new HttpPost("http://service.example/classifieds/API/api_forgot_password.php");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("User_Email", email));

		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		executeRequest(post);
	}
	
	public void onAdsForgotPassword(String email) throws ClientProtocolException, IOException{
		HttpPost post = new HttpPost("http://service.example/classifieds/API/api_advertisement_forgot_password.php");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Email", email));

		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		executeRequest(post);
	}
	
	/**
	 * The URL is used verbatim, so any query values must already be encoded by the caller.
	 */
	public void onGetExecute(String url) throws ClientProtocolException, IOException{
		HttpGet get = new HttpGet(url);
		
		executeRequest(get);
	}
	
	/**
	 * Uses a new client for each call and shuts it down after reading. Lines are joined with no
	 * separator, so "{\n\"a\":1}" is stored as "{\"a\":1}". The body is stored whatever the HTTP
	 * status code.
	 */
	private void executeRequest(HttpUriRequest request) throws ClientProtocolException, IOException{

		DefaultHttpClient client = new DefaultHttpClient();
		HttpResponse response = client.execute(request);

		InputStream is = response.getEntity().getContent();

		StringBuilder sb = new StringBuilder();
		// No charset is given, so the body is decoded with the platform default.
		BufferedReader br = new BufferedReader(new InputStreamReader(is));

		String line = "";
		while ((line = br.readLine()) != null) {
			sb.append(line);
		}

		contents = sb.toString();

		is.close();
		br.close();
		client.getConnectionManager().shutdown();
	}

}
