/*
 * Covers the launcher activity and a few helpers. On a process's first start MainActivity asks for
 * the storage permission; once that is granted it forwards an http text/html intent's URL and PIN
 * to MicroBrowserActivity and finishes, while other types get neither extra. Later starts forward
 * without asking. Further tests check the device serial fallback, SVG decoding from the browser
 * cache and the image viewer showing a PNG from its URI.
 */
package net.dravonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.dravonia.app.util.Installation;
import net.dravonia.app.util.UniqueID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** the first start in a new process: the storage permission is asked for and granted */
	private static Intent start(String type) throws ReflectiveOperationException {
		// permissionCounter is static, so a start in an earlier test would skip the request.
		// Setting it to zero makes this run a first start again.
		Field counter = MainActivity.class.getDeclaredField("permissionCounter");
		counter.setAccessible(true);
		counter.setInt(null, 0);
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1:9/visu.htm"), type)
				.putExtra("PINCODE_TO_CLOSE", "1234");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		// The grant is returned under the same request code that MainActivity uses, which is what
		// lets it go on to the browser.
		main.onRequestPermissionsResult(MainActivity.REQUEST_WRITE_EXTERNAL_STORAGE,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		// MainActivity finishes as soon as it has started the browser screen.
		assertTrue(main.isFinishing());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(MicroBrowserActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void htmlUriAndPinOpenTheBrowser() throws ReflectiveOperationException {
		Intent next = start("text/html");
		// The extras are renamed on the way: the data URL becomes startURL, and PINCODE_TO_CLOSE
		// becomes MB_PIN_TO_CLOSE.
		assertEquals("http://127.0.0.1:9/visu.htm", next.getStringExtra("startURL"));
		assertEquals("1234", next.getStringExtra("MB_PIN_TO_CLOSE"));
		// The granted result is also stored in the engine's special variables as "1".
		assertEquals("1", MicroBrowser.readVal(MicroBrowser.T_SPECIAL_VAR, "WRITE_EXTERNAL_STORAGE"));
	}

	@Test
	public void otherTypeGivesNoStartUrl() throws ReflectiveOperationException {
		// An image/png intent gets a browser start with neither extra.
		Intent next = start("image/png");
		assertNull(next.getStringExtra("startURL"));
		assertNull(next.getStringExtra("MB_PIN_TO_CLOSE"));
	}

	@Test
	public void laterStartInTheSameProcessOpensTheBrowserWithoutAsking() throws ReflectiveOperationException {
		start("text/html");
		// A plain ACTION_MAIN intent with no data, in the same process after a granted first
		// start.
		MainActivity again = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertNull(shadowOf(again).getLastRequestedPermission());
		assertTrue(again.isFinishing());
		assertEquals(MicroBrowserActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deviceIdFallsBackToTheInstallationId() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		// Replaces the Android ID so that UniqueID has to use its fallback.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000000");
		String serial = new UniqueID(app).getSerial();
		String id = Installation.getId(app);
		// The serial is characters 19 to 22 and 24 onward of the installation ID, upper-cased. For
		// example, characters 19 to 22 reading abcd and a tail of 0123456789ef give
		// ABCD0123456789EF, with character 23 left out.
		assertEquals((id.substring(19, 23) + id.substring(24)).toUpperCase(), serial);
		// A second UniqueID gives the same serial.
		assertEquals(serial, new UniqueID(app).getSerial());
	}

	@Test
	public void svgInTheCacheDecodesToItsSize() throws IOException {
		// Opens a screen first. The SVG is then written into MicroBrowser.cacheDir, and
		// jniDecodeImageFile is given only the bare name.
		Screens.open(null, null);
		Files.write(new File(MicroBrowser.cacheDir, "icon.svg").toPath(),
				"<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"30\"><rect width=\"40\" height=\"30\" fill=\"red\"/></svg>"
						.getBytes(StandardCharsets.UTF_8));
		Bitmap b = MicroBrowser.jniDecodeImageFile("icon.svg");
		// The bitmap size comes from the width and height attributes of the svg element: 40 by 30.
		assertEquals(40, b.getWidth());
		assertEquals(30, b.getHeight());
	}

	@Test
	public void imageViewerShowsTheImageOfItsUri() throws IOException {
		// Writes into the app's own cache directory; the viewer is reached only through the file
		// URI.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Intent intent = new Intent().setDataAndType(Uri.fromFile(png), "image/png");
		ImageViewerActivity a = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) a.findViewById(R.id.imageView)).getDrawable();
		// Width 12 shows that the decoded PNG, not a placeholder, is shown.
		assertEquals(12, shown.getBitmap().getWidth());
	}
}
