/*
 * Serializable chat message: text, sender and receiver names and id, send time, a message type
 * that defaults to "text", media name, paths, status, duration and size, plus storage type,
 * location and place address fields.
 */
package com.mivolia.classified.models;

import android.net.Uri;

import java.io.Serializable;

public class SingleChat implements Serializable {
	private static final long serialVersionUID = 1805457317836705311L;
	public String id = "";
	public String msg = "";
	public boolean isMyMsg = false;
	public String sender = "";
	public String receiver = "";
	public long msgTime = 0;
	public Uri uri;
	public String senderID = "0";
	public String messageType = "text";
	public String mediaName = "";
	public String mediaPath = "";
	public String mediaThumbPath = "";
	public String mediaStatus = "";
	public String mediaDuration = "";
	public long mediaSize = 0;
	public long videoID = 0;
	public String storageType = "";
	public String location = "";
	public String placeAddress = "";
	public boolean isLocation = true;
}
