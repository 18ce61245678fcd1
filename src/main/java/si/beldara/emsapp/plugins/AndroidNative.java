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

/**
 * Forwards JavaScript actions to MeasurementService through Messengers. Each request carries a
 * fresh ID in arg1, and its callback waits in callbackContextMap until a reply with the same arg1
 * arrives.
 */
public class AndroidNative extends CordovaPlugin {
	/**
	 * The handler and connection hold the plugin only weakly, so an outstanding binding or message
	 * does not keep it alive.
	 */
	private final Messenger pluginMessenger = new Messenger(new ServiceMessageHandler(this));
	private final ServiceConnection serviceConnection = new Connection(this);
	private final SparseArray<CallbackContext> callbackContextMap = new SparseArray<CallbackContext>();
	private Messenger serviceMessenger;
	private boolean isBound;
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		this.bindMeasurmentService();
	}
	
	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		this.bindMeasurmentService();
	}

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		boolean result = true;
		if ("DisplayLocations".equals(action)) {
			// 43 Display locations
		 	this.requestServiceData(callbackContext, 43);
		} else if ("DisplayTowers".equals(action)) {
			// 44 Display towers
		 	this.requestServiceData(callbackContext, 44);
		} else if ("UploadObject".equals(action)) {
			// 45 Upload object
		 	this.requestServiceData(callbackContext, 45);
		} else if ("UserDevice".equals(action)) {
			// 46 Get user device type
		 	this.requestServiceData(callbackContext, 46);
		} else if ("CurrentSignalStrength".equals(action)) { 
			// 48 Current signal strength
		 	this.requestServiceData(callbackContext, 48);
		} else if ("Log".equals(action)) {
			// 47 Log
		 	this.requestServiceData(callbackContext, 47);
		} else if ("CallData".equals(action)) {
			// 49 Call data
		 	this.requestServiceData(callbackContext, 49);
		} else if ("AppVersion".equals(action)) {
			// 50 Get app version/build information
		 	this.requestServiceData(callbackContext, 50);
		} else if ("LastCallAggregateData".equals(action)) {
			// 51 Last call aggregate data
		 	this.requestServiceData(callbackContext, 51);
		 	} else if ("LastPeriodAggregateData".equals(action)) {
			// 52 Last period aggregate data
		 	this.requestServiceData(callbackContext, 52);
		} else if ("SetMeasurementStrategyHighConsumptionA".equals(action)) {
			// 53 Set measurement strategy high consumption (A)
		 	this.requestServiceData(callbackContext, 53);
		} else if ("SetMeasurementStrategyLowConsumptionB".equals(action)) {
			// 54 Set measurement strategy low consumption (B)
		 	this.requestServiceData(callbackContext, 54);
		} else if ("GetMeasurementStrategy".equals(action)) {
			// 55 Get measurement strategy
		 	this.requestServiceData(callbackContext, 55);
		} else if ("ShowSettings".equals(action)) {
			// 56 Show settings
		 	this.requestServiceData(callbackContext, 56);
		} else if ("ShowRss".equals(action)) {
			// 57 Show RSS reader
		 	this.requestServiceData(callbackContext, 57);
		} else {
			// Unhandled actions defer to the base class, whose result tells Cordova whether the
			// action exists.
			result = super.execute(action, data, callbackContext);
		}
		return result;
	}
	
	@Override
	public void onPause(boolean multitasking) {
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
		if (this.isBound) {
			// A successful bindService only starts the connection. onServiceConnected arrives
			// later, so serviceMessenger can still be null while isBound is true.
			if (this.serviceMessenger == null) {
				msg = "Service is being bound to";
				callbackContext.error(msg);
			} else {
				int id = IDGenerator.nextID();
				// what is the action code, arg1 the request ID and arg2 is unused.
				Message msgObj = Message.obtain(null, type, id, 0);
				msgObj.replyTo = this.pluginMessenger;
				// The callback is stored before sending so the reply can find it. It is removed
				// again if the send fails, leaving no entry that can never complete.
				this.callbackContextMap.put(id, callbackContext);
				try {
					this.serviceMessenger.send(msgObj);
				} catch(RemoteException e) {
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
	
	
	private boolean handleMessage(Message message) {
		CallbackContext cc;
		Bundle data;
		String msg;
		switch (message.what) {
			// Requets from plugin
			case 43: // Display locations
			case 44: // Display towers
			case 45: // Upload object
			case 46: // Get user device type
			case 47: // Log
			case 48: // Current signal strength
			case 49: // Call data
			case 50: // Get app version/build information
			case 51: // Last call aggregate data
			case 52: // Last period aggregate data
			case 53: // Set measurement strategy while in A
			case 54: // Set measurement strategy while in B
			case 55: // Get measurement strategy
			case 56: // Show settings
			case 57: // Show RSS reader
				// Replies with an unknown ID are dropped. Removing the entry completes each
				// callback at most once.
				cc = this.callbackContextMap.get(message.arg1);
				if (cc != null) {
					this.callbackContextMap.remove(message.arg1);
					data = (Bundle)message.obj;	
					// A reply counts as success whenever "result" is present, even if its value is
					// null. Otherwise the "error" text is used, or a default.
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
		// Always returns false, so the base Handler also sees every message.
		return false;
	}
	
	private void bindMeasurmentService() {
		if (!this.isBound) {
			Context context = this.cordova.getActivity().getApplicationContext();
			// isBound is set only when bindService returns true, so a failed bind is retried on
			// the next resume.
			if (context.bindService(new Intent(context, MeasurementService.class), this.serviceConnection, Context.BIND_AUTO_CREATE)) {
				this.isBound = true;
			}
		}
	}
	
	private void unbindMeasurmentService() {
		if (this.isBound) {
			// Detach our existing connection.
			Context context = this.cordova.getActivity().getApplicationContext();
			// unbindService does not trigger onServiceDisconnected, so serviceMessenger keeps its
			// old value. Requests are gated by isBound first.
			context.unbindService(this.serviceConnection);
			this.isBound = false;
		}
	}
		
	private static class Connection implements ServiceConnection {
		private final WeakReference<AndroidNative> pluginRef;
		
		public Connection(AndroidNative plugin) {
			this.pluginRef = new WeakReference<AndroidNative>(plugin);
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			AndroidNative plugin = this.pluginRef.get();
			if (plugin != null) {
				plugin.serviceMessenger = new Messenger(service);
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			AndroidNative plugin = this.pluginRef.get();
			if (plugin != null) {
				plugin.serviceMessenger = null;
			}
		}
	}
	
	private static class ServiceMessageHandler extends Handler {
		private final WeakReference<AndroidNative> pluginRef; 
		
		public ServiceMessageHandler(AndroidNative plugin) {
			this.pluginRef = new WeakReference<AndroidNative>(plugin);
		}
		
		@Override
		public void handleMessage(Message msg) {
			AndroidNative plugin = this.pluginRef.get();
			if ((plugin == null) || !plugin.handleMessage(msg)) {
				super.handleMessage(msg);
			}
		}
	}
}
