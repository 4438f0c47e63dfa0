/*
 * A mutable record of one image or video row. Strings default to "" and the flags default to image
 * and not selected. writeToParcel and the Parcel constructor must handle the same ten fields in
 * the same order, with booleans written as 1 or 0, so adding a field means changing both.
 */
package com.brimerix.customgallery.util.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image or video row of the media store. Parcelable so that a selection can be returned in
 * the result intent.
 */
public class WTDMedia implements Parcelable {

	public long _ID;
	public String title = "";
	public String bucketName = "";
	public long bucketId;
	public long size;
	public String path = "";
	public String thumbnailPath = "";
	public long duration;
	public boolean isImage = true;
	public boolean isSelected;

	public WTDMedia() {
	}

	private WTDMedia(Parcel in) {
		_ID = in.readLong();
		// A string written as null comes back null here, so the "" defaults hold only for objects
		// built directly.
		title = in.readString();
		bucketName = in.readString();
		bucketId = in.readLong();
		size = in.readLong();
		path = in.readString();
		thumbnailPath = in.readString();
		duration = in.readLong();
		isImage = in.readInt() == 1;
		isSelected = in.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_ID);
		dest.writeString(title);
		dest.writeString(bucketName);
		dest.writeLong(bucketId);
		dest.writeLong(size);
		dest.writeString(path);
		dest.writeString(thumbnailPath);
		dest.writeLong(duration);
		dest.writeInt(isImage ? 1 : 0);
		dest.writeInt(isSelected ? 1 : 0);
	}

	public static final Parcelable.Creator<WTDMedia> CREATOR = new Parcelable.Creator<WTDMedia>() {
		public WTDMedia createFromParcel(Parcel in) {
			return new WTDMedia(in);
		}

		public WTDMedia[] newArray(int size) {
			return new WTDMedia[size];
		}
	};
}
