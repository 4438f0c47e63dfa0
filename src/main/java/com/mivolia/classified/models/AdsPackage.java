/*
 * Parcelable record of an ads package, holding ids, text, price, purchase and expiry times, banner
 * quota, duration and type, so it can be passed between Android components. writeToParcel flattens
 * the fields into a Parcel, and CREATOR rebuilds an object through the Parcel constructor. A
 * Parcel stores values by position with no field names, so a field added to one side but not the
 * other shifts every later value.
 */
package com.mivolia.classified.models;

import android.os.Parcel;
import android.os.Parcelable;

public class AdsPackage implements Parcelable{
	public String Package_ID = "0";
	public String Package_Order_ID = "0";
	public String title = "";
	public String description = "";
	public String price = "";
	public String Purchased_Date_Time = "";
	public String expired_date = "";
	public int max_allowed_banners = 0;
	public int available_banners = 0;
	public int duration_value = 0;
	public int package_type = 0;
	public String package_value = "";
	public String package_term = "";
	public String payLink = "";
	public boolean isUsed;

	/**
	 * Needed alongside the Parcel constructor; it keeps the field defaults declared above.
	 */
	public AdsPackage() {
	}

	// Read order must match writeToParcel
	public AdsPackage (Parcel in) {
		Package_ID = in.readString();
		Package_Order_ID = in.readString();
		title = in.readString();
		description = in.readString();
		price = in.readString();
		Purchased_Date_Time = in.readString();
		expired_date = in.readString();
		max_allowed_banners = in.readInt();
		available_banners = in.readInt();
		duration_value = in.readInt();
		package_type = in.readInt();
		package_value = in.readString();
		package_term = in.readString();
		payLink = in.readString();
		// readBooleanArray checks the array's length against the length that was written, so the
		// array must have exactly one slot to match the write in writeToParcel.
		boolean []b = new boolean[1];
		in.readBooleanArray(b);
		isUsed = b[0];
	}

	/**
	 * Android looks up this static CREATOR field by name to rebuild AdsPackage objects and arrays
	 * of them from a Parcel.
	 */
	public static final Parcelable.Creator<AdsPackage> CREATOR
			= new Parcelable.Creator<AdsPackage>() {
		public AdsPackage createFromParcel(Parcel in) {
			return new AdsPackage(in);
		}

		public AdsPackage[] newArray(int size) {
			return new AdsPackage[size];
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because no field holds special contents such as a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Package_ID);
		dest.writeString(Package_Order_ID);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(price);
		dest.writeString(Purchased_Date_Time);
		dest.writeString(expired_date);
		dest.writeInt(max_allowed_banners);
		dest.writeInt(available_banners);
		dest.writeInt(duration_value);
		dest.writeInt(package_type);
		dest.writeString(package_value);
		dest.writeString(package_term);
		dest.writeString(payLink);
		// isUsed is wrapped in a one-element array, and the Parcel constructor reads it back as
		// b[0].
		dest.writeBooleanArray(new boolean[]{isUsed});
	}
}
