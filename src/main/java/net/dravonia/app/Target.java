/*
 * Runs a URL jump on a background thread: download fetches mbp.sHref, follows HTTP and
 * meta-refresh redirects, and hands at most one outcome to the activity on the UI thread. That
 * outcome is a login, certificate or SBC password dialog, or onUrlJumpDone with 1 or 0. The field
 * jump holds the live thread; abort and each new startUrlJump replace it, and the loop and deliver
 * both check it under the object lock, so a superseded thread's results are dropped. Confirming a
 * dialog stores credentials, a cookie or trust, then asks the activity to reload.
 */
package net.dravonia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Downloads the page of a URL jump in the background, follows its redirects, asks for logins and
 * for trusting a certificate, and reports the result to its MyActivity on the UI thread.
 */
public class Target {
	private static final String TAG = "Target";
	/** redirects followed in one jump at most */
	private static final int MAX_REDIRECTS = 10;

	/** host whose untrusted certificate is accepted, null for none */
	private static volatile String sslBypassHost = null;
	/**
	 * Set once installSslBypass succeeds, so the default factory and verifier are replaced at most
	 * once per process; after that only sslBypassHost decides which host is exempt.
	 */
	private static boolean sslBypassInstalled = false;

	public String title;
	public String lastConfirmedUrl;

	private final MyActivity act;
	/**
	 * Set by startUrlJump; the dialogs, setCredentials and setSbcPassword all write into it, so
	 * they depend on a jump having been started.
	 */
	private MBUpdParam mbp;
	/** the running jump, null when none is running */
	private Thread jump;

	public Target(MyActivity act, String title) {
		this.act = act;
		this.title = title;
	}

