/*
 * Callback pair telling a caller whether an ads package purchase succeeded or failed.
 */
package com.mivolia.classified.listeners;

import com.mivolia.classified.models.AdsPackage;

public interface OnAdsPackPurchasedListener {
	void onSuccess(AdsPackage ads, String status);
	void onFailure(AdsPackage ads, String status);
}
