// Stand-in for the QuickBlox SDK (a sign-in, chat and video-call service that cannot be had here).
package com.quickblox.module.videochat.model.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoChatConfig implements Parcelable {
    private final CallType callType;
    private final int opponentId;

    public VideoChatConfig(CallType callType, int opponentId) {
        this.callType = callType;
        this.opponentId = opponentId;
    }

    public CallType getCallType() {
        return callType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callType.name());
        dest.writeInt(opponentId);
    }

    public static final Parcelable.Creator<VideoChatConfig> CREATOR = new Parcelable.Creator<VideoChatConfig>() {
        public VideoChatConfig createFromParcel(Parcel in) {
            return new VideoChatConfig(CallType.valueOf(in.readString()), in.readInt());
        }

        public VideoChatConfig[] newArray(int size) {
            return new VideoChatConfig[size];
        }
    };
}
