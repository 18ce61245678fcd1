/*
 * Records one call at a time, with PHONE_STATE broadcasts driving a small state machine: OFFHOOK
 * after RINGING starts an incoming call, and OFFHOOK after IDLE starts an outgoing one. Starting a
 * call takes the next call ID, subscribes to signal-strength updates and schedules a timer task.
 * Each tick, and the final save on IDLE, reads the latest signal strength, active cell, audio
 * routing and last known location into one row under that ID. The call flags and
 * lastCallSavingTime are shared between the broadcast thread and the timer thread. Writing a row
 * and ending a call run under the instance lock.
 */
package si.beldara.emsapp.service;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import si.beldara.emsapp.CallDialog;
import si.beldara.emsapp.service.database.DataProvider;
import si.beldara.emsapp.service.database.helpers.CallDataHelper;
import si.beldara.emsapp.service.modules.CellData;
import si.beldara.emsapp.service.modules.CellMeasurementModule;
import si.beldara.emsapp.util.Utilities;

/**
 * Writes periodic rows to the call table during each call, with calls detected from PHONE_STATE
 * broadcasts. stop() must be called to unregister both receivers and end the timer.
 */
public class PhoneHookComponent implements SignalStrengthComponent.SignalStrengthChangedListener
{
	public static final String COMPONENT_NAME = "Acme Measurement Service: " + PhoneHookComponent.class.getSimpleName();
	private static enum PhoneState { IDLE, RINGING, OFFHOOK, UNKNOWN };
	/**
	 * toString gives the value stored in the type column. UNKNOWN throws, so only INCOMING or
	 * OUTGOING may reach it, which insertData ensures.
	 */
	private static enum CallType {
		INCOMING,
		OUTGOING,
		UNKNOWN;
		
		@Override
		public String toString()
		{
			switch (this)
			{
				case INCOMING:
					return "incoming";
				
				case OUTGOING:
					return "outgoing";
				
				default:
					throw new IllegalArgumentException();
			}
		}
	};
	
	private final Context context;
	private final WeakReference<DataProvider> dataProviderRef;
	private final SignalStrengthComponent signalStrengthComponent;
	private final CellMeasurementModule cellMeasurementModule;
	/**
	 * Seeded from TelephonyManager, then updated by each broadcast. The state before an OFFHOOK
	 * decides the call's direction.
	 */
	private PhoneState lastPhoneState;
	private IncomingCallReceiver incomingCallReceiver;
	private OutgoingCallReceiver outgoingCallReceiver;
	private String appVersion;
	
	
	/**
	 * Shared by every row of one call: the highest stored call ID plus one, taken when the call
	 * starts.
	 */
	private int currentCallId;
	/**
	 * At most one of the two flags is true during a call, and both are cleared on IDLE. Saves
	 * write rows only while one of them is set.
	 */
	private boolean isIncomingCall;
	private boolean isOutgoingCall;
	/**
	 * Time of the previous row, or of the call's start; each row's duration is measured from it.
	 */
	private long lastCallSavingTime;
	/**
	 * Null until setLocation is called; while null, rows get 0 for latitude, longitude and
	 * accuracy.
	 */
	private Location lastLocation;
	
    Timer timerSaveDataDuringCall;
    TimerTaskSaveDataDuringCall taskSaveDataDuringCall;
	
