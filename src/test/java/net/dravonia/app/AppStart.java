/*
 * Runs a full app start in Robolectric and prints the outcome instead of asserting. MainActivity
 * is launched with an optional URL from -Durl and a PIN extra from -Dpin, and a pending storage
 * permission request is answered as granted. The activity it starts next is built as
 * MicroBrowserActivity, a few frames are drawn, and the main looper is drained. The run then
 * prints the screen size, the extras passed on, the engine state, any open dialog and the latest
 * toast.
 */
package net.dravonia.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app as Android would, in Robolectric, and prints what the screen shows.
 * mvn test -Dtest=AppStart [-Durl=http://...] [-Dpin=1234]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String url = System.getProperty("url", "");
		// Without -Durl the intent carries no data.
		if (!url.isEmpty()) intent.setDataAndType(Uri.parse(url), "text/html");
		intent.putExtra("PINCODE_TO_CLOSE", System.getProperty("pin"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Answered only if MainActivity actually requested a permission, as if the user had
		// allowed it.
		if (shadowOf(main).getLastRequestedPermission() != null)
			main.onRequestPermissionsResult(MainActivity.REQUEST_WRITE_EXTERNAL_STORAGE,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		// The intent MainActivity started carries startURL and MB_PIN_TO_CLOSE, which are passed
		// on unchanged to build the browser.
		Intent next = shadowOf(main).getNextStartedActivity();
		MicroBrowserActivity browser = Robolectric.buildActivity(MicroBrowserActivity.class, next).setup().get();
		MicroBrowser view = browser.view;
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Each pass draws into an offscreen bitmap and then runs queued main-thread work, so
		// anything posted while drawing takes effect before the next frame.
		for (int frame = 0; frame < 3; frame++) {
			view.draw(new Canvas(screen));
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Screen: " + browser.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
				+ (main.isFinishing() ? " (MainActivity finished)" : ""));
		System.out.println("Start URL: " + next.getStringExtra("startURL") + ", PIN to close: " + next.getStringExtra("MB_PIN_TO_CLOSE"));
		System.out.println("Engine: " + (MicroBrowser.initCode == MicroBrowser.INIT_LIC_ERROR ? "licence refused"
				: MicroBrowser.initCode == MicroBrowser.INIT_OK ? "ready" : "not started") + ", loading: " + view.isLoading()
				+ ", page " + view.mMBP.pageWidth + "x" + view.mMBP.pageHeight);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Dialog: " + (dialog != null && dialog.isShowing()
				? shadowOf(dialog).getTitle() + ": " + ((TextView) dialog.findViewById(android.R.id.message)).getText() : "none"));
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
	}
}
