/*
 * Hosts the MicroBrowser view and turns its event codes into Android actions: text-entry and PIN
 * dialogs, launching other apps, status bar changes and finishing. onCreate loads resources,
 * starts the engine and sets up the view from the intent extras startURL and MB_PIN_TO_CLOSE. The
 * resume, pause, destroy, back and permission callbacks are then forwarded to the view. A back
 * press the view does not consume goes through closeApp, so the closing PIN applies there too.
 */
package net.dravonia.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The browser screen: hosts the MicroBrowser view and handles the events it sends.
 */
public class MicroBrowserActivity extends AppCompatActivity implements MicroBrowserEventsHandler {

	static int mSIP = 0;
	static boolean mImmersive = AppInfo.IMMERSIVE_EN;
	static boolean isHomeScreen = false;

	MicroBrowser view;
	/**
	 * Null means closing needs no PIN; otherwise closeApp finishes only when the typed text equals
	 * this string exactly.
	 */
	String pinToClose = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resource data and engine startup run before setContentView, so they come before the
		// layout inflates the MicroBrowser view.
		HttpReq.loadResourcesData(this);
		MicroBrowser.onStartup(getApplicationContext(), AppInfo.MB_APP_NAME);
		setContentView(R.layout.activity_micro_browser);
		view = findViewById(R.id.microBrowser);
		view.setAppName(AppInfo.MB_APP_NAME);
		view.setStartUrlArg(getIntent().getStringExtra("startURL"), false);
		pinToClose = getIntent().getStringExtra("MB_PIN_TO_CLOSE");
		view.setStorageDir();
	}

	@Override
	protected void onResume() {
		super.onResume();
		view.onResume();
	}

	@Override
	protected void onPause() {
		view.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		view.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (!view.onBackPressed()) {
			closeApp();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first grant result reaches the view, as a boolean; an empty result array, as
		// Android gives for a cancelled request, counts as denied.
		view.onRequestPermissionsResult(requestCode,
				grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
	}

	/** closes the app, after asking for the PIN when one was given */
	void closeApp() {
		if (pinToClose == null) {
			finish();
			return;
		}
		final EditText pin = new EditText(this);
		// The number class with the password variation masks the digits as they are typed.
		pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		new AlertDialog.Builder(this)
				.setTitle(AppInfo.MB_APP_NAME)
				.setMessage("PIN")
				.setView(pin)
				.setPositiveButton(view.s_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A wrong PIN just closes the dialog without finishing; the user has to
						// start closing again.
						if (pinToClose.equals(pin.getText().toString())) {
							finish();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/** lets the user edit the field mMBP.sEditName, the value goes to the engine on OK */
	void openKeyboard() {
		final MBUpdParam mbp = view.mMBP;
		final String name = mbp.sEditName;
		final EditText edit = new EditText(this);
		// edit type 1 is a numeric field, others take text
		edit.setInputType(mbp.iEditType == 1
				? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL
				: InputType.TYPE_CLASS_TEXT);
		// A maximum length of 0 or less installs no length filter.
		if (mbp.iEditMaxStringLength > 0) {
			edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mbp.iEditMaxStringLength)});
		}
		edit.setText(mbp.sEditValue);
		// This is reset by the dismiss listener below, which runs however the dialog ends: OK,
		// cancel or touching outside.
		view.setEditing(true);
		new AlertDialog.Builder(this)
				.setTitle(name)
				.setView(edit)
				.setPositiveButton(view.s_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Writes through the MBUpdParam and field name captured when the dialog
						// opened, even if view.mMBP is replaced while it is showing.
						MicroBrowser.setSipValue(mbp.sip, name, edit.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						view.setEditing(false);
					}
				})
				.show();
	}

	@Override
	public void onMicroBrowserEvent(int eventType) {
		// Event codes not listed here are ignored.
		switch (eventType) {
		case MicroBrowser.START_URL_JUMP:
			view.startUrlJump();
			break;
		case MicroBrowser.OPEN_MY_KEYBOARD:
			openKeyboard();
			break;
		// An expired app and a close notice both finish at once and never ask for the PIN that
		// MB_CLOSE goes through.
		case MicroBrowser.ON_EXPIRED_APP:
		case MicroBrowser.NOTIFY_CLOSE_MB:
			finish();
			break;
		case MicroBrowser.OPEN_OPT_MENU:
			openOptionsMenu();
			break;
		case MicroBrowser.OPEN_CALCULATOR:
			try {
				// The selector intent opens whichever installed app declares the calculator
				// category; if there is none, the exception becomes a toast.
				startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALCULATOR));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, "No calculator app found.", Toast.LENGTH_LONG).show();
			}
			break;
		case MicroBrowser.MB_GO_BACK:
			// Going through onBackPressed lets the view handle back first; closeApp runs only when
			// the view declines.
			onBackPressed();
			break;
		case MicroBrowser.MB_CLOSE:
			closeApp();
			break;
		case MicroBrowser.SHOW_STATUS_BAR:
			MainActivity.hideStatusBar(this, true);
			break;
		case MicroBrowser.HIDE_STATUS_BAR:
			MainActivity.hideStatusBar(this, false);
			break;
		case MicroBrowser.START_WEBVIEW:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(view.mMBP.sHref)));
			break;
		case MicroBrowser.MB_CONFIG_ERROR:
			view.showErrorMessageOnUrlJump(view.mMBP.errMessage);
			break;
		}
	}
}
