package com.mivolia.classified.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Photo implements Parcelable {
	public String ID = "";
	public String imagePath = "";
	public String imageThumbPath = "";
	public boolean isCover;

	public Photo() {
	}

	private Photo(Parcel in) {
		ID = in.readString();
		imagePath = in.readString();
		imageThumbPath = in.readString();
		isCover = in.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(ID);
		dest.writeString(imagePath);
		dest.writeString(imageThumbPath);
		dest.writeInt(isCover ? 1 : 0);
	}

	public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
		public Photo createFromParcel(Parcel in) {
			return new Photo(in);
		}

		public Photo[] newArray(int size) {
			return new Photo[size];
		}
	};
}
