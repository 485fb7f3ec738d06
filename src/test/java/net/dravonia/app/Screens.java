package net.dravonia.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Test helpers: the screens as the app opens them, waiting on the UI thread, a local HTTP server. */
final class Screens {
	/** the screen opened last: its RefreshTask is cancelled on the next open, else it keeps the serial AsyncTask executor */
	static MicroBrowserActivity last;

	/** MainActivity started for a text/html URL, the permission answered when asked, then the browser screen it opens */
	static MicroBrowserActivity open(String url, String pin) {
		if (last != null) last.view.refreshTask.cancel(true);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (url != null) intent.setDataAndType(Uri.parse(url), "text/html");
		intent.putExtra("PINCODE_TO_CLOSE", pin);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		if (shadowOf(main).getLastRequestedPermission() != null) // asked only at the process's first start
			main.onRequestPermissionsResult(MainActivity.REQUEST_WRITE_EXTERNAL_STORAGE,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		return last = Robolectric.buildActivity(MicroBrowserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** runs the UI thread until the condition holds */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** a server on 127.0.0.1 and a free port */
	static HttpServer serve(HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
