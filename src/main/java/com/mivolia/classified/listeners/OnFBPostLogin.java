/*
 * Callback pair: a no-argument success signal, or a failure carrying a status string.
 */
package com.mivolia.classified.listeners;

public interface OnFBPostLogin {

	void onFBPostLoginSuccess();
	void onFBPostLoginFailed(String status);
}
