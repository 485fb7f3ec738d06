/*
 * Drives the URL jump started by START_URL_JUMP against a local HttpServer, whose handler gives
 * one scripted reply per path. The paths are a redirect to a meta-refresh page, a plain page, a
 * Basic-auth page, a cookie-guarded page with a login form and a slow page. Every other path gets
 * a page that loads webvisu.js. Each test opens a screen, sets sHref and fires the event through
 * jump. It then runs the main looper until loading ends or a dialog appears, and checks the
 * confirmed URL, the WebVisu result or the dialog text. A fresh server is started before each test
 * and stopped after it; the certificate test adds its own HTTPS server with a key made by keytool.
 */
package net.dravonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The URL jump as the START_URL_JUMP event starts it, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TargetTest {
	/**
	 * The default reply: a page with a title and a webvisu.js script, which loaded expects to end
	 * as RES_WEBVISU_V3.
	 */
	static final String WEBVISU = "<html><head><title>Visu</title><script src=\"webvisu.js\"></script></head></html>";
	private HttpServer server;
	/**
	 * Released only after the slow reply has been written, so the abort test knows that a late
	 * response really came.
	 */
	private final CountDownLatch slowDone = new CountDownLatch(1);

	/**
	 * Runs on the server's threads, not the UI thread, so its replies arrive while the test is
	 * waiting in Screens.waitFor.
	 */
	private void handle(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		switch (ex.getRequestURI().getPath()) {
		case "/moved":
			// The Location is relative. Traced: /moved goes to /refresh.htm, whose meta refresh
			// points to Visu.htm, which the default branch serves as the WebVisu page.
			ex.getResponseHeaders().add("Location", "refresh.htm");
			Screens.reply(ex, 302, "");
			break;
		case "/refresh.htm":
			Screens.reply(ex, 200, "<html><meta http-equiv=\"refresh\" content=\"0; url=Visu.htm\"></html>");
			break;
		case "/plain.htm":
			Screens.reply(ex, 200, "<html><body>plain</body></html>");
			break;
		case "/secret.htm":
			// Any other Authorization value, or none, gets 401 with realm PLC; the login dialog
			// shows that realm as its message.
			if (!"Basic dXNlcjpwYXNz".equals(auth)) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"PLC\"");
				Screens.reply(ex, 401, "");
				break;
			}
			Screens.reply(ex, 200, WEBVISU);
			break;
		case "/sbc.htm":
			// Without the session=ok cookie the reply is a form whose password field posts to
			// login.cgi.
			Screens.reply(ex, 200, cookie != null && cookie.contains("session=ok") ? WEBVISU
					: "<html><body><form action=\"login.cgi\" method=\"post\"><input name=\"password\"></form></body></html>");
			break;
		case "/login.cgi":
			// The body must be exactly the URL-encoded form, with the & of p&w sent as %26. Only
			// then is the cookie set, but the reply is 200 either way.
			if ("password=p%26w".equals(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))) {
				ex.getResponseHeaders().add("Set-Cookie", "session=ok");
			}
			Screens.reply(ex, 200, "");
			break;
		case "/slow.htm":
			try {
				// The 300 ms delay lets the test pause the view before the reply arrives. If the
				// sleep is interrupted, the exchange ends with no reply.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				return;
			}
			Screens.reply(ex, 200, WEBVISU);
			slowDone.countDown();
			break;
		default:
			Screens.reply(ex, 200, WEBVISU);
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

	/**
	 * Opens the screen on the same URL, then starts the jump. Loading must already be on when the
	 * event returns.
	 */
	private static MicroBrowserActivity jump(String url) {
		MicroBrowserActivity a = Screens.open(url, null);
		a.view.mMBP.sHref = url;
		a.onMicroBrowserEvent(MicroBrowser.START_URL_JUMP);
		assertTrue(a.view.isLoading());
		return a;
	}

	/**
	 * lastConfirmedUrl must be the final address after any redirects, which need not be the one
	 * the jump started with.
	 */
	private static void loaded(MicroBrowserActivity a, String url) {
		Screens.waitFor(() -> !a.view.isLoading());
		assertEquals(url, a.view.target.lastConfirmedUrl);
		assertEquals(HtmlParser.RES_WEBVISU_V3, a.view.mMBP.isWebVisu);
	}

	private static AlertDialog dialog() {
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void webVisuPageEndsConfirmed() {
		String url = Screens.url(server, "/Visu.htm");
		loaded(jump(url), url);
	}

	@Test
	public void httpRedirectAndMetaRefreshAreFollowed() {
		MicroBrowserActivity a = jump(Screens.url(server, "/moved"));
		// The confirmed URL is the end of the redirect chain, not /moved.
		loaded(a, Screens.url(server, "/Visu.htm"));
	}

	@Test
	public void plainPageEndsInNoWebVisuDialog() {
		MicroBrowserActivity a = jump(Screens.url(server, "/plain.htm"));
		// A page without the WebVisu script ends in the errNoWebVisu dialog, stops loading and
		// confirms nothing.
		assertEquals(HttpReq.errNoWebVisu, shadowOf(dialog()).getMessage().toString());
		assertFalse(a.view.isLoading());
		assertNull(a.view.target.lastConfirmedUrl);
	}

	@Test
	public void refusedConnectionEndsInErrorDialog() throws IOException {
		// A server that is started and then stopped at once leaves a known port with nothing
		// listening, so the connection is refused.
		HttpServer closed = Screens.serve(this::handle);
		closed.stop(0);
		jump(Screens.url(closed, "/Visu.htm"));
		assertEquals(HttpReq.errorIs + " " + HttpReq.errNoConnection, shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void loginOn401SendsTheCredentials() {
		String url = Screens.url(server, "/secret.htm");
		MicroBrowserActivity a = jump(url);
		AlertDialog dialog = dialog();
		assertEquals("PLC", shadowOf(dialog).getMessage().toString());
		// The login dialog's view holds two fields: the user name first, the password second.
		LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
		((EditText) fields.getChildAt(0)).setText("user");
		((EditText) fields.getChildAt(1)).setText("pass");
		ok(dialog);
		loaded(a, url);
	}

	@Test
	public void sbcLoginPostsThePasswordAndReloads() {
		String url = Screens.url(server, "/sbc.htm");
		MicroBrowserActivity a = jump(url);
		AlertDialog dialog = dialog();
		((EditText) shadowOf(dialog).getView()).setText("p&w");
		ok(dialog);
		loaded(a, url);
		// The cookie from login.cgi is kept in sCookie and sent on the reload that brings the
		// WebVisu page.
		assertTrue(a.view.mMBP.sCookie.contains("session=ok"));
	}

	@Test
	public void abortOnPauseEndsLoadingAndKeepsTheLateResultAway() throws InterruptedException {
		MicroBrowserActivity a = jump(Screens.url(server, "/slow.htm"));
		// Pausing aborts the jump, so loading is off straight away, before the server has
		// answered.
		a.view.onPause();
		assertFalse(a.view.isLoading());
		// Waits until the reply has gone out, gives the client thread time to finish, then runs
		// the looper so that any late result would be handled. Nothing confirmed and no WebVisu
		// shows it was dropped.
		assertTrue(slowDone.await(5, TimeUnit.SECONDS));
		Thread.sleep(100);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(a.view.target.lastConfirmedUrl);
		assertFalse(a.view.isWebVisu());
	}

	@Test
	public void untrustedCertificateIsTrustedOnRequestAndRemembered() throws Exception {
		// Only the unique path is wanted; the empty file is deleted so that keytool writes a new
		// keystore there.
		File keys = File.createTempFile("server", ".p12");
		keys.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keys.getPath(), "-storepass", "secret", "-keyalg", "RSA", "-alias", "server",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keys), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", this::handle);
		https.start();
		try {
			String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/Visu.htm";
			MicroBrowserActivity a = jump(url);
			// The first dialog asks whether to trust the certificate, and OK accepts it.
			ok(dialog());
			loaded(a, url);
			assertTrue(new SSLBypass(a).isBypassForUrlEnabled(url));
			a.view.mMBP.sHref = url;
			a.onMicroBrowserEvent(MicroBrowser.START_URL_JUMP);
			Screens.waitFor(() -> !a.view.isLoading());
			// The second jump to the same URL shows no new dialog, because the bypass is
			// remembered.
			assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
		} finally {
			https.stop(0);
		}
	}
}
