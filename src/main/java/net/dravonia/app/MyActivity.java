/*
 * Host contract: UI-thread posting, URL jump and HTML-done callbacks, state flags and the backing
 * Activity.
 */
package net.dravonia.app;

import android.app.Activity;

public interface MyActivity {

	void runOnUiThread(Runnable run);

	void onUrlJumpDone(int errorCode);

	void onReloadUrl();

	void onUserAbortUrlJump();

	boolean isFinishing();

	boolean isVerbose();

	void onHtmlFileDone();

	Activity getMyActivity();
}
