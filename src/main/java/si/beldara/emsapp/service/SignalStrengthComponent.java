/*
 * Tracks the phone's GSM signal strength in dBm and passes each new reading to subscribers. The
 * constructor registers a SignalStrengthListener with TelephonyManager. Its
 * onSignalStrengthsChanged converts the GSM ASU reading through Utilities and hands the dBm value
 * to gsmSignalStrengthChanged, which stores it and notifies each subscriber. stop unregisters the
 * listener, and the last stored value stays readable afterwards.
 */
package si.beldara.emsapp.service;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import si.beldara.emsapp.util.Utilities;

public class SignalStrengthComponent {
	public interface SignalStrengthChangedListener {

		public void singalStrengthChanged(int newValue);
	}

	/**
	 * This marks "no reading". It is returned before the first callback and serves as the
	 * conversion's failure result.
	 */
	public static final int UNKNOWN_VALUE = Integer.MAX_VALUE;

	private final TelephonyManager telephonyManager;
	/**
	 * A synchronized list, because subscribers may change while a callback iterates over it.
	 */
	private final List<SignalStrengthChangedListener> subscribers = Collections.synchronizedList(new ArrayList<SignalStrengthChangedListener>(3));
	private int lastReportedDBMValue = UNKNOWN_VALUE;

	private SignalStrengthListener listener;

	public SignalStrengthComponent(Context context) {
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// With no telephony service, nothing is ever registered, and the value stays
		// UNKNOWN_VALUE.
		if (telephonyManager != null) {
			listener = new SignalStrengthListener(this);
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
	}

	public void stop() {
		if (telephonyManager != null && listener != null) {
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
			// Clearing the listener makes a second call to stop do nothing.
			listener = null;
		}
	}

	/**
	 * Signal strength in dBm units.
	 * 
	 * @return last reported signal strength, or UNKNOWN_VALUE if none was reported
	 */
	public int getLastSignalStrengthInDBm() {
		return lastReportedDBMValue;
	}

	public void addSubscriber(SignalStrengthChangedListener listener) {
		// Duplicates are skipped, so each listener is called once per reading.
		if (!subscribers.contains(listener)) {
			subscribers.add(listener);
		}
	}

	public void removeSubscriber(SignalStrengthChangedListener listener) {
		subscribers.remove(listener);
	}

	private void gsmSignalStrengthChanged(int newValue) {
		lastReportedDBMValue = newValue;

		// A copy, taken under the list's lock, so that a subscriber can be added or removed meanwhile
		for (SignalStrengthChangedListener subscriber : new ArrayList<SignalStrengthChangedListener>(subscribers)) {
			subscriber.singalStrengthChanged(newValue);
		}
	}

	private static class SignalStrengthListener extends PhoneStateListener {

		private final SignalStrengthComponent component;

		public SignalStrengthListener(SignalStrengthComponent component) {
			this.component = component;
		}


		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			// Readings that are not GSM are ignored.
			if (signalStrength.isGsm()) {
				int asu = signalStrength.getGsmSignalStrength();
				int dbm = Utilities.calculateDBMFor2GNetwork(asu, UNKNOWN_VALUE);
				// Failed conversions are dropped, so they never overwrite the last good value.
				if (dbm != UNKNOWN_VALUE) {
					component.gsmSignalStrengthChanged(dbm);
				}
			}
		}
	}
}
