/*
 * Callback pair reporting a document chat message upload's result, passing the message either way.
 */
package com.mivolia.classified.listeners;

import com.mivolia.classified.models.SingleChat;

public interface OnChatDocumentUploaded {
	void onDocumentUploaded(SingleChat msg);
	void onDocumentFailure(SingleChat msg, String reason);
}
