/*
 * Callback pair returning the submitted Directories entry on success, or a failure status.
 */
package com.mivolia.classified.listeners;

import com.mivolia.classified.models.Directories;

public interface OnSubmitDirectoryLinkListener {
	void onSubmittedLink(Directories dir);
	void onFailed(String status);
}