	public PhoneHookComponent(Context context, DataProvider dbProvider, SignalStrengthComponent signalStrengthComponent, CellMeasurementModule cellMeasurementModule)
	{
		this.context = context;
		this.dataProviderRef = new WeakReference<DataProvider>(dbProvider);
		this.signalStrengthComponent = signalStrengthComponent;
		this.cellMeasurementModule = cellMeasurementModule;
		this.appVersion = Utilities.getAppVersion(context);
		
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// Retrieve the current phone status
		if (telephonyManager != null)
			lastPhoneState = getPhoneState(telephonyManager.getCallState());
		else
			lastPhoneState = PhoneState.UNKNOWN;
		
		// Register to receive phone status change events
		incomingCallReceiver = new IncomingCallReceiver(this);
		outgoingCallReceiver = new OutgoingCallReceiver(this);
		context.registerReceiver(incomingCallReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
		context.registerReceiver(outgoingCallReceiver, new IntentFilter("android.intent.action.NEW_OUTGOING_CALL"));
		// One timer serves the component's lifetime. stop() cancels it, and a cancelled Timer
		// rejects later schedule calls with IllegalStateException, so no call may be started after
		// stop().
		timerSaveDataDuringCall = new Timer();
	}
	
	public void stop()
	{
		if (incomingCallReceiver != null)
		{
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, so the field is cleared to make a second stop() skip it.
			context.unregisterReceiver(incomingCallReceiver);
			incomingCallReceiver = null;
		}

		if (outgoingCallReceiver != null)
		{
			context.unregisterReceiver(outgoingCallReceiver);
			outgoingCallReceiver = null;
		}
		timerSaveDataDuringCall.cancel();
	}
	

	@Override
	public void singalStrengthChanged(int signalStrengthInDBm)
	{
	}
	
	public void setLocation(Location location)
	{
		lastLocation = location;
	}
	
	/**
	 * Only records RINGING. No call is counted until the phone goes off hook.
	 */
	private void deviceRinging()
	{
		// Ringing now
		lastPhoneState = PhoneState.RINGING;	
		
		// The dialog closes itself once ringing ends
		Intent intent = new Intent(context, CallDialog.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	private void deviceOffHook()
	{

		// Ringing then off hook means the call was answered. OFFHOOK from OFFHOOK or UNKNOWN
		// starts nothing, so a call already in progress when the component was created is not
		// recorded.
		if (lastPhoneState == PhoneState.RINGING)
		{
			DataProvider dbProvider = dataProviderRef.get();
			
			// If the provider has been released nothing is recorded, but the state still moves to
			// OFFHOOK below.
			if (dbProvider != null)
			{
				CallDataHelper helper = new CallDataHelper();
				// Example: a last stored call ID of 41 gives 42 for this call.
				currentCallId = helper.getLastCallId(dbProvider) + 1;
				
				isIncomingCall = true;
				isOutgoingCall = false;
				signalStrengthComponent.addSubscriber(this);
				startSaveDataDuringCallTask();
			}
		}
		else if (lastPhoneState == PhoneState.IDLE)
		{
			DataProvider dbProvider = dataProviderRef.get();
			
			if (dbProvider != null)
			{
				CallDataHelper helper = new CallDataHelper();
				currentCallId = helper.getLastCallId(dbProvider) + 1;
				
				isIncomingCall = false;
				isOutgoingCall = true;
				signalStrengthComponent.addSubscriber(this);
				startSaveDataDuringCallTask();
			}
		}
		
		lastPhoneState = PhoneState.OFFHOOK;
	}
	
	/**
	 * The periodic task is cancelled before the final row is written. That row covers the time
	 * since the previous save. It waits for a timer tick that is writing its row.
	 */
	private synchronized void deviceIdle()
	{
		// Set first so that the next OFFHOOK is read as an outgoing call.
		lastPhoneState = PhoneState.IDLE;
		
		if (isIncomingCall || isOutgoingCall)
		{
			stopSaveDataDuringCallTask();
			signalStrengthComponent.removeSubscriber(this);
			// Writes the final row before the flags are cleared; once they are false, insertData
			// writes nothing for any later tick.
			saveData();
			
			isIncomingCall = false;
			isOutgoingCall = false;
		}
	}	
	public void startSaveDataDuringCallTask()
	{
    	// Set before scheduling so the first row's duration counts from the moment the call went
    	// off hook.
    	lastCallSavingTime = System.currentTimeMillis();
    	// A call answered while another is held replaces that call's task.
    	stopSaveDataDuringCallTask();
    	taskSaveDataDuringCall = new TimerTaskSaveDataDuringCall();
    	// The task first runs after one period, then once per period.
    	timerSaveDataDuringCall.schedule(taskSaveDataDuringCall, SettingsComponent.PERIOD_SAVE_DATA_DURING_CALL, SettingsComponent.PERIOD_SAVE_DATA_DURING_CALL);
	}
	
	public void stopSaveDataDuringCallTask()
    {
    	if (taskSaveDataDuringCall != null)
    	{
    		taskSaveDataDuringCall.cancel();
    	}
    }
	
	class TimerTaskSaveDataDuringCall extends TimerTask
	{
		@Override
		public void run()
		{
			saveData();
		}
	}

	/**
	 * Store data to the database
	 */
	private synchronized void insertData(DataProvider provider, int signalStrengthInDBm) {
		if (isIncomingCall || isOutgoingCall)
		{
			// Compute the duration
			long currentTimestamp = System.currentTimeMillis();
			// Integer division truncates: a previous save at 10,000 ms and now 25,500 ms give 15
			// seconds.
			long deltaInSec = (currentTimestamp - lastCallSavingTime) / 1000;
			lastCallSavingTime = currentTimestamp;
			
			// Data from AudioManager
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int isSpeaker = audioManager.isSpeakerphoneOn() ? 1 : 0;
			int isInCall = (audioManager.getMode() == AudioManager.MODE_IN_CALL) ? 1 : 0;
			// phone is 1 when neither speakerphone nor Bluetooth SCO is on. bluetooth is 1 when a
			// wired headset or Bluetooth SCO is on.
			int isPhone = (!audioManager.isSpeakerphoneOn() && !audioManager.isBluetoothScoOn()) ? 1 : 0;
			int isBluetooth = (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn()) ? 1 : 0;
			
			CellData activeCell = cellMeasurementModule.getActiveCell();
			
			ContentValues values = new ContentValues();
			values.put("call_id", currentCallId);
			values.put("timestamp", currentTimestamp);
			values.put("signal", signalStrengthInDBm);
			values.put("type", isIncomingCall ? CallType.INCOMING.toString() : CallType.OUTGOING.toString());
			// Without an active cell, the three cell columns get empty strings.
			values.put("network_type", activeCell != null ? activeCell.getNetworkType().toString() : "");
			values.put("tower_type", activeCell != null ? activeCell.getTowerType().toString() : "");
			values.put("network_provider_mcc_mnc", activeCell != null ? activeCell.getNetworkProviderMccMnc() : "");
			values.put("isInCall", isInCall);
			values.put("speaker", isSpeaker);
			values.put("bluetooth", isBluetooth);
			values.put("phone", isPhone);
			values.put("duration", deltaInSec);
			values.put("latitude", (lastLocation != null) ? lastLocation.getLatitude() : 0d);
			values.put("longitude", (lastLocation != null) ? lastLocation.getLongitude() : 0d);
			values.put("accuracy", (lastLocation != null) ? lastLocation.getAccuracy() : 0f);
			values.put("app_version", appVersion);
			// New rows start at 0 in the upload column.
			values.put("upload", 0);
			
			provider.insertData(DataProvider.Table.CALL_TABLE, values);
		}
	}
	
	/**
	 * Helper method for transforming the phone state from
	 * the TelephonyManger constants to the enumeration
	 * @param state The state from the TelephonyManager
	 * @return The transformed state
	 */
	private PhoneState getPhoneState(int state)
	{
		// Any state other than the three TelephonyManager constants maps to UNKNOWN.
		return (state == TelephonyManager.CALL_STATE_IDLE) ? PhoneState.IDLE :
			   ((state == TelephonyManager.CALL_STATE_RINGING) ? PhoneState.RINGING :
			   ((state == TelephonyManager.CALL_STATE_OFFHOOK) ? PhoneState.OFFHOOK : PhoneState.UNKNOWN));
	}
	
	/**
	 * Saves data
	 */
	private void saveData()
	{
		DataProvider dbProvider = dataProviderRef.get();
		
		if (dbProvider != null)
		{
			// Retrieve signal strength
			int signalStrengthInDBm = signalStrengthComponent.getLastSignalStrengthInDBm();
			// Integer.MAX_VALUE skips the row. Because insertData is not reached,
			// lastCallSavingTime is not advanced, and the next row's duration also covers the
			// skipped interval.
			if (signalStrengthInDBm != Integer.MAX_VALUE) {
				// Insert record
				insertData(dbProvider, signalStrengthInDBm);
			}
		}
	}
	
	private static class IncomingCallReceiver extends BroadcastReceiver
	{
		private final WeakReference<PhoneHookComponent> componentRef;
		
		public IncomingCallReceiver(PhoneHookComponent component)
		{
			componentRef = new WeakReference<PhoneHookComponent>(component);
		}
		
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	// The receiver holds the component weakly and ignores broadcasts once it has been
	    	// collected. A missing extra or any state other than the three handled below is
	    	// ignored.
	    	PhoneHookComponent component = componentRef.get();
	    	
	    	if (component == null)
	    		return;
	    	
	        // Retrieve the phone state
	    	String telState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
	    	
	    	// Handle appropriate state
		    if (TelephonyManager.EXTRA_STATE_IDLE.equals(telState))
		    {
		    	component.deviceIdle();
		    }
		        
		    else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(telState))
		    {
		    	component.deviceOffHook();
		    }
		        
		    else if (TelephonyManager.EXTRA_STATE_RINGING.equals(telState))
		    {
		    	component.deviceRinging();
		    }
	    }
	}
	
	private static class OutgoingCallReceiver extends BroadcastReceiver
	{
		private final WeakReference<PhoneHookComponent> componentRef;

		public OutgoingCallReceiver(PhoneHookComponent component)
		{
			componentRef = new WeakReference<PhoneHookComponent>(component);
		}

		@Override
	    public void onReceive(Context context, Intent intent)
	    {

	    	// Do nothing
	    }
	}
}
