/*
 * Callback pair giving the uploaded photo and thumbnail strings, or a failure status.
 */
package com.mivolia.classified.listeners;

public interface OnPhotoUploadListener {
	void onUploadedPhoto(String img, String imgThumb);
	void onFailed(String status);
}
