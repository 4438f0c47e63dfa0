/*
 * Callback pair reporting whether deleting a chat succeeded, with a status on failure.
 */
package com.mivolia.classified.listeners;

public interface OnChatDeleteListener {
	void onChatDeleted();
	void onChatDeleteFail(String status);
}
