/*
 * Stand-in for Cordova 2.x (no registry serves it). No page is loaded: the plugin results that a
 * page would receive are kept here, in the order they arrive, for whoever plays the page's part.
 */
package org.apache.cordova;

import java.util.ArrayList;
import java.util.List;

public class CordovaWebView {

	/**
	 * One answer to a plugin call.
	 */
	public static class Result {
		public final String callbackId;
		public final boolean success;
		public final String message;

		Result(String callbackId, boolean success, String message) {
			this.callbackId = callbackId;
			this.success = success;
			this.message = message;
		}

		@Override
		public String toString() {
			return (success ? "OK " : "ERROR ") + message;
		}
	}

	private final List<Result> results = new ArrayList<Result>();

	/**
	 * Cordova's own method takes a PluginResult and sends it to the page; this keeps only its
	 * success flag and message.
	 */
	public synchronized void sendPluginResult(String callbackId, boolean success, String message) {
		results.add(new Result(callbackId, success, message));
	}

	/**
	 * @return every answer given to the call with this id, oldest first
	 */
	public synchronized List<Result> getResults(String callbackId) {
		List<Result> found = new ArrayList<Result>();
		for (Result result : results) {
			if (result.callbackId.equals(callbackId)) {
				found.add(result);
			}
		}
		return found;
	}
}
