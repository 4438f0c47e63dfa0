/*
 * Callback pair giving the new profile image URL, or a reason for failure.
 */
package com.mivolia.classified.listeners;

public interface OnUpdateProfilePicture {
    void onSuccess(String imageUrl);
    void onFailure(String reason);
}
