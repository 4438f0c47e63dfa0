// Stand-in for the QuickBlox SDK (a sign-in, chat and video-call service that cannot be had here).
package com.quickblox.module.videochat.model.objects;

public enum CallState {
    ACCEPT, ON_ACCEPT_BY_USER, ON_REJECTED_BY_USER, ON_CANCELED_CALL, ON_DID_NOT_ANSWERED, ON_CALL_START, ON_CALL_END
}
