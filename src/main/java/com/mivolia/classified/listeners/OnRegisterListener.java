/*
 * Callback pair signalling registration success, or failure with a status string.
 */
package com.mivolia.classified.listeners;

public interface OnRegisterListener {
	void onRegistered();
	void onFailure(String status);
}
