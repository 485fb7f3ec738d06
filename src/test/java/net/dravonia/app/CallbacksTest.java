/*
 * Tests MicroBrowser's static callbacks and file helpers in Robolectric: creating and decoding
 * bitmaps by colour depth, measuring text, unzipping into the cache, clearing folders by age,
 * choosing storage folders and mapping device paths to public folders. A MicroBrowser is
 * constructed before each test, and the tests use MicroBrowser.cacheDir as their working folder.
 * Tests that change static settings restore them in finally blocks.
 */
package net.dravonia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallbacksTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void view() {
		// Built only for its side effects; the instance is not kept.
		new MicroBrowser(app, null);
	}

	private static File file(File dir, String name, long age) throws Exception {
		File f = Files.write(new File(dir, name).toPath(), name.getBytes()).toFile();
		// age is in days at 86400000 ms each, so age 10 dates the file ten days back.
		f.setLastModified(System.currentTimeMillis() - age * 86400000L);
		return f;
	}

	@Test
	public void bitmapsFollowTheColorDepth() throws Exception {
		FileOutputStream out = new FileOutputStream(new File(MicroBrowser.cacheDir, "p.png"));
		Bitmap.createBitmap(9, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		assertEquals(Bitmap.Config.ARGB_8888, MicroBrowser.jniCreateBitmap(4, 3).getConfig());
		assertEquals(Bitmap.Config.ARGB_8888, MicroBrowser.jniDecodeImageFile("p.png").getConfig());
		// With BPP 2 both created and decoded bitmaps become RGB_565 and keep their sizes, 4 wide
		// and 9x5; the finally block restores the default 4.
		MicroBrowser.BPP = 2;
		try {
			Bitmap b = MicroBrowser.jniCreateBitmap(4, 3);
			assertEquals(Bitmap.Config.RGB_565, b.getConfig());
			assertEquals(4, b.getWidth());
			b = MicroBrowser.jniDecodeImageFile("p.png");
			assertEquals(Bitmap.Config.RGB_565, b.getConfig());
			assertEquals(9, b.getWidth());
			assertEquals(5, b.getHeight());
		} finally {
			MicroBrowser.BPP = 4;
		}
		// A missing file decodes to null rather than throwing.
		assertNull(MicroBrowser.jniDecodeImageFile("none.png"));
	}

	@Test
	public void textMeasuresFollowThePaintOfTheFont() {
		Paint p = new Paint();
		p.setTextSize(20);
		p.setTypeface(Typeface.create("Arial", Typeface.BOLD));
		String s = "Setpoint";
		// Font null with style 1, which is Typeface.BOLD, and size 20 must measure exactly like
		// the bold Arial paint.
		assertEquals(p.measureText(s), MicroBrowser.jniGetStringWidth(s, null, 1, 20), 0);
		assertEquals(s.length(), MicroBrowser.jniGetNrOfCharWithinWidth(s, null, 1, 20, (int) p.measureText(s) + 1));
		int w = (int) p.measureText("Setp");
		int n = MicroBrowser.jniGetNrOfCharWithinWidth(s, null, 1, 20, w);
		// n is the longest prefix that fits: the first n characters fit within w, n+1 do not, and
		// width 0 fits none.
		assertTrue(p.measureText(s.substring(0, n)) <= w && p.measureText(s.substring(0, n + 1)) > w);
		assertEquals(0, MicroBrowser.jniGetNrOfCharWithinWidth(s, null, 1, 20, 0));
		Paint.FontMetricsInt fm = p.getFontMetricsInt();
		assertEquals(fm.descent - fm.ascent, MicroBrowser.jniGetFontHeight(null, 1, 20));
		p.setTextSize(12);
		fm = p.getFontMetricsInt();
		// At size 12 the expected height is one pixel more than the font metrics give, while at
		// size 20 it matches them.
		assertEquals(fm.descent - fm.ascent + 1, MicroBrowser.jniGetFontHeight(null, 1, 12));
	}

	private static void zip(String name, String... entries) throws Exception {
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(MicroBrowser.cacheDir, name)));
		for (String e : entries) {
			z.putNextEntry(new ZipEntry(e));
			z.write(e.getBytes());
			z.closeEntry();
		}
		z.close();
	}

	@Test
	public void zipUnpacksIntoTheCacheOnlyInsideIt() throws Exception {
		File dir = MicroBrowser.cacheDir;
		zip("a.zip", "Img.PNG", "Data.TXT");
		// Mode 1 lower-cases entry names, so Img.PNG and Data.TXT arrive as img.png and data.txt,
		// and 2 files are counted.
		assertEquals(2, MicroBrowser.jniUnzipFile("a.zip", 1));
		assertArrayEquals("Data.TXT".getBytes(), Files.readAllBytes(new File(dir, "data.txt").toPath()));
		assertTrue(new File(dir, "img.png").exists());
		assertFalse(new File(dir, "Img.PNG").exists());
		zip("d.zip", "Pages/", "Pages/Sub/Page.XML");
		// The directory entry is not counted, and the file lands at the lower-cased nested path.
		assertEquals(1, MicroBrowser.jniUnzipFile("d.zip", 1));
		assertArrayEquals("Pages/Sub/Page.XML".getBytes(), Files.readAllBytes(new File(dir, "pages/sub/page.xml").toPath()));
		zip("b.zip", "Keep.TXT");
		assertEquals(1, MicroBrowser.jniUnzipFile("b.zip", 0));
		assertTrue(new File(dir, "Keep.TXT").exists());
		zip("c.zip", "../x");
		// An entry leading outside the cache is refused, counting 0 and writing nothing to the
		// parent folder; a missing zip returns -1.
		assertEquals(0, MicroBrowser.jniUnzipFile("c.zip", 0));
		assertFalse(new File(dir.getParentFile(), "x").exists());
		assertEquals(-1, MicroBrowser.jniUnzipFile("none.zip", 0));
	}

	@Test
	public void cacheIsClearedByAgeRecursively() throws Exception {
		File dir = new File(app.getFilesDir(), "c"), sub = new File(dir, "sub");
		sub.mkdirs();
		file(dir, "old", 10);
		File young = file(dir, "new", 1);
		file(sub, "old2", 10);
		file(sub, "new2", 0);
		// Dating the folder itself to 0 shows that ages apply to files: sub survives the 5-day
		// clear.
		sub.setLastModified(0);
		// At 5 days only old and sub/old2, both 10 days old, go, giving 2; new, new2 and the
		// folder stay.
		assertEquals(2, MicroBrowser.clearCacheFolder(dir, 5));
		assertTrue(young.exists() && sub.exists());
		assertFalse(new File(sub, "old2").exists());
		File copy = new File(dir, "copy");
		MicroBrowser.copyFile(young, copy);
		assertArrayEquals("new".getBytes(), Files.readAllBytes(copy.toPath()));
		// Age 0 removes new, copy, new2 and the now-empty sub, giving 4, so deleted folders count
		// too.
		assertEquals(4, MicroBrowser.clearCacheFolder(dir, 0));
		assertEquals(0, dir.list().length);
		assertEquals(0, MicroBrowser.clearCacheFolder(null, 0));
		file(app.getCacheDir(), "c", 0);
		assertEquals(1, MicroBrowser.clearCacheDir(app, 0));
		assertEquals(0, app.getCacheDir().list().length);
	}

	@Test
	public void storageIsTheUsbPathOrTheDownloadFolder() throws Exception {
		boolean sub = MicroBrowser.bStorageSubfolder;
		try {
			// With no USB path the first external files dir is returned, and the subfolder flag is
			// reset to false.
			MicroBrowser.bStorageSubfolder = true;
			File ext = ContextCompat.getExternalFilesDirs(app, "")[0];
			assertEquals(ext, MicroBrowser.getStorageDirectory(app, "My App"));
			assertFalse(MicroBrowser.bStorageSubfolder);
			// A set mUSBPath takes precedence and is returned as the storage directory.
			MicroBrowser.mUSBPath = app.getFilesDir().getPath();
			assertEquals(app.getFilesDir(), MicroBrowser.getStorageDirectory(app, "My App"));
			MicroBrowser.mUSBPath = null;
			MicroBrowser.bStorageSubfolder = true;
			// With an unknown storage state the download folder falls back to Download under
			// external storage, with spaces dropped from the name ("My App" becomes "MyApp"), and
			// the folder is created.
			ShadowEnvironment.setExternalStorageState("unknown");
			File d = MicroBrowser.getDownloadDirectory(app, "My App");
			assertEquals(new File(Environment.getExternalStorageDirectory(), "Download/MyApp"), d);
			assertTrue(d.isDirectory());
		} finally {
			MicroBrowser.mUSBPath = null;
			MicroBrowser.bStorageSubfolder = sub;
		}
	}

	@Test
	public void localPathsMapToTheStorageFolders() {
		String[][] map = {{"/mnt/sdcard/Download/", Environment.DIRECTORY_DOWNLOADS}, {"/Download/", Environment.DIRECTORY_DOWNLOADS},
				{"/Pictures/", Environment.DIRECTORY_PICTURES}, {"/Documents/", Environment.DIRECTORY_DOCUMENTS},
				{"/DCIM/", Environment.DIRECTORY_DCIM}, {"/Movies/", Environment.DIRECTORY_MOVIES}};
		for (String[] m : map) {
			// Each prefix, with or without file:, maps to its public folder and keeps the rest of
			// the path, so /Pictures/a/b.txt becomes a/b.txt in the public Pictures dir.
			File to = new File(Environment.getExternalStoragePublicDirectory(m[1]), "a/b.txt");
			assertEquals(to, MicroBrowser.resolveLocalFilePath(new File(m[0] + "a/b.txt")));
			assertEquals(to, MicroBrowser.resolveLocalFilePath(new File("file:" + m[0] + "a/b.txt")));
		}
		File root = new File(Environment.getExternalStorageDirectory(), "x.txt");
		assertEquals(root, MicroBrowser.resolveLocalFilePath(new File("/mnt/sdcard/x.txt")));
		assertEquals(root, MicroBrowser.resolveLocalFilePath(new File("/sdcard/x.txt")));
		assertEquals(new File("/data/x.txt"), MicroBrowser.resolveLocalFilePath(new File("/data/x.txt")));
		assertEquals(new File("/data/x.txt"), MicroBrowser.resolveLocalFilePath(new File("file:///data/x.txt")));
	}
}
