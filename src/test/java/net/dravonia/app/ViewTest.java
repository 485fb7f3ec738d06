/*
 * Exercises MicroBrowser, the view that draws the engine's page, by drawing into a Robolectric
 * canvas, sending synthetic touch streams and posting the update events the engine would send.
 * draw flattens the shadow canvas's description and every drawn text into one string. touch builds
 * multi-pointer MotionEvents on a private clock, and field reads private members by reflection.
 * The tests cover the first-frame init and overlays, pan, pinch, fling and double tap, back
 * navigation, message dialogs and toasts, cookie, cache and kill updates, permission forwarding
 * and the screen-on window flags.
 */
package net.dravonia.app;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static android.view.WindowManager.LayoutParams.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.webkit.CookieManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewTest {
	/**
	 * How the shadow canvas describes the drawColor call for the loading or editing overlay.
	 */
	private static final String OVERLAY = "draw color " + 0xC8000000;
	/**
	 * The five window flags that screen-on sets together; flags() masks the window's flags down to
	 * these.
	 */
	private static final int ON = FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | FLAG_KEEP_SCREEN_ON | FLAG_SHOW_WHEN_LOCKED
			| FLAG_TURN_SCREEN_ON | FLAG_DISMISS_KEYGUARD;
	/**
	 * Pointer up and down for pointer index 1: the action code ORed with the index shifted into
	 * the index bits.
	 */
	private static final int UP1 = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	private static final int DOWN1 = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	private MicroBrowserActivity a;
	private MicroBrowser v;
	/**
	 * t is the event clock, and down is when the current gesture began. pause is the gap put
	 * before each ACTION_DOWN: 1000 ms keeps gestures apart, and the double-tap step lowers it to
	 * 100.
	 */
	private long t = SystemClock.uptimeMillis(), down, pause = 1000;

	private void open(String url) {
		a = Screens.open(url, null);
		v = a.view;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String draw() {
		Canvas c = new Canvas();
		v.draw(c);
		ShadowCanvas s = shadowOf(c);
		StringBuilder d = new StringBuilder(s.getDescription());
		// Drawn texts such as Loading... are appended after the description, each after a bar.
		for (int i = 0; i < s.getTextHistoryCount(); i++) d.append("|").append(s.getDrawnTextEvent(i).text);
		return d.toString();
	}

	private Object field(String name) throws Exception {
		Field f = MicroBrowser.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(v);
	}

	private float scale() throws Exception {
		return v.getScaleFactor((Matrix) field("matrix"));
	}

	/**
	 * xy holds x,y pairs, one per pointer, with ids 0 to n-1. Each event comes 10 ms after the one
	 * before, except ACTION_DOWN, which waits pause and starts a new gesture time.
	 */
	private void touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
			c[i].pressure = 1;
		}
		t += action == ACTION_DOWN ? pause : 10;
		if (action == ACTION_DOWN) down = t;
		v.dispatchTouchEvent(MotionEvent.obtain(down, t, action, n, p, c, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	/**
	 * Finger 0 stays at x 110 while finger 1 starts at 210, 100 px away, then moves to x. The
	 * ratio of the spans drives the scale.
	 */
	private void pinch(float x) {
		touch(ACTION_DOWN, 110, 207);
		touch(DOWN1, 110, 207, 210, 207);
		touch(ACTION_MOVE, 110, 207, x, 207);
	}

	private void release(float x) {
		touch(UP1, 110, 207, x, 207);
		touch(ACTION_UP, 110, 207);
	}

	@Test
	public void framesInitTheEngineBehindTheLicenceAndDrawLoadingAndEditingOverlays() throws Exception {
		open(null);
		// Setting firstInit to true and initCode to -1 makes the next draw run the engine init
		// again.
		Field first = MicroBrowser.class.getDeclaredField("firstInit");
		first.setAccessible(true);
		first.set(null, true);
		MicroBrowser.initCode = -1;
		// The first frame only fills the background and shows the loading overlay, and it sizes
		// the page to the view.
		assertEquals("draw color -16777216" + OVERLAY + "|Loading...", draw());
		assertEquals(v.getWidth(), v.mMBP.pageWidth);
		assertEquals(v.getHeight(), v.mMBP.pageHeight);
		assertEquals(MicroBrowser.INIT_LIC_ERROR, MicroBrowser.initCode);
		String frame = "Bitmap (" + v.getWidth() + " x " + v.getHeight() + ") transformed by Matrix[pre=[], set={}, post=[]]";
		// Later frames draw the page bitmap with an identity matrix.
		assertEquals(frame, draw().trim());
		v.setLoadingState(true);
		assertEquals(frame + OVERLAY + "|Loading...", draw().trim());
		v.setLoadingState(false);
		v.setEditing(true);
		assertEquals(frame + OVERLAY, draw().trim());
		v.onPause();
		// After onPause nothing is drawn at all.
		assertEquals("", draw());
	}

	@Test
	public void panPinchFlingAndDoubleTapMoveAndScaleThePage() throws Exception {
		open(null);
		draw();
		pinch(1610);
		// Spreading the fingers from 100 to 1500 px apart would be fifteenfold, but the scale
		// stops at 10.
		assertEquals(10f, scale(), 0f);
		touch(ACTION_MOVE, 110, 207, 305, 207);
		assertEquals(2f, scale(), 0f);
		release(305);
		assertEquals(2f, v.zoomScaleFactor.x, 0f);
		assertEquals(-160, v.mMBP.scrollerX);
		assertEquals(-207, v.mMBP.scrollerY);
		touch(ACTION_DOWN, 100, 100);
		touch(ACTION_MOVE, 140, 150);
		// A pan of 40 by 50 px moves the scroller from -160,-207 to -120,-157.
		assertEquals(-120, v.mMBP.scrollerX);
		assertEquals(-157, v.mMBP.scrollerY);
		touch(ACTION_MOVE, 180, 200);
		// Moves 10 ms apart leave a velocity, so the release starts a fling; waitFor runs the
		// looper until the fling ends at 0,0.
		touch(ACTION_UP, 220, 250);
		assertTrue(v.isFling);
		Screens.waitFor(() -> !v.isFling);
		assertEquals(0, v.mMBP.scrollerX);
		assertEquals(0, v.mMBP.scrollerY);
		pinch(162);
		// A span of 52 px would be below 1, but the scale stays at 1.
		assertEquals(1f, scale(), 0f);
		release(162);
		pinch(205);
		touch(ACTION_MOVE, 110, 207, 160, 207);
		assertEquals((v.getWidth() - 20f) / v.getWidth(), scale(), 0f);
		release(160);
		assertFalse((Boolean) field("configChanged"));
		pause = 100;
		// Two taps 100 ms apart make a double tap, which sets configChanged; the next draw then
		// resets the scale to 1 and the scroll to 0.
		for (int i = 0; i < 2; i++) {
			touch(ACTION_DOWN, 50, 50);
			touch(ACTION_UP, 50, 50);
		}
		assertTrue((Boolean) field("configChanged"));
		draw();
		assertEquals(1f, scale(), 0f);
		assertEquals(0, v.mMBP.scrollerX);
	}

	@Test
	public void backReturnsToTheMainUrlUntilTheFirstConfigPageThenCloses() {
		open(null);
		// Off the first config page, back reloads the main URL with a new MBUpdParam that keeps
		// the screen width.
		v.mMBP.isFirstConfigPage = false;
		MBUpdParam old = v.mMBP;
		a.onBackPressed();
		assertFalse(a.isFinishing());
		assertNotSame(old, v.mMBP);
		assertEquals(1, v.mMBP.isWebVisu);
		assertTrue(v.mMBP.isFirstConfigPage);
		assertEquals(old.screenWidth, v.mMBP.screenWidth);
		// Back again on the first config page finishes the activity.
		v.sendMicroBrowserEvent(MicroBrowser.MB_GO_BACK);
		assertTrue(a.isFinishing());
		open("http://127.0.0.1:9/visu.htm");
		v.mMBP.isFirstConfigPage = false;
		// A screen opened with a start URL reports back as not handled.
		assertFalse(v.onBackPressed());
	}

	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void engineMessagesShowDialogsAndToastsAndAnExpiredTrialCloses() {
		open(null);
		v.mMBP.sMessageBox = "Boom";
		v.handleUpdateEventsFromMicroBrowser(MicroBrowser.UPD_SHOW_MESSAGEBOX);
		idle();
		assertEquals("Boom", latestMessage());
		v.mMBP.errMessage = "Bad config";
		v.handleUpdateEventsFromMicroBrowser(MicroBrowser.UPD_HANDLE_ERROR);
		idle();
		assertEquals("Bad config", latestMessage());
		v.mMBP.sMessage = "Hello";
		v.handleUpdateEventsFromMicroBrowser(MicroBrowser.UPD_NOTIFY_USER);
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
		// Indexed by days + 1: 2 gives "will expire in 2 days" and -1 gives "has expired". The
		// loop counts down, so the expired toast comes last.
		String[] texts = {"has expired!\nApp will close!", "expires today!", "will expire in 1 day", "will expire in 2 days"};
		for (int d = 2; d >= -1; d--) {
			v.mMBP.validityDays = d;
			v.handleUpdateEventsFromMicroBrowser(MicroBrowser.UPD_SHOW_VALIDITY);
			assertEquals("Trial version " + texts[d + 1], ShadowToast.getTextOfLatestToast());
		}
		// After the expired toast the activity finishes between 1400 and 1600 ms later, and the
		// view is disabled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertFalse(a.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(a.isFinishing());
		assertFalse(v.isEnabled());
	}

	@Test
	public void engineUpdatesOpenTheKeyboardSetCookiesClearTheCacheRefuseJumpsAndKill() throws Exception {
		open(null);
		v.mMBP.iEditType = 1;
		// With an empty edit name, no keyboard dialog opens.
		v.mMBP.sEditName = "";
		v.handleUpdateEventsFromMicroBrowser(MicroBrowser.UPD_OPEN_SIP);
		assertFalse(v.isEditing());
		v.mMBP.sEditName = "Setpoint";
		v.handleUpdateEventsFromMicroBrowser(MicroBrowser.UPD_OPEN_SIP);
		assertTrue(v.isEditing());
		File old = new File(MicroBrowser.cacheDir, "old.png");
		assertTrue(old.createNewFile());
		// All three flags are handled on UPD_NONE. The cookie is set for the whole host, so
		// another path gets sid=7; the cache is emptied; and the jump is refused, so sHref is
		// cleared, nothing loads and every flag is reset.
		v.mMBP.clearCache = v.mMBP.newSetCookies = v.mMBP.newHref = true;
		v.mMBP.sSetCookies = "sid=7";
		v.mMBP.sHref = "http://127.0.0.1:9/dir/visu.htm";
		v.handleUpdateEventsFromMicroBrowser(MicroBrowser.UPD_NONE);
		assertEquals("sid=7", CookieManager.getInstance().getCookie("http://127.0.0.1:9/other.htm"));
		assertFalse(old.exists() || v.mMBP.clearCache || v.mMBP.newSetCookies || v.mMBP.newHref || v.isLoading());
		assertNull(v.mMBP.sHref);
		v.handleUpdateEventsFromMicroBrowser(MicroBrowser.UPD_KILLME);
		// The kill is posted, so the activity is not finishing until the looper runs.
		assertFalse(a.isFinishing());
		idle();
		assertTrue(MicroBrowser.killme && a.isFinishing());
	}

	@Test
	public void permissionRequestsGoToTheActivityAndResultsToTheEngine() {
		open(null);
		shadowOf(a.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// With write permission granted, no request is made; a read request is made here because
		// read was never granted.
		v.requestPermission(MicroBrowser.REQ_WRITE_PERMISSION);
		assertNull(shadowOf(a).getLastRequestedPermission());
		v.requestPermission(MicroBrowser.REQ_READ_PERMISSION);
		PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
		assertEquals(MicroBrowser.REQ_READ_PERMISSION, r.requestCode);
		assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE}, r.requestedPermissions);
		shadowOf(a.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
		v.requestPermission(MicroBrowser.REQ_WRITE_PERMISSION);
		r = shadowOf(a).getLastRequestedPermission();
		assertEquals(MicroBrowser.REQ_WRITE_PERMISSION, r.requestCode);
		assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, r.requestedPermissions);
		String[] w = {WRITE_EXTERNAL_STORAGE};
		// Results are written to the engine's special variables as "0" or "1", and empty arrays
		// count as denied.
		a.onRequestPermissionsResult(MicroBrowser.REQ_WRITE_PERMISSION, w, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals("0", MicroBrowser.readVal(MicroBrowser.T_SPECIAL_VAR, "WRITE_EXTERNAL_STORAGE"));
		a.onRequestPermissionsResult(MicroBrowser.REQ_WRITE_PERMISSION, w, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals("1", MicroBrowser.readVal(MicroBrowser.T_SPECIAL_VAR, "WRITE_EXTERNAL_STORAGE"));
		a.onRequestPermissionsResult(MicroBrowser.REQ_READ_PERMISSION, new String[0], new int[0]);
		assertEquals("0", MicroBrowser.readVal(MicroBrowser.T_SPECIAL_VAR, "READ_EXTERNAL_STORAGE"));
	}

	private int flags() {
		return a.getWindow().getAttributes().flags & ON;
	}

	@Test
	public void wakeUpWhilePausedStartsScreenOnActivityElseTurnsTheScreenOn() {
		// ScreenOnActivity sets all five flags and finishes in onCreate.
		ScreenOnActivity s = Robolectric.buildActivity(ScreenOnActivity.class).create().get();
		assertTrue(s.isFinishing());
		assertEquals(ON, s.getWindow().getAttributes().flags & ON);
		open(null);
		v.onPause();
		// While paused, wakeUp starts ScreenOnActivity and leaves this window's flags clear until
		// onResume sets them.
		v.wakeUp();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ScreenOnActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(0, flags());
		v.onResume();
		assertEquals(ON, flags());
		v.handleUpdateEventsFromMicroBrowser(MicroBrowser.UPD_STOP_SCREEN_ON);
		assertEquals(0, flags());
		v.handleUpdateEventsFromMicroBrowser(MicroBrowser.UPD_KEEP_SCREEN_ON);
		assertEquals(ON, flags());
		v.handleUpdateEventsFromMicroBrowser(MicroBrowser.UPD_STOP_SCREEN_ON);
		// Once resumed, wakeUp sets the flags itself and starts no activity.
		v.wakeUp();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(ON, flags());
	}
}
