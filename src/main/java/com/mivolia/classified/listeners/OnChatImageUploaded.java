/*
 * Callback pair reporting an image chat message upload's result, with a reason on failure.
 */
package com.mivolia.classified.listeners;

import com.mivolia.classified.models.SingleChat;

public interface OnChatImageUploaded {
	void onImageUploaded(SingleChat msg);
	void onImageFailure(SingleChat msg, String reason);
}
