// Stand-in for the QuickBlox SDK (a sign-in, chat and video-call service that cannot be had here).
package com.quickblox.module.videochat.model.listeners;

import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;

public abstract class OnQBVideoChatListener {
    public abstract void onVideoChatStateChange(CallState state, VideoChatConfig config);

    public void onCameraDataReceive(byte[] videoData) {
    }

    public void onMicrophoneDataReceive(byte[] audioData) {
    }

    public void onOpponentVideoDataReceive(byte[] videoData) {
    }

    public void onOpponentAudioDataReceive(byte[] audioData) {
    }

    public void onProgress(boolean progress) {
    }
}
