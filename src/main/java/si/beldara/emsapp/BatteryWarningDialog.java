/*
 * Shows a battery warning as a small window at the top of the screen, over the lock screen, that
 * neither dims nor blocks what lies behind it. Its close button only finishes the activity.
 */
package si.beldara.emsapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class BatteryWarningDialog extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The left-icon feature must be requested before setContentView, and the icon drawable can
		// be set only after the content view exists, hence this order.
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		this.setTitle(R.string.app_name);
		this.setTitleColor(this.getResources().getColor(R.color.White));
		setContentView(R.layout.activity_battery_warning_dialog);
		this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.logo);
		Button buttonClose = (Button)this.findViewById(R.id.buttonClose);
		if (buttonClose != null) {
			buttonClose.setBackgroundColor(this.getResources().getColor(R.color.BatteryWarning));
		}
		// Showing over the lock screen makes the warning visible without unlocking, and
		// not-touch-modal passes touches outside the window to the windows behind it.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		this.getWindow().getAttributes().gravity = Gravity.TOP;
		// The margin is a fraction of screen height, so with top gravity the window sits a fifth
		// of the way down.
		this.getWindow().getAttributes().verticalMargin = 0.2f;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void dismissButtonClick(View view) {
		this.finish();
	}
}
