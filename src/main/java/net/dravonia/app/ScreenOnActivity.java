/*
 * Sets window flags to turn the screen on, show over the lock screen and dismiss the keyguard,
 * then finishes.
 */
package net.dravonia.app;

import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class ScreenOnActivity extends AppCompatActivity {
	private static final String TAG = "ScreenOnActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_on);

		Log.v(TAG, "Turn screen ON");

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		);

		// Finished right after the flags are set, so the activity ends within onCreate.
		finish();
	}
}
