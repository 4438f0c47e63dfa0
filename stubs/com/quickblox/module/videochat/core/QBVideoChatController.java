// Stand-in for the QuickBlox SDK (a sign-in, chat and video-call service that cannot be had here).
// It stands for the other device too: receiveFromOpponent and receiveOpponentVideo play what the
// other side would send, and the frames this side sends are kept in lastSentVideo.
package com.quickblox.module.videochat.core;

import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.CallType;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;

import org.jivesoftware.smack.XMPPException;

import java.util.Map;

public class QBVideoChatController {
    private static final QBVideoChatController instance = new QBVideoChatController();

    private OnQBVideoChatListener listener;
    private VideoChatConfig config;
    public byte[] lastSentVideo;
    public boolean calling;
    private boolean videoCome;

    public static QBVideoChatController getInstance() {
        return instance;
    }

    public void initQBVideoChatMessageListener() throws XMPPException {
    }

    public void setQBVideoChatListener(QBUser user, OnQBVideoChatListener listener) throws XMPPException {
        this.listener = listener;
        videoCome = false;
    }

    public VideoChatConfig callFriend(QBUser friend, CallType callType, Map<String, String> params) {
        calling = true;
        config = new VideoChatConfig(callType, friend.getId() == null ? 0 : friend.getId());
        return config;
    }

    public void onAcceptFriendCall(VideoChatConfig config, Map<String, String> params) {
        calling = false;
    }

    public void acceptCallByFriend(VideoChatConfig config, Map<String, String> params) {
        config.getCallType();
    }

    public void rejectCall(VideoChatConfig config) {
        config.getCallType();
    }

    public void finishVideoChat(VideoChatConfig config) {
        this.config = null;
    }

    public void stopCalling() {
        calling = false;
    }

    public void sendVideo(byte[] data) {
        lastSentVideo = data;
    }

    public void sendAudio(byte[] data) {
    }

    public void playAudio(byte[] data) {
    }

    /** The other device's call signal, as its QuickBlox chat would deliver it here. */
    public void receiveFromOpponent(CallState state) {
        if (config == null) {
            config = new VideoChatConfig(CallType.VIDEO_AUDIO, 0);
        }
        listener.onVideoChatStateChange(state, config);
    }

    /** A camera frame from the other device; the first one tells the listener that the video has come. */
    public void receiveOpponentVideo(byte[] frame) {
        if (!videoCome) {
            videoCome = true;
            listener.onProgress(false);
        }
        listener.onOpponentVideoDataReceive(frame);
    }
}
