// Stand-in for the QuickBlox SDK (a sign-in, chat and video-call service that cannot be had here).
package com.quickblox.module.videochat.model.objects;

public enum CallType {
    VIDEO_AUDIO, AUDIO
}
