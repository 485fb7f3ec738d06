/*
 * Tests HttpReq and MicroBrowser's HTTP helpers against a local server from Screens.serve. Its
 * handler answers by path: an echo of method, content type and body, a gzip body with a cookie
 * taken from the query, a relative redirect, basic-auth and proxy challenges, and 404 otherwise.
 * hits records every path served, so a test can show that a request was never sent. All requests
 * in a test share one MBUpdParam, which carries cookies and auth state from one request to the
 * next, and each test gets a fresh server.
 */
package net.dravonia.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
	private HttpServer server;
	private final StringBuffer hits = new StringBuffer();
	private final MBUpdParam mbp = new MBUpdParam();

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Headers h = ex.getResponseHeaders();
		hits.append(path);
		switch (path) {
		case "/echo":
			Screens.reply(ex, 200, ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
					+ new String(ex.getRequestBody().readAllBytes(), UTF_8));
			break;
		case "/gz":
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
				gz.write("unzipped".getBytes(UTF_8));
			}
			h.add("Content-Encoding", "gzip");
			// The query becomes the Set-Cookie value, so /gz?a=1 sets a=1.
			h.add("Set-Cookie", ex.getRequestURI().getQuery());
			ex.sendResponseHeaders(200, bos.size());
			ex.getResponseBody().write(bos.toByteArray());
			ex.close();
			break;
		case "/a/moved":
			h.add("Location", "b.htm");
			Screens.reply(ex, 302, "");
			break;
		case "/auth":
			if ("Basic dXNlcjpwYXNz".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				Screens.reply(ex, 200, "ok");
				break;
			}
			h.add("WWW-Authenticate", "Basic realm=\"PLC\"");
			Screens.reply(ex, 401, "");
			break;
		case "/realm":
			h.add("WWW-Authenticate", "Basic realm=Panel");
			Screens.reply(ex, 401, "");
			break;
		case "/proxy":
			h.add("Proxy-Authenticate", "Basic realm=\"Gate\"");
			Screens.reply(ex, 407, "");
			break;
		default:
			Screens.reply(ex, 404, "missing");
		}
	}

	@Before
	public void startServer() throws IOException {
		server = Screens.serve(this::handle);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private HttpReq load(HttpReq h, String path) {
		h.sUrl = Screens.url(server, path);
		h.loadDataFromUrl(mbp);
		return h;
	}

	private static String text(HttpReq h) {
		// Decodes only the first size bytes of data.
		return new String(h.data, 0, h.size, UTF_8);
	}

	@Test
	public void methodsSendBodiesFromStringOrCacheFileAndRepliesAreSaved() throws IOException {
		Screens.open(null, null);
		// A GET without a body echoes its missing content type as null and an empty body.
		assertEquals("GET null ", text(load(new HttpReq(null), "/echo")));
		HttpReq post = new HttpReq(HttpReq.POST, null);
		post.setHttpBodyFromString("a=ä", "text/plain");
		assertEquals("POST text/plain a=ä", text(load(post, "/echo")));
		// 20 is the UTF-8 byte count of "POST text/plain a=ä", where ä takes two bytes; a request
		// with no data saves 0.
		assertEquals(20, post.saveDataIntoFile("saved"));
		assertEquals("POST text/plain a=ä", new String(Files.readAllBytes(new File(MicroBrowser.cacheDir, "saved").toPath()), UTF_8));
		assertEquals(0, new HttpReq("x").saveDataIntoFile("none"));

		Files.write(new File(MicroBrowser.cacheDir, "body").toPath(), "from file".getBytes(UTF_8));
		HttpReq put = new HttpReq(HttpReq.PUT, null);
		// Returns the body length, 9 for "from file"; a missing file returns 0 and leaves body
		// null.
		assertEquals(9, put.loadHttpBodyFromFile("body", "text/x"));
		assertEquals("PUT text/x from file", text(load(put, "/echo")));
		assertEquals(0, put.loadHttpBodyFromFile("absent", null));
		assertNull(put.body);
		assertEquals("DELETE null ", text(load(new HttpReq(HttpReq.DELETE, null), "/echo")));
	}

	@Test
	public void gzipIsUnpackedCookiesMergedAndRelativeLocationMadeAbsolute() {
		HttpReq h = load(new HttpReq(null), "/gz?a=1");
		assertEquals("unzipped", text(h));
		assertEquals("a=1", mbp.sCookie);
		load(h, "/gz?b=2");
		// Cookies from successive replies are joined with "; ".
		assertEquals("a=1; b=2", mbp.sCookie);
		assertEquals(302, load(h, "/a/moved").httpResultCode);
		// The relative Location b.htm on /a/moved is resolved against the request path to
		// /a/b.htm.
		assertEquals(Screens.url(server, "/a/b.htm"), mbp.location);
	}

	@Test
	public void realmIsReadOn401And407AndBasicAuthIsSent() {
		HttpReq h = load(new HttpReq(null), "/proxy");
		assertEquals(407, h.httpResultCode);
		assertEquals("Gate", h.sRealm);
		// A 407 takes its realm from Proxy-Authenticate and sets isProxyAuth; the following 401
		// clears it, and setCredentials chooses its header by that flag.
		assertTrue(mbp.isProxyAuth);
		assertEquals("PLC", load(h, "/auth").sRealm);
		assertEquals(401, mbp.httpCode);
		assertFalse(mbp.isProxyAuth);
		assertEquals("Panel", load(h, "/realm").sRealm);
		mbp.wwwAuthorization = HttpReq.getBasicAuthorization("user", "pass", null);
		assertEquals("ok", text(load(h, "/auth")));
		// A successful reply resets the realm to null.
		assertNull(h.sRealm);
		String user = "operator.of.the.second.line", passwd = "a long password of the first panel";
		// The 62 input bytes encode to 84 characters, past the 76 at which MIME Base64 wraps
		// lines, so a wrapping encoder would fail this comparison.
		assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + passwd).getBytes(UTF_8)),
				HttpReq.getBasicAuthorization(user, passwd, null));
	}

	@Test
	public void notFoundAndMalformedUrlGiveTheirErrors() {
		HttpReq h = load(new HttpReq(null), "/nothing");
		assertEquals(404, h.httpResultCode);
		assertEquals(404, mbp.httpCode);
		assertNull(h.data);
		assertTrue(h.getErrorMessage().endsWith(HttpReq.errNoWebVisu));
		h.sUrl = "no link";
		assertEquals(0, h.loadDataFromUrl(mbp));
		assertTrue(h.getErrorMessage().endsWith(HttpReq.errIncorrectLink));
	}

	@Test
	public void loadFileInCacheSkipsMarkedNamesAndSavesOnly200Replies() throws IOException {
		Screens.open(null, null);
		// The @PPO_ name returns 0 and leaves httpCode 404 without any request; the final hits
		// check confirms that /skipped never reached the server.
		assertEquals(0, MicroBrowser.loadFileInCache(Screens.url(server, "/skipped"), "x@PPO_1.png", mbp));
		assertEquals(404, mbp.httpCode);
		assertEquals(9, MicroBrowser.loadFileInCache(Screens.url(server, "/echo"), "ok.txt", mbp));
		assertEquals("GET null ", new String(Files.readAllBytes(new File(MicroBrowser.cacheDir, "ok.txt").toPath()), UTF_8));
		// Only 200 replies are saved: the 302 returns 0, writes no file and is not followed, since
		// hits lists /a/moved once.
		assertEquals(0, MicroBrowser.loadFileInCache(Screens.url(server, "/a/moved"), "moved.txt", mbp));
		assertFalse(new File(MicroBrowser.cacheDir, "moved.txt").exists());
		assertEquals("/echo/a/moved", hits.toString());
	}

	@Test
	public void queueIsFetchedInBackgroundUpTo100AndTooManyErrorsCloseTheScreen() {
		MicroBrowserActivity a = Screens.open(null, null);
		// With the refresh task stopped, the 100 puts below only fill the queue; fetching begins
		// after onResume.
		a.view.refreshTask.cancel(true);
		Screens.waitFor(() -> a.view.refreshTask.getStatus() == AsyncTask.Status.FINISHED);
		HttpReq bad = new HttpReq("bad"), none = new HttpReq(null), ok = new HttpReq(Screens.url(server, "/echo"));
		Object ptr = new Object();
		for (int i = 0; i < 100; i++) {
			// Queue order: 10 bad, 1 with no URL, 20 bad, 68 with no URL, then ok; each of the 100
			// puts returns 1, and the 101st returns 0.
			assertEquals(1, (i == 99 ? ok : i < 10 || i > 10 && i < 31 ? bad : none).putHttpRequest(ptr, a.view.mMBP, 0));
		}
		assertEquals(0, bad.putHttpRequest(ptr, a.view.mMBP, 0));
		a.view.onResume();
		Screens.waitFor(() -> ok.data != null);
		assertEquals("GET null ", text(ok));
		assertEquals(200, ok.httpContext.httpCode);
		// ok's own context records 200 while the shared mbp reads 0, and these bad requests leave
		// the screen open; 21 more close it.
		assertEquals(0, a.view.mMBP.httpCode);
		assertFalse(a.isFinishing());
		for (int i = 0; i < 21; i++) bad.putHttpRequest(ptr, a.view.mMBP, 0);
		Screens.waitFor(a::isFinishing);
	}

	@Test
	public void backgroundTickWritesScreenStateToTheEngine() {
		boolean was = MicroBrowser.runInBackgroundEnabled;
		try {
			MicroBrowser.runInBackgroundEnabled = true;
			// Starting from 0 makes the wait prove that the background tick wrote 1 after the
			// screen opened.
			MicroBrowser.writeVal(MicroBrowser.T_CONTAINER, "MB_isScreenOn", "0");
			Screens.open(null, null);
			Screens.waitFor(() -> "1".equals(MicroBrowser.readVal(MicroBrowser.T_CONTAINER, "MB_isScreenOn")));
		} finally {
			MicroBrowser.runInBackgroundEnabled = was;
		}
	}
}
