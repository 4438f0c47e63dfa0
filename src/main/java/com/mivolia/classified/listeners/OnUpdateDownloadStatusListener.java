/*
 * Callback pair: success carries status, id, path and an untyped object; failure only a status.
 */
package com.mivolia.classified.listeners;

public interface OnUpdateDownloadStatusListener {
	void onUpdateStatusSuccess(String status, String id, String path, Object msg);
	void onUpdateStatusFail(String status);
}
