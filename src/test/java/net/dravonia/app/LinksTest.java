/*
 * Tests how the browser view routes a link handed to onStartActivity. A cached PDF or PNG path, or
 * its file: URI, opens the matching viewer, and another cached file goes out as a VIEW intent
 * through the content provider. A missing file only shows a toast, while an http URL, a settings
 * action and the self.* calls each start their own intent or finish the screen. A PDF URL is first
 * downloaded into the cache. Each check reads the next started intent from the activity's shadow
 * after the main looper has run. The PDF viewer is also built directly to see which intents make
 * it finish.
 */
package net.dravonia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
	/**
	 * Runs the main looper after handing over the link so that work the view posts can start the
	 * activity. Returns null when nothing was started.
	 */
	private static Intent start(MicroBrowserActivity a, String link) {
		a.view.onStartActivity(link);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Puts a two-byte file in the browser's cache directory so that the link names an existing
	 * file. The routing asserted below differs only by the name's ending: .pdf, .png or .txt.
	 */
	private static File cached(String name) throws Exception {
		return Files.write(new File(MicroBrowser.cacheDir, name).toPath(), new byte[]{'%', 'P'}).toFile();
	}

	/**
	 * Drops the intents left by the screen's own start, so the first getNextStartedActivity
	 * afterwards sees only what a link started.
	 */
	private static MicroBrowserActivity open() {
		MicroBrowserActivity a = Screens.open("http://127.0.0.1:9/visu.htm", null);
		shadowOf(a).clearNextStartedActivities();
		return a;
	}

	@Test
	public void linksStartTheMatchingActivityOrEvent() throws Exception {
		MicroBrowserActivity a = open();
		File pdf = cached("d.pdf");
		Intent i = start(a, pdf.getPath());
		assertEquals(PdfViewerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(Uri.fromFile(pdf), i.getData());
		assertEquals("application/pdf", i.getType());
		// A file: URI of the same path is routed the same way as the bare path.
		assertEquals(PdfViewerActivity.class.getName(), start(a, "file:" + pdf.getPath()).getComponent().getClassName());
		i = start(a, cached("i.png").getPath());
		assertEquals(ImageViewerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("image/png", i.getType());
		i = start(a, cached("t.txt").getPath());
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// A type with no viewer of its own is shared as a content URI under the provider's cache
		// path, and read permission is granted to the receiver.
		assertEquals("content://net.dravonia.ub.provider/cache/t.txt", i.getData().toString());
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// A path that does not exist starts nothing and names itself in a toast.
		assertNull(start(a, "/Download/missing.txt"));
		assertEquals("File not found:\n/Download/missing.txt", ShadowToast.getTextOfLatestToast());
		i = start(a, "http://127.0.0.1:9/page.htm");
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://127.0.0.1:9/page.htm", i.getDataString());
		assertEquals("android.settings.WIRELESS_SETTINGS", start(a, "android.settings.WIRELESS_SETTINGS").getAction());
		// The calculator is reached through a selector intent that carries the app-calculator
		// category.
		assertTrue(start(a, "self.openCalculatorApp()").getSelector().hasCategory(Intent.CATEGORY_APP_CALCULATOR));
		assertFalse(a.isFinishing());
		start(a, "self.goBack()");
		assertTrue(a.isFinishing());
	}

	@Test
	public void documentUrlIsDownloadedIntoTheCacheAndOpened() throws Exception {
		// Answers every path with 200 and the same PDF-like body.
		HttpServer server = Screens.serve(ex -> Screens.reply(ex, 200, "%PDF-1.4"));
		try {
			MicroBrowserActivity a = open();
			a.view.onStartActivity(Screens.url(server, "/docs/a.pdf"));
			// One-element array, so that the lambda can keep the intent it finds.
			Intent[] i = new Intent[1];
			// The download finishes on another thread, so the test polls until the viewer intent
			// shows up.
			Screens.waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
			// The cache name is the URL path without its leading slash, with the inner slash
			// turned into an underscore: /docs/a.pdf becomes docs_a.pdf.
			File f = new File(MicroBrowser.cacheDir, "docs_a.pdf");
			assertEquals(PdfViewerActivity.class.getName(), i[0].getComponent().getClassName());
			assertEquals(Uri.fromFile(f), i[0].getData());
			assertArrayEquals("%PDF-1.4".getBytes(), Files.readAllBytes(f.toPath()));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Builds the viewer and runs it through create, start and resume with the given intent.
	 */
	private static PdfViewerActivity pdf(Intent intent) {
		return Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
	}

	@Test
	public void pdfViewerOpensPdfUriOrAssetAndClosesOnOtherTypes() throws Exception {
		Uri uri = Uri.fromFile(cached("v.pdf"));
		assertFalse(pdf(new Intent().setDataAndType(uri, "application/pdf")).isFinishing());
		// An asset name extra with no data also keeps the viewer open.
		assertFalse(pdf(new Intent().putExtra(PdfViewerActivity.FILE_FROM_ASSET, "manual.pdf")).isFinishing());
		assertTrue(pdf(new Intent().setDataAndType(uri, "text/plain")).isFinishing());
		assertTrue(pdf(new Intent()).isFinishing());
	}
}
