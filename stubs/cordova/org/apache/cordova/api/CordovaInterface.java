/*
 * Stand-in for Cordova 2.x (no registry serves it): only the members that this app calls.
 */
package org.apache.cordova.api;

import android.app.Activity;

/**
 * What a plugin sees of the Cordova host.
 */
public interface CordovaInterface {

	Activity getActivity();
}
