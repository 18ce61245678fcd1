/*
 * Stand-in for Cordova 2.x (no registry serves it): only the members that this app calls.
 */
package org.apache.cordova.api;

import org.apache.cordova.CordovaWebView;

/**
 * Carries a plugin's answer to one call back to the web view, where the page receives it.
 */
public class CallbackContext {

	private final String callbackId;
	private final CordovaWebView webView;

	public CallbackContext(String callbackId, CordovaWebView webView) {
		this.callbackId = callbackId;
		this.webView = webView;
	}

	/**
	 * Each call adds a result; Cordova drops any answer after a call's first.
	 */
	public void success(String message) {
		webView.sendPluginResult(callbackId, true, message);
	}

	public void error(String message) {
		webView.sendPluginResult(callbackId, false, message);
	}
}
