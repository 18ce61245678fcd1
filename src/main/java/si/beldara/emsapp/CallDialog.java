/*
 * Shows an untitled window over the lock screen while the phone is ringing, and closes it once the
 * call state stops being ringing. On creation it checks the current call state: if the phone is
 * not ringing it finishes at once; otherwise it registers a listener that finishes the activity on
 * the next non-ringing state. onDestroy unregisters that listener.
 */
package si.beldara.emsapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class CallDialog extends Activity {
	/**
	 * Non-null only when the listener was registered, which tells onDestroy whether to unregister.
	 */
	private CellStateListener listener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_call_dialog);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		this.getWindow().getAttributes().gravity = Gravity.TOP;
		this.getWindow().getAttributes().verticalMargin = 0.2f;
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// Checked up front because the call may already have been answered or ended by the
			// time the dialog starts.
			if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_RINGING) {
				this.finish();
			} else {
				this.listener = new CellStateListener();
				telephonyManager.listen(this.listener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if (this.listener != null) {
			TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			// LISTEN_NONE detaches the listener so the telephony service stops calling into a
			// destroyed activity.
			telephonyManager.listen(this.listener, PhoneStateListener.LISTEN_NONE);
		}
		super.onDestroy();
	}
	
	public void dismissButtonClick(View view) {
		this.finish();
	}
	
	private class CellStateListener extends PhoneStateListener {
		@Override 
		public void onCallStateChanged(int state,String incomingNumber){
			// Answering (off-hook) and hanging up (idle) both leave the ringing state, so either
			// one closes the dialog.
			if (state != TelephonyManager.CALL_STATE_RINGING) {
				CallDialog.this.finish();
			}
		}
	};
}
