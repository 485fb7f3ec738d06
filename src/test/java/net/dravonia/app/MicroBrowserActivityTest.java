/*
 * Checks the browser activity itself. The start URL from the launch intent must reach its view,
 * and the embedded web server may start only when the static switch is on. Closing must ask for
 * the PIN when one was given and finish only on the right entry. The keyboard event must open an
 * edit dialog that keeps the view in editing state until it is confirmed. Dialogs are answered
 * through enter, which types into the latest alert dialog and presses its positive button.
 */
package net.dravonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MicroBrowserActivityTest {
	private static final String URL = "http://127.0.0.1:9/visu.htm";

	@Test
	public void opensWithTheStartUrlHandedToItsView() {
		MicroBrowserActivity a = Screens.open(URL, null);
		assertEquals(URL, a.view.startURL);
		assertTrue(a.view.usingStartURLArgument);
		assertEquals(AppInfo.MB_APP_NAME, a.view.target.title);
	}

	@Test
	public void webServerIsStartedOnlyWhenEnabled() {
		// The only sign that a start was attempted is this failure line in the log under the tag.
		String start = "startWebServer(" + MicroBrowser.WEB_PORT + ", " + MicroBrowser.WEB_BIND_IP + ") FAILED!";
		Screens.open(URL, null);
		assertFalse(ShadowLog.getLogsForTag(MicroBrowser.TAG).stream().anyMatch(l -> l.msg.equals(start)));
		// The switch is static and read by every screen, so the finally block turns it off again
		// for later tests in the same process.
		MicroBrowser.isWebServerEnabled = true;
		try {
			Screens.open(URL, null);
		} finally {
			MicroBrowser.isWebServerEnabled = false;
		}
		assertTrue(ShadowLog.getLogsForTag(MicroBrowser.TAG).stream().anyMatch(l -> l.msg.equals(start)));
	}

	private static void enter(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText field = (EditText) shadowOf(dialog).getView();
		field.setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the looper so that work posted by the click, such as finishing or ending the edit,
		// is done before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void closingAsksThePinWhenOneWasGiven() {
		MicroBrowserActivity a = Screens.open(URL, "1234");
		a.onBackPressed();
		// A wrong PIN keeps the screen open.
		enter("12");
		assertFalse(a.isFinishing());
		// The MB_CLOSE event asks again just like back does, and an empty entry is refused as
		// well.
		a.onMicroBrowserEvent(MicroBrowser.MB_CLOSE);
		enter("");
		assertFalse(a.isFinishing());
		a.onMicroBrowserEvent(MicroBrowser.MB_CLOSE);
		enter("1234");
		assertTrue(a.isFinishing());

		// With no PIN, back finishes at once without a dialog.
		MicroBrowserActivity b = Screens.open(URL, null);
		b.onBackPressed();
		assertTrue(b.isFinishing());
	}

	@Test
	public void keyboardEventEditsTheFieldAndLocksTheViewWhileOpen() {
		MicroBrowserActivity a = Screens.open(URL, null);
		// These fields are set by hand, the way the engine fills them in before it sends
		// OPEN_MY_KEYBOARD.
		a.view.mMBP.sEditName = "Setpoint";
		a.view.mMBP.sEditValue = "21";
		a.view.mMBP.iEditType = 1;
		a.onMicroBrowserEvent(MicroBrowser.OPEN_MY_KEYBOARD);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("21", ((EditText) shadowOf(dialog).getView()).getText().toString());
		assertTrue(a.view.isEditing());
		enter("22");
		assertFalse(a.view.isEditing());
	}
}
