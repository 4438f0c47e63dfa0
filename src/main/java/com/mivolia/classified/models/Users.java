/*
 * Serializable user profile and chat contact: numeric and string ids, image paths, login and
 * contact details, chat and invite state, last message and time, location, group join and leave
 * dates, and verification and selection flags. Nested Countries and States objects are created
 * with each user, so they are never null on a fresh instance. The nested Status class turns a
 * compact JSON object into a user id and status pair.
 */
package com.mivolia.classified.models;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class Users implements Serializable {
	private static final long serialVersionUID = -7453269497349298894L;
	public int _ID = 0;
	public int _QBID = 0;
	public String _FBID = "";
	public String anchor_id = "";
	public String imagePath = "";
	public String imageThumbPath = "";
	public String username = "";
	public String email = "";
	public String password = "";
	public String fullName = "";
	public String phone = "";
	public String status = "";
	public String shortChat = "";
	public String fullChat = "";
	public String inviteStatus = "Invite";
	public long msgTime = 0;
	public String lastMsg = "";
	public String availStatus = "Available";
	public String joinStatus = "";
	public String senderUserId = "0";
	public Countries countries = new Countries();
	public States state = new States();
	public String categoryCountry = "0";
	public String chatCategory = "0";
	public boolean isVerified = false;
	public boolean isSelected = false;
	public String groupJoinDate = "";
	public String groupLeftDate = "";
	public String groupRemovedBy = "0";
	public String confirmCode = "";
	public String fb_friends_id = "";
	public String lastSeen = "";
	public String msgType = "";
	public boolean isFacebookUser;

	/**
	 * Immutable pair of user id and status string; both fields are final and set once in the
	 * constructor.
	 */
	public static class Status{
		public final String mStatus;
		public final Integer mUserId;
		
		public Status(Integer userId, String status){
			mUserId = userId;
			mStatus = status;
		}

		/**
		 * Reads the integer under key "i" and the string under key "s". If either key is missing
		 * or holds the wrong type, the JSON getter throws, and a null userStatus throws too. The
		 * broad catch logs these cases and the method returns null, so callers must check for null
		 * before use.
		 */
		public static Status valueOf(JSONObject userStatus){
			try{
				final Integer userId = userStatus.getInt("i");
				final String status = userStatus.getString("s");
				return new Status(userId, status);
			}
			catch(Exception e){
				Log.i("User.Status", "Error parsing JSON user object");
			}
			return null;
		}
	}
}
