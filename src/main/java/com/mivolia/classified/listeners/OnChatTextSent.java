/*
 * Callback pair reporting whether a text chat message was sent, with a failure reason.
 */
package com.mivolia.classified.listeners;

import com.mivolia.classified.models.SingleChat;

public interface OnChatTextSent {
	void onChatTextSent(SingleChat msg);
	void onTextSendFailure(SingleChat msg, String reason);
}
