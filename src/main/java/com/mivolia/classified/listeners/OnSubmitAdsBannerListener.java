/*
 * Callback pair returning the submitted AdsBanner on success, or a status on failure.
 */
package com.mivolia.classified.listeners;

import com.mivolia.classified.models.AdsBanner;

public interface OnSubmitAdsBannerListener {
	void onSubmittedLink(AdsBanner banner);
	void onFailed(String status);
}
