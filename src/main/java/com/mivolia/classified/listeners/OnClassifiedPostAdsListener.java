/*
 * Callback pair returning the posted Classified on success, or a status string on failure.
 */
package com.mivolia.classified.listeners;

import com.mivolia.classified.models.Classified;

public interface OnClassifiedPostAdsListener {
	void onSubmittedLink(Classified classified);
	void onFailed(String status);
}
