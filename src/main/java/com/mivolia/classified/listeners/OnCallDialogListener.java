/*
 * Callback pair for the two answers a call dialog offers: accept or reject.
 */
package com.mivolia.classified.listeners;

public interface OnCallDialogListener {
	void onAcceptCallClick();
	void onRejectCallClick();
}
