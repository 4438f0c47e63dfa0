/*
 * Callback pair reporting an audio chat message upload's success, or failure with a status.
 */
package com.mivolia.classified.listeners;

import com.mivolia.classified.models.SingleChat;

public interface OnChatAudioUploaded {
	void onAudioUploaded(SingleChat msg);
	void onAudioFailure(SingleChat msg, String status);
}
