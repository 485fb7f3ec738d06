package net.dravonia.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends AppCompatActivity {

	private static final String TAG = "Main";
	public static final int REQUEST_READ_EXTERNAL_STORAGE = 111;
	public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 112;

	/**
	 * Shared by every instance in the process and never reset, so once any permission result
	 * arrives, later onResume calls start the browser without asking again.
	 */
	private static int permissionCounter = 0;

	String startUrl = null;
	String pinToClose = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setDefaultSettings();
		Intent startingIntent = getIntent();

		// The PIN is only forwarded together with a start URL; without a text/html URI it is
		// dropped.
		this.pinToClose = startingIntent.getStringExtra("PINCODE_TO_CLOSE");

		Uri data = startingIntent.getData();
		String type = startingIntent.getType();
		if (data != null && type != null) {
			// we are started from ACTION_VIEW, type is either text/html, or unknown.
			Log.v(TAG, "Start with URI " + data);
			// Other types leave startUrl null, so the browser starts without a URL.
			if (type.contains("text/html"))
				this.startUrl = data.toString();
		} else {
			Log.w(TAG, "No data and type specified");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (permissionCounter > 0) {
			// after first run, we already have all tests
			startNextActivity();
			return;
		}

		// during startup, we want to get all permissions (one per run of onResume())
		if (checkPermission(true)) {
			// write also implies read access
			MicroBrowser.writeVal(MicroBrowser.T_SPECIAL_VAR, "WRITE_EXTERNAL_STORAGE", "1");
			// Reached only when write access is already granted. Otherwise a request is pending
			// and the browser is started from onRequestPermissionsResult instead.
			startNextActivity();
		}
	}

	/**
	 * Called before the intent is read. runInBackgroundEnabled is only ever set to true here,
	 * never cleared.
	 */
	private void setDefaultSettings() {
		// initialize one time preferences
		MicroBrowser.staticVarInitialized = true;
		MicroBrowser.isAppInStore = false;
		// define some static preferences
		MicroBrowser.isLite = false;
		// check Android power state and set default value for key background
		if (isPowerAC(this))
			MicroBrowser.runInBackgroundEnabled = true;
	}

	void startNextActivity() {
		Intent browserIntent = new Intent(getBaseContext(), MicroBrowserActivity.class);
		if (startUrl != null) {
			// pass URL on the intent only if we really have a URI to start with
			browserIntent.putExtra("startURL", startUrl);

			if (this.pinToClose != null) {
				browserIntent.putExtra("MB_PIN_TO_CLOSE", this.pinToClose);
			}

			startUrl = null; // we consumed this URL
		}
		startActivity(browserIntent);
		// Finished so that going back from the browser does not return to this activity.
		finish();
	}

	public static boolean isPowerAC(Context context) {
		// A null receiver only returns the last sticky battery intent; nothing stays registered.
		Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if(batteryStatus != null) {
			int chargePlug = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, -1);
			// USB, wireless or a missing extra (-1) all count as not on AC power.
			return (chargePlug == android.os.BatteryManager.BATTERY_PLUGGED_AC);
		}

		return false;
	}

	public static void hideStatusBar(final Context ctxt, boolean show) {
		// no-op
	}

	/**
	 * check if we have a certain permission.
	 *
	 * @param forWrite if true, we check for write access, otherwise we only check for read access
	 * @return true if we already have the needed permission.
	 */
	public boolean checkPermission(boolean forWrite) {
		// Asking has a side effect: it opens the permission dialog, and the answer comes later in
		// onRequestPermissionsResult.
		if (forWrite) {
			// check for WRITE_EXTERNAL_STORAGE
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
				return false;
			}

		} else {
			// check for READ_EXTERNAL_STORAGE
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE);
				return false;
			}
		}
		return true;
	}

	/**
	 * save result in our Permissions list if access was granted and start app.
	 * @param requestCode - the invoked permission request
	 * @param permissions - all permissions flagged for a permission request
	 * @param grantResults - the result for all above permissions
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Counted before the grant check, so a denial also stops further requests.
		permissionCounter++;
		// An empty grantResults (an interrupted request) is treated like a denial.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// permission was granted
			switch (requestCode) {
				case REQUEST_WRITE_EXTERNAL_STORAGE:
					// write also implies read
					MicroBrowser.writeVal(MicroBrowser.T_SPECIAL_VAR, "WRITE_EXTERNAL_STORAGE", "1");
					break;
				case REQUEST_READ_EXTERNAL_STORAGE:
					MicroBrowser.writeVal(MicroBrowser.T_SPECIAL_VAR, "READ_EXTERNAL_STORAGE", "1");
					break;
			}
		}

		// regardless if we got the desired permission, we now can start
		// (maybe some downloads and file upload does not work)
		startNextActivity();
	}
}
