/*
 * Stand-in for Cordova 2.x (no registry serves it): only the members that this app calls.
 */
package org.apache.cordova.api;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * A plugin that the page calls by name. The host passes the activity's resume, pause and destroy
 * on to it.
 */
public class CordovaPlugin {

	public CordovaInterface cordova;
	public CordovaWebView webView;

	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		this.cordova = cordova;
		this.webView = webView;
	}

	/**
	 * @return false when the plugin has no such action; the host then answers that it is unknown
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		return false;
	}

	public void onResume(boolean multitasking) {
	}

	public void onPause(boolean multitasking) {
	}

	public void onDestroy() {
	}
}
