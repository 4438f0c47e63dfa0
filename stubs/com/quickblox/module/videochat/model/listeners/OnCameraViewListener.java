// Stand-in for the QuickBlox SDK (a sign-in, chat and video-call service that cannot be had here).
package com.quickblox.module.videochat.model.listeners;

import android.hardware.Camera;

import java.util.List;

public interface OnCameraViewListener {
    void onCameraSupportedPreviewSizes(List<Camera.Size> supportedPreviewSizes);
}
