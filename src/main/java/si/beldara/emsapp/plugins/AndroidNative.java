/*
 * A Cordova plugin that forwards JavaScript actions to MeasurementService over a bound Messenger
 * channel and hands the service's replies to the matching callbacks. execute maps each action name
 * to a message code. requestServiceData tags the message with a fresh id, stores the callback
 * under that id, and sends it with replyTo set to the plugin's own messenger. Replies arrive on
 * ServiceMessageHandler, and handleMessage finds the callback by id, removes it and calls success
 * or error. Binding follows the host lifecycle: initialize and onResume bind, onPause and
 * onDestroy unbind, and Connection sets or clears the service messenger.
 */
package si.beldara.emsapp.plugins;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;

import java.lang.ref.WeakReference;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import si.beldara.emsapp.service.MeasurementService;
import si.beldara.emsapp.util.IDGenerator;

public class AndroidNative extends CordovaPlugin {
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the plugin, so
	 * replies are handled on that thread.
	 */
	private final Messenger pluginMessenger = new Messenger(new ServiceMessageHandler(this));
	private final ServiceConnection serviceConnection = new Connection(this);
	/**
	 * Pending requests keyed by the id sent in arg1. An entry lives from the send until its reply
	 * arrives or the send fails.
	 */
	private final SparseArray<CallbackContext> callbackContextMap = new SparseArray<CallbackContext>();
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; requests made while it
	 * is null are rejected.
	 */
	private Messenger serviceMessenger;
	/**
	 * True once bindService has succeeded, even before the connection callback supplies
	 * serviceMessenger.
	 */
	private boolean isBound;
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		this.bindMeasurmentService();
	}
	
	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		// Paired with the unbind in onPause. The isBound guard means a repeated call while already
		// bound does nothing.
		this.bindMeasurmentService();
	}

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		// Every recognised action returns true at once, and its answer comes later through the
		// callback. Unknown actions go to the base class, whose result is returned.
		boolean result = true;
		if ("DisplayLocations".equals(action)) {
			// 43 Display locations
		 	this.requestServiceData(callbackContext, MeasurementService.MSG_SHOW_LOCATIONS);
		} else if ("DisplayTowers".equals(action)) {
			// 44 Display towers
		 	this.requestServiceData(callbackContext, MeasurementService.MSG_SHOW_CELL_TOWERS);
		} else if ("UploadObject".equals(action)) {
			// 45 Upload object
		 	this.requestServiceData(callbackContext, MeasurementService.MSG_SHOW_UPLOAD_OBJECT);
		} else if ("UserDevice".equals(action)) {
			// 46 Get user device type
		 	this.requestServiceData(callbackContext, MeasurementService.MSG_SHOW_USER_DEVICE);
		} else if ("CurrentSignalStrength".equals(action)) { 
			// 48 Current signal strength
		 	this.requestServiceData(callbackContext, MeasurementService.MSG_SHOW_CURR_SIGNAL_STRENGTH);
		} else if ("Log".equals(action)) {
			// 47 Log
		 	this.requestServiceData(callbackContext, MeasurementService.MSG_SHOW_LOGS);
		} else if ("CallData".equals(action)) {
			// 49 Call data
		 	this.requestServiceData(callbackContext, MeasurementService.MSG_SHOW_LAST_CALL_DATA);
		} else if ("AppVersion".equals(action)) {
			// 50 Get app version/build information
		 	this.requestServiceData(callbackContext, MeasurementService.MSG_SHOW_APP_VERSION);
		} else if ("LastCallAggregateData".equals(action)) {
			// 51 Last call aggregate data
		 	this.requestServiceData(callbackContext, MeasurementService.MSG_SHOW_LAST_CALL_AGGREGATE_DATA);
		 	} else if ("LastPeriodAggregateData".equals(action)) {
			// 52 Last period aggregate data
		 	this.requestServiceData(callbackContext, MeasurementService.MSG_SHOW_LAST_PERIOD_AGGREGATE_DATA);
		} else if ("SetMeasurementStrategyHighConsumptionA".equals(action)) {
			// 53 Set measurement strategy high consumption (A)
		 	this.requestServiceData(callbackContext, MeasurementService.MSG_SET_MEASUREMENT_STRATEGY_HIGH_CONSUMPTION_A);
		} else if ("SetMeasurementStrategyLowConsumptionB".equals(action)) {
			// 54 Set measurement strategy low consumption (B)
		 	this.requestServiceData(callbackContext, MeasurementService.MSG_SET_MEASUREMENT_STRATEGY_LOW_CONSUMPTION_B);
		} else if ("GetMeasurementStrategy".equals(action)) {
			// 55 Get measurement strategy
		 	this.requestServiceData(callbackContext, MeasurementService.MSG_GET_MEASUREMENT_STRATEGY);
		} else if ("ShowSettings".equals(action)) {
			// 56 Show settings
		 	this.requestServiceData(callbackContext, MeasurementService.MSG_SHOW_SETTINGS);
		} else if ("ShowRss".equals(action)) {
			// 57 Show RSS reader
		 	this.requestServiceData(callbackContext, MeasurementService.MSG_SHOW_RSS);
		} else {
			result = super.execute(action, data, callbackContext);
		}
		return result;
	}
	
	@Override
	public void onPause(boolean multitasking) {
		// Releases the connection while the host is paused; onResume binds again.
		this.unbindMeasurmentService();
		super.onPause(multitasking);
	}
	
	@Override
	public void onDestroy() {
		this.unbindMeasurmentService();
		super.onDestroy();
	}
	
	private void requestServiceData(CallbackContext callbackContext, int type) {
		String msg;
		// There are three outcomes: not bound gives "Service is not bound", bound but still
		// awaiting the connection callback gives "Service is being bound to", and otherwise the
		// request is sent.
		if (this.isBound) {
			if (this.serviceMessenger == null) {
				msg = "Service is being bound to";
				callbackContext.error(msg);
			} else {
				int id = IDGenerator.nextID();
				// arg1 carries the request id and arg2 is unused. handleMessage looks the callback
				// up by the reply's arg1, so the reply must carry this id back.
				Message msgObj = Message.obtain(null, type, id, 0);
				msgObj.replyTo = this.pluginMessenger;
				// Stored before sending so the callback is already registered when the reply is
				// handled.
				this.callbackContextMap.put(id, callbackContext);
				try {
					this.serviceMessenger.send(msgObj);
				} catch(RemoteException e) {
					// The entry is dropped because a failed send produces no reply to remove it.
					this.callbackContextMap.remove(id);
					msg = "Service call error";
					callbackContext.error(msg);
				}
			}
		} else {
			msg = "Service is not bound";
			callbackContext.error(msg);
		}
	}
	
	
	/**
	 * Returns false in every case, so ServiceMessageHandler also passes each message to the base
	 * Handler.
	 */
	private boolean handleMessage(Message message) {
		CallbackContext cc;
		Bundle data;
		String msg;
		switch (message.what) {
			// Requets from plugin
			case MeasurementService.MSG_SHOW_LOCATIONS: // Display locations
			case MeasurementService.MSG_SHOW_CELL_TOWERS: // Display towers
			case MeasurementService.MSG_SHOW_UPLOAD_OBJECT: // Upload object
			case MeasurementService.MSG_SHOW_USER_DEVICE: // Get user device type
			case MeasurementService.MSG_SHOW_LOGS: // Log
			case MeasurementService.MSG_SHOW_CURR_SIGNAL_STRENGTH: // Current signal strength
			case MeasurementService.MSG_SHOW_LAST_CALL_DATA: // Call data
			case MeasurementService.MSG_SHOW_APP_VERSION: // Get app version/build information
			case MeasurementService.MSG_SHOW_LAST_CALL_AGGREGATE_DATA: // Last call aggregate data
			case MeasurementService.MSG_SHOW_LAST_PERIOD_AGGREGATE_DATA: // Last period aggregate data
			case MeasurementService.MSG_SET_MEASUREMENT_STRATEGY_HIGH_CONSUMPTION_A: // Set measurement strategy while in A
			case MeasurementService.MSG_SET_MEASUREMENT_STRATEGY_LOW_CONSUMPTION_B: // Set measurement strategy while in B
			case MeasurementService.MSG_GET_MEASUREMENT_STRATEGY: // Get measurement strategy
			case MeasurementService.MSG_SHOW_SETTINGS: // Show settings
			case MeasurementService.MSG_SHOW_RSS: // Show RSS reader
				// For example, a request sent with id 7 is answered by a reply whose arg1 is 7.
				// Removing the entry means a second reply with id 7 finds nothing and is ignored.
				cc = this.callbackContextMap.get(message.arg1);
				if (cc != null) {
					this.callbackContextMap.remove(message.arg1);
					data = (Bundle)message.obj;	
					// A result key means success, whatever its value. Otherwise the error string
					// is used, falling back to a fixed text when it is absent.
					if (data.containsKey("result")) {
						cc.success(data.getString("result"));
					} else {
						msg = data.getString("error");
						if (msg == null) {
							msg = "Unknown error";
						}
						cc.error(msg);
					}
				}
				break;
		}
		return false;
	}
	
	private void bindMeasurmentService() {
		// isBound is set only when bindService returns true, so after a failed bind every request
		// gets the not-bound error.
		if (!this.isBound) {
			// The application context is used for both bind and unbind, because unbindService must
			// be called on the same context that bound.
			Context context = this.cordova.getActivity().getApplicationContext();
			// BIND_AUTO_CREATE starts the service if it is not already running.
			if (context.bindService(new Intent(context, MeasurementService.class), this.serviceConnection, Context.BIND_AUTO_CREATE)) {
				this.isBound = true;
			}
		}
	}
	
	private void unbindMeasurmentService() {
		if (this.isBound) {
			// Detach our existing connection.
			Context context = this.cordova.getActivity().getApplicationContext();
			context.unbindService(this.serviceConnection);
			this.isBound = false;
		}
	}
		
	/**
	 * Holds the plugin weakly so the connection kept by the system does not keep the plugin alive.
	 * Callbacks for a collected plugin are ignored.
	 */
	private static class Connection implements ServiceConnection {
		private final WeakReference<AndroidNative> pluginRef;
		
		public Connection(AndroidNative plugin) {
			this.pluginRef = new WeakReference<AndroidNative>(plugin);
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			AndroidNative plugin = this.pluginRef.get();
			if (plugin != null) {
				// From here on, requestServiceData can send messages.
				plugin.serviceMessenger = new Messenger(service);
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			AndroidNative plugin = this.pluginRef.get();
			if (plugin != null) {
				// After this, requests get the being-bound error, because isBound stays true.
				plugin.serviceMessenger = null;
			}
		}
	}
	
	/**
	 * Holds the plugin weakly for the same reason as Connection, since the Messenger and queued
	 * messages would otherwise hold the plugin.
	 */
	private static class ServiceMessageHandler extends Handler {
		private final WeakReference<AndroidNative> pluginRef; 
		
		public ServiceMessageHandler(AndroidNative plugin) {
			this.pluginRef = new WeakReference<AndroidNative>(plugin);
		}
		
		@Override
		public void handleMessage(Message msg) {
			AndroidNative plugin = this.pluginRef.get();
			// If the plugin is gone or does not consume the message, the base Handler receives it.
			if ((plugin == null) || !plugin.handleMessage(msg)) {
				super.handleMessage(msg);
			}
		}
	}
}
