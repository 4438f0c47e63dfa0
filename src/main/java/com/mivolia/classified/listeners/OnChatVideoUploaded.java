/*
 * Callback pair reporting a video chat message upload's result, with a failure reason.
 */
package com.mivolia.classified.listeners;

import com.mivolia.classified.models.SingleChat;

public interface OnChatVideoUploaded {
	void onVideoUploaded(SingleChat msg);
	void onVideoFailure(SingleChat msg, String reason);
}
