/*
 * Callback pair for a download: the saved File on completion, a reason on failure.
 */
package com.mivolia.classified.listeners;

import java.io.File;

public interface OnDownloadListener {
    void onDownloadCompleted(Object obj, File file);

    void onDownloadFailed(Object obj, String reason);
}
