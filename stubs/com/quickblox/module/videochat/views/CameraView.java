// Stand-in for the QuickBlox SDK (a sign-in, chat and video-call service that cannot be had here):
// the camera is a device, so this preview surface shows nothing and sends no frames.
package com.quickblox.module.videochat.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.quickblox.module.videochat.model.listeners.OnCameraViewListener;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;

public class CameraView extends SurfaceView {
    private boolean open;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraFrameProcess(boolean process) {
    }

    public void setQBVideoChatListener(OnQBVideoChatListener listener) {
    }

    public void setFPS(int fps) {
    }

    public void setOnCameraViewListener(OnCameraViewListener listener) {
    }

    public void setFrameSize(Camera.Size size) {
    }

    public void reuseCameraView() {
        open = true;
    }

    public void closeCamera() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }
}
