/*
 * Stand-in for Cordova 2.x (no registry serves it): the activity that hosts the web view and its
 * plugins. It loads the plugins that res/xml/config.xml names, as
 *   <plugin name="..." value="fully.qualified.Class" onload="true"/>,
 * starts those marked onload when it is created, passes resume, pause and destroy on to the
 * plugins it has started, and routes each call of the page to its plugin.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

public class CordovaActivity extends Activity implements CordovaInterface {

	protected CordovaWebView appView;
	private final Map<String, String> pluginClasses = new HashMap<String, String>();
	private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<String, CordovaPlugin>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appView = new CordovaWebView();
		int config = getResources().getIdentifier("config", "xml", getPackageName());
		XmlResourceParser parser = getResources().getXml(config);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "plugin".equals(parser.getName())) {
					String name = parser.getAttributeValue(null, "name");
					pluginClasses.put(name, parser.getAttributeValue(null, "value"));
					if ("true".equals(parser.getAttributeValue(null, "onload"))) {
						getPlugin(name);
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read res/xml/config.xml", e);
		} finally {
			parser.close();
		}
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	public CordovaWebView getWebView() {
		return appView;
	}

	/**
	 * What the page's cordova.exec does: calls the action of the named plugin. The answer reaches
	 * the web view under callbackId.
	 */
	public void exec(String service, String action, String rawArgs, String callbackId) {
		CallbackContext callbackContext = new CallbackContext(callbackId, appView);
		CordovaPlugin plugin = getPlugin(service);
		try {
			if (plugin == null) {
				callbackContext.error("Class not found: " + service);
			} else if (!plugin.execute(action, new JSONArray(rawArgs), callbackContext)) {
				callbackContext.error("Invalid action: " + action);
			}
		} catch (JSONException e) {
			callbackContext.error("JSON error: " + e.getMessage());
		}
	}

	private CordovaPlugin getPlugin(String name) {
		CordovaPlugin plugin = plugins.get(name);
		if (plugin == null && pluginClasses.containsKey(name)) {
			try {
				plugin = (CordovaPlugin) Class.forName(pluginClasses.get(name)).newInstance();
			} catch (Exception e) {
				// A plugin class that cannot be created throws here; Cordova's plugin manager
				// instead logs the failure and answers the call as a missing class.
				throw new IllegalStateException("Cannot create plugin " + name, e);
			}
			plugin.initialize(this, appView);
			plugins.put(name, plugin);
		}
		return plugin;
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (CordovaPlugin plugin : plugins.values()) {
			// Plugins always get false for multitasking here, where Cordova passes the activity's
			// keep-running setting.
			plugin.onResume(false);
		}
	}

	@Override
	protected void onPause() {
		for (CordovaPlugin plugin : plugins.values()) {
			plugin.onPause(false);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		for (CordovaPlugin plugin : plugins.values()) {
			plugin.onDestroy();
		}
		super.onDestroy();
	}
}