	/** the host of the URL, or null when it is no URL */
	public static String getHostname(String url) {
		try {
			return new URL(url).getHost();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/** starts the download of mbp.sHref; the result reaches the activity later */
	public void startUrlJump(final MBUpdParam mbp) {
		this.mbp = mbp;
		// Clearing this keeps an earlier jump's message from being reported again; the loop sets
		// it only on failure.
		mbp.errMessage = null;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				download(mbp, Thread.currentThread());
			}
		});
		// jump is assigned before start, so the new thread's first check already finds itself
		// current, and an older thread still running stops at its next check.
		synchronized (this) {
			jump = t;
		}
		t.start();
	}

	private void download(final MBUpdParam mbp, Thread self) {
		// i runs from 0 to MAX_REDIRECTS, so one request plus at most 10 followed redirects; if
		// the 11th response is again a redirect, the loop ends in the too-many-redirects error.
		for (int i = 0; i <= MAX_REDIRECTS; i++) {
			final HttpReq req = new HttpReq(mbp.sHref);
			req.verbose = act.isVerbose();
			// Cleared so that a Location from an earlier response cannot redirect this one.
			mbp.location = null;
			final int code = req.loadDataFromUrl(mbp);
			// The check comes after the blocking request, so an abort during the request discards
			// the response and ends the thread without delivering anything.
			synchronized (this) {
				if (jump != self) return; // aborted
			}
			final String url = mbp.sHref;
			// A 3xx without a Location falls through and, being outside 200 to 299, is reported as
			// an HTTP error.
			if (code >= 300 && code < 400 && mbp.location != null) {
				mbp.sHref = mbp.location;
				continue;
			}
			// 401 and 407 open the same dialog; setCredentials later picks the proxy or the server
			// header by mbp.isProxyAuth.
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_PROXY_AUTH) {
				deliver(self, new Runnable() {
					@Override
					public void run() {
						askCredentials(req.sRealm);
					}
				});
				return;
			}
			// Code 0 together with the certificate error asks the user to trust the host instead
			// of failing the jump.
			if (code == 0 && HttpReq.errInvalidCertificate.equals(req.mError)) {
				deliver(self, new Runnable() {
					@Override
					public void run() {
						askTrust(url);
					}
				});
				return;
			}
			if (code < 200 || code >= 300 || req.data == null) {
				// For example, a 500 with no request error gives errorIs followed by " HTTP 500".
				mbp.errMessage = req.mError != null ? req.getErrorMessage() : HttpReq.errorIs + " HTTP " + code;
				break;
			}
			HtmlParser parser = new HtmlParser(mbp);
			// The body is always decoded as UTF-8, whatever charset the server declares.
			int res = parser.checkHtmlFileContent(new String(req.data, StandardCharsets.UTF_8));
			if (res == HtmlParser.RES_META_REDIRECT) {
				try {
					mbp.sHref = new URL(new URL(url), mbp.location).toString();
					continue;
				} catch (MalformedURLException e) {
					mbp.errMessage = HttpReq.errorIs + " " + HttpReq.errIncorrectLink;
					break;
				}
			}
			if (res == HtmlParser.RES_SBC_LOGIN) {
				deliver(self, new Runnable() {
					@Override
					public void run() {
						askSbcPassword(url);
					}
				});
				return;
			}
			deliver(self, new Runnable() {
				@Override
				public void run() {
					act.onHtmlFileDone();
					act.onUrlJumpDone(1);
				}
			});
			return;
		}
		// Still null here only when the loop ran out because the 11th response was another
		// redirect.
		if (mbp.errMessage == null) {
			mbp.errMessage = HttpReq.errorIs + " too many redirects";
		}
		Log.e(TAG, mbp.errMessage);
		deliver(self, new Runnable() {
			@Override
			public void run() {
				act.onUrlJumpDone(0);
			}
		});
	}

	/** runs the result on the UI thread, unless the jump was aborted or the activity finishes */
	private void deliver(final Thread self, final Runnable result) {
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This runs on the UI thread under the same lock as abort, so a result queued just
				// before an abort is still dropped; clearing jump marks the jump finished, and a
				// later abort returns false.
				synchronized (Target.this) {
					if (jump != self) return;
					jump = null;
				}
				// jump is cleared even when a finishing activity gets neither dialog nor callback.
				if (!act.isFinishing()) result.run();
			}
		});
	}

	/** stops the running jump and ends its loading state, true when one was running */
	public boolean abort() {
		boolean running;
		synchronized (this) {
			running = (jump != null);
			jump = null;
		}
		// The activity is told only when a jump was running, so a second abort does nothing.
		if (running) act.onUserAbortUrlJump();
		return running;
	}

	private EditText newEditText(String hint, boolean password) {
		EditText e = new EditText(act.getMyActivity());
		e.setHint(hint);
		e.setInputType(InputType.TYPE_CLASS_TEXT | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
		return e;
	}

	private AlertDialog.Builder newDialog(String message) {
		return new AlertDialog.Builder(act.getMyActivity())
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						act.onUserAbortUrlJump();
					}
				});
	}

	private void askCredentials(String realm) {
		final EditText user = newEditText("User", false);
		final EditText password = newEditText("Password", true);
		LinearLayout fields = new LinearLayout(act.getMyActivity());
		fields.setOrientation(LinearLayout.VERTICAL);
		fields.addView(user);
		fields.addView(password);
		// If the 401 or 407 reply gave no realm, the URL is shown instead.
		newDialog(realm != null ? realm : mbp.sHref)
				.setView(fields)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setCredentials(user.getText().toString(), password.getText().toString());
						act.onReloadUrl();
					}
				})
				.show();
	}

	private void askTrust(final String url) {
		newDialog(HttpReq.errInvalidCertificate + "\nTrust " + getHostname(url) + "?")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The choice is stored first and then read back, which sets the exempt
						// host and installs the bypass before the reload.
						new SSLBypass(act.getMyActivity()).setBypassForUrl(url, true);
						readUserPreferenceForSSLBypass(url);
						act.onReloadUrl();
					}
				})
				.show();
	}

	private void askSbcPassword(final String url) {
		final EditText password = newEditText("Password", true);
		newDialog(url)
				.setView(password)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The password is form-encoded, so "a b&c" becomes "a+b%26c"; the
							// login URL is the form action in mbp.auth resolved against the page
							// URL.
							setSbcPassword(URLEncoder.encode(password.getText().toString(), "UTF-8"),
									new URL(new URL(url), mbp.auth));
						} catch (UnsupportedEncodingException | MalformedURLException e) {
							Log.e(TAG, "SBC login failed, " + e);
						}
						// The reload happens even when the post failed, so the next page shows
						// whatever the server now serves.
						act.onReloadUrl();
					}
				})
				.show();
	}

	/** basic authorization for the next requests, for the proxy after a 407 */
	public void setCredentials(String username, String password) {
		// Gives "Basic " plus the Base64 of user:password, as HttpTest checks with a null third
		// argument.
		String auth = HttpReq.getBasicAuthorization(username, password, null);
		if (mbp.isProxyAuth) {
			mbp.proxyAuthorization = auth;
		} else {
			mbp.wwwAuthorization = auth;
		}
	}

	/** posts the form-encoded password to the login URL; the session cookie stays in mbp */
	public void setSbcPassword(String encPassword, URL url) {
		HttpReq req = new HttpReq(HttpReq.POST, url.toString());
		req.setHttpBodyFromString("password=" + encPassword, "application/x-www-form-urlencoded");
		// The result code is not checked; success shows only in the reloaded page.
		req.loadDataFromUrl(mbp);
	}

	/** reads the user's choice for the host of url: while on, its untrusted certificate is accepted */
	public void readUserPreferenceForSSLBypass(String url) {
		Activity a = act.getMyActivity();
		// Only one host can be exempt at a time: each call replaces sslBypassHost, and a disabled
		// choice sets it to null, which ends the exemption without removing the installed factory.
		sslBypassHost = (a != null && new SSLBypass(a).isBypassForUrlEnabled(url)) ? getHostname(url) : null;
		if (sslBypassHost != null) installSslBypass();
	}

	private static synchronized void installSslBypass() {
		if (sslBypassInstalled) return;
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			SSLContext ctx = SSLContext.getInstance("TLS");
			// Wrapping the platform's default trust manager keeps normal chain validation for
			// every host except sslBypassHost.
			ctx.init(null, new TrustManager[]{new BypassTrustManager((X509ExtendedTrustManager) tmf.getTrustManagers()[0])}, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
			// The previous default verifier is kept and still decides for every other host.
			final HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String host, SSLSession session) {
					return host.equals(sslBypassHost) || verifier.verify(host, session);
				}
			});
			sslBypassInstalled = true;
		} catch (Exception e) {
			Log.e(TAG, "SSL bypass not available, " + e);
		}
	}

	/** the platform's checks, except for the peer sslBypassHost */
	private static class BypassTrustManager extends X509ExtendedTrustManager {
		private final X509ExtendedTrustManager tm;

		BypassTrustManager(X509ExtendedTrustManager tm) {
			this.tm = tm;
		}

		private static boolean isBypassed(SSLSession session) {
			return session != null && session.getPeerHost() != null && session.getPeerHost().equals(sslBypassHost);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			// The socket and engine variants can see the peer host; the two-argument variant
			// cannot, so it always runs the full check.
			if (!isBypassed(((SSLSocket) socket).getHandshakeSession())) tm.checkServerTrusted(chain, authType, socket);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			if (!isBypassed(engine.getHandshakeSession())) tm.checkServerTrusted(chain, authType, engine);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			tm.checkServerTrusted(chain, authType);
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			tm.checkClientTrusted(chain, authType, socket);
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			tm.checkClientTrusted(chain, authType, engine);
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			tm.checkClientTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return tm.getAcceptedIssuers();
		}
	}

	/** deletes the files in the cache dir changed since startTime (0: all) */
	public void cleanupSince(long startTime) {
		File[] files = MicroBrowser.cacheDir != null ? MicroBrowser.cacheDir.listFiles() : null;
		if (files == null) return;
		for (File f : files) {
			// Subfolders and their contents are skipped; only plain files directly in the cache
			// dir are deleted.
			if (f.isFile() && f.lastModified() >= startTime) f.delete();
		}
	}
}
