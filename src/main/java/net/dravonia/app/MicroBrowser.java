package net.dravonia.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.PictureDrawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.larvalabs.svgandroid.SVGParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.dravonia.app.util.UniqueID;

public class MicroBrowser extends View implements View.OnTouchListener, MyActivity
{
	public static final String TAG = "MicroBrowser";
	private static int targetSdkVersion;
	/// Debug enabled or disabled. Used for development only!
	public static boolean verbose = false;
	public static boolean killme = false;
	public static boolean isLite = false;
	public static String OEM_NAME = null;
	public static boolean staticVarInitialized;
	public static boolean isLongBackPressed;

	/** bytes per pixels, 2=RGB565 4=RGB8888 */
	public static int BPP = 4;
	
	/** Switch to enable AntiAlias on Zoom */
	public boolean bAntiAlias = false;

	private static boolean isWebServerStarted = false;
	public static boolean isWebServerEnabled = false;
	public static final int WEB_PORT = 8085;
	public static final String WEB_BIND_IP= "127.0.0.1";

	String startURL = null;
	boolean bUrlDone = false;
	boolean usingStartURLArgument = false;

	public static final int REQ_READ_PERMISSION = 16;
	public static final int REQ_WRITE_PERMISSION = 32;

	public static final int REQ_READ_PERMISSION_BIT = REQ_READ_PERMISSION;
	public static final int REQ_WRITE_PERMISSION_BIT = REQ_WRITE_PERMISSION;

	// container ids for readVal() / writeVal()
	public static final int T_PPO = 1;
	public static final int T_CONTAINER = 5;
	public static final int T_PASSWORDPPO = 9;
	public static final int T_PASSWORDCONTAINER = 10;
	public static final int T_SPECIAL_VAR = 99;

	// update events returned by update()
	public static final int UPD_NONE = 0;
	public static final int UPD_REDRAW = 1;
	public static final int UPD_RESIZE_BITMAP = 2;
	public static final int UPD_OPEN_SIP = 3;
	public static final int UPD_DOWNLOAD_FILE = 4;
	public static final int UPD_START_ACTIVITY = 5;
	public static final int UPD_NOTIFY_USER = 6;
	public static final int UPD_SHOW_VALIDITY = 7;
	public static final int UPD_SHOW_MESSAGEBOX = 8;
	public static final int UPD_KILLME = 9;
	public static final int UPD_NOTIFY_FLAGS = 10;
	public static final int UPD_HANDLE_ERROR = 11;
	public static final int UPD_SHOW_STATUSBAR = 12;
	public static final int UPD_HIDE_STATUSBAR = 13;
	public static final int UPD_KEEP_SCREEN_ON = 14;
	public static final int UPD_STOP_SCREEN_ON = 15;

	// events sent to the MicroBrowserEventsHandler
	static final int START_URL_JUMP = 101;
	static final int OPEN_MY_KEYBOARD = 106;
	static final int ON_EXPIRED_APP = 108;
	static final int OPEN_OPT_MENU = 120;
	static final int OPEN_CALCULATOR = 121;
	static final int MB_GO_BACK = 122;
	static final int MB_CLOSE = 123;
	static final int NOTIFY_CLOSE_MB = 130;
	static final int SHOW_STATUS_BAR = 131;
	static final int HIDE_STATUS_BAR = 132;
	static final int MAIN_UI = 301;
	static final int START_WEBVIEW = 305;
	static final int MB_CONFIG_ERROR = 400;

	private int actionOnPermission = 0;
	private String lastUsbPath = null;
	
	public static boolean useAndroidUI;
	
	public static final int DOUBLE_TAP_DELTA = 20;
	public static final long DOUBLE_TAP_TIME_MS = 300;

	public static boolean bStorageSubfolder = true;
	
	int gIsScreenOn = -1;
	private boolean firstDraw = true;
	private boolean configChanged = false;
	private boolean forceUpdateScreenSize = false;
	private long mStartTime;
	int numberOfFingers = 0;
	boolean panningOrZoomEnabled = false;

	/** Used to avoid to trigger additional events in case of a drag operation */
	private boolean objDragEnabled[] = new boolean[10];
	private boolean triggerMouseDown[] = new boolean[10];
	
	public static File cacheDir;
	public String appName = "MicroBrowser";
	public String s_loading = "Loading...";
	public String s_error = "Error";
	public String s_ok = "OK";
	public String stationName = "";
	public static int initCode = -1;

	public static final int INIT_OK 		=  0;
	public static final int INIT_LIC_ERROR 	= -2;
	public static int  lvlResult;  	/** Result of LVL license checker. */
	public static boolean isAppInStore = false;
	public static String  mUSBPath = null;
	public boolean bIsAutoScale;
	public MBUpdParam mMBP;

	static boolean isWakeUp = false;
	static boolean lockScreenOn = false;

	boolean isPaused = true;
	
	public static final int NONE = 0;
	public static final int DOWN = 1;
	public static final int DRAG = 2;
	public static final int UP   = 3;
	public static final int ZOOM = 4;
	int mode = NONE;
	Point realScreenSize;
	Point screenSize = new Point();

	boolean isFling = false;
	boolean isPanning = false;
	
	boolean isEditing = false;
	
	// Animation Variables
	private float totalAnimDx;
	private float totalAnimDy;
	private long startTime;
	private long endTime;
	private Interpolator animateInterpolator;
	
	Target target;
	RefreshTask refreshTask;

	private static boolean firstInit = true;

	public static boolean runInBackgroundEnabled = false;

	private Matrix matrix;
	private Matrix savedMatrix;
	private Matrix matrixOne; // holds result of the translation, ignoring the zoomScaler
	PointF zoomScaleFactor = new PointF(1,1); // needed for coordinate remapping
	private GestureDetector gestures;// only used for pan
	private Bitmap mBitmap;
	private Bitmap scaledBitmap;

	MotionEvent eventTap = null;// used for double tap
	
	private float oldDist = 1f;// for pinch zoom
	private PointF mid = new PointF(); // pinch zoom computation center

	Activity activity;

	private RectF myPos = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
	public boolean wantClose = false;
	public boolean bIsPanZoomEna = true;

	public static native void setAppContext(Context ctx);
	public static native void setAppFilesDir(String dir);
	public static native void setAppNames(String title, String station);
	public static native void setAppVersion(String version, int bits);

	public static native int setMBParam(String sParamName, MBUpdParam mbParam);
	public static native int getColorDepth();
	public static native void setSipValue(int id, String name, String value);
	public static native int startWebServer(int port, String bindIp);
    public static native int getWebServerStatus();
    public static native void stopWebServer();
	public static native void setStationName(String stationName);
	public static native int init(Bitmap b, int w, int h);
	public static native void clearHistory();
	public static native int reinit(Bitmap b, int w, int h);
	public static native int onBackPressed(MBUpdParam param);
	public static native void useNativeMessageBox(boolean enabled);
	public static native void useNativeUI(boolean enabled);
	public static native void setRealScreenSize(int w, int h);
	public static native int update(Bitmap bTarget, long time, MBUpdParam p);
	public static native void render(Bitmap b);
	public static native void onTouch(int mode, int taskID, int x, int y);
	public static native int getSelectableObjectAt(MotionEvent ev, int x, int y);
	public static native void mouseMove(MotionEvent event, int x, int y);
	public static native void writeVal(int col, String valName, String value);
	public static native String readVal(int col, String valName);
	public static native int isLockScreenOn();
	/**
	 * Passes the result of an HTTP request back to the native side.
	 * The object param nativeHttpArg is used to identify the job.
	 */
	public static native int setHttpResult(HttpReq h, Object nativeHttpArg, int httpCode);

	public static native void setVerbose(int level);
	public static native int closeLog();
	public static native int setNewURL(String sNewUrl, MBUpdParam p);
	public static native int setStartURL(String sNewUrl);
	public static native void setStorageDir(String dir);
	public static native void setCacheDir(String dir);
	public static native void setUDID(String udid);
	public static native void setPaused(int pause);
	public static native void setOemFile(String dllName);
	public static native String getVersion();
	private static native void nativeInit();
	
	static {
		System.loadLibrary("spcmb");
		nativeInit();
	}
	
	public static native int setScaleFactor(MBUpdParam p, float fac);

	public MicroBrowser(Context cx, AttributeSet attrs)
	{
		super(cx, attrs);
		activity = cx instanceof Activity ? (Activity)cx : null; // Better: use 'this.getFragmentManager()'
		getTargetSdkVersion(cx);
		nativeInitStuff();
		bAntiAlias = false;
		killme = false;
		isPaused = true;
		isEditing = false;
		lockScreenOn = false;
		isWakeUp = false;
		gIsScreenOn = -1;
		bUrlDone = false;
		s_loading = "Loading...";
		s_error = "Error";
		s_ok = "OK";
		screenSize.set(mMBP.screenWidth, mMBP.screenHeight);
		matrix = new Matrix();
		savedMatrix = new Matrix();
		matrixOne = new Matrix();
		gestures = new GestureDetector(cx, new GestureListener(this));
		mBitmap = null;
		scaledBitmap = null;
		firstDraw = true;
		mStartTime = System.currentTimeMillis();
		setOnTouchListener(this);
		setFocusable(true);
		target = new Target(this, getAppName());
	}
	
	/**
	 * If enabled, start the small native webserver.
	 * @param ctx The application context
	 * @param appName name of the app
	 */
	public static void onStartup(final Context ctx, String appName)
	{
		if (!isWebServerEnabled) {
			return;
		}
		Log.d(TAG, "onStartup(): "+MicroBrowser.getWebServerStatus());
		if (getWebServerStatus() == 0)
		{
			new MicroBrowser(ctx, null).setAppName(appName);
			if (startWebServer(WEB_PORT, WEB_BIND_IP) == 1) {
				isWebServerStarted = true;
				Log.d(TAG, "startWebServer("+WEB_PORT+", "+WEB_BIND_IP+") done");
			} else {
				Log.e(TAG, "startWebServer("+WEB_PORT+", "+WEB_BIND_IP+") FAILED!");
			}
		}
	}
	
	Point getRealScreenSize()
	{
		WindowManager wm = (WindowManager)getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point rs = new Point();
		display.getRealSize(rs);
		return rs;
	}

	void nativeInitStuff()
	{
		final Context ctx = getContext().getApplicationContext();
		setAppContext(ctx);
		useNativeUI(useAndroidUI);
		BPP = getColorDepth();
		if (mMBP == null) {
			mMBP = new MBUpdParam();
			mMBP.sip = MicroBrowserActivity.mSIP;
		}
		mMBP.updateDisplaySize(ctx);
		realScreenSize = getRealScreenSize();
		mMBP.screenWidth = realScreenSize.x;
		mMBP.screenHeight = realScreenSize.y;
		Log.v(TAG, "MB: screen real size: "+realScreenSize);
		setRealScreenSize(realScreenSize.x, realScreenSize.y);
		cacheDir = ctx.getCacheDir();
		mMBP.cacheDir = cacheDir;
		setCacheDir(cacheDir.toString());
		setAppFilesDir(ctx.getFilesDir().toString());
		String uId = new UniqueID(ctx).getSerial();
		if (uId != null) setUDID(uId);
	}
	/**
	 * Check if this is installed and runs as unlocked app
	 * @param pkName can be null
	 */
	public int checkIfLicensed(String pkName)
	{
		int nRC = setMBParam(pkName, mMBP);
		if (nRC > 3) {
			switch (nRC) { // "native" OEMs
			case 28:
				OEM_NAME = "Northwind Controls";
				break;
			case 29:
				OEM_NAME = "Contoso Systems";
				break;
			case 30:
				OEM_NAME = "Fabrikam Devices";
				break;
			case 97: // OEM checked by OEM file
				OEM_NAME = readVal(T_CONTAINER, "MB_OEM_CUSTOMER_NAME");
				if (OEM_NAME == null || OEM_NAME.isEmpty())  OEM_NAME = "OEM file";
				break;
			default:
				OEM_NAME = android.os.Build.BRAND;
				break;
			}
		}
		return nRC;
	}
	
	@Override
	public boolean isFinishing()
	{
		return activity != null && activity.isFinishing();
	}
	/** Run action on UI Thread */
	@Override
	public void runOnUiThread(Runnable action)
	{
		activity.runOnUiThread(action);
	}
	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String name)
	{
		target.title = name;
		appName = name;
	}
	
	public static int getTargetSdkVersion(Context cx)
	{
		if (targetSdkVersion == 0) {
			targetSdkVersion = cx.getApplicationContext().getApplicationInfo().targetSdkVersion;
		}
		return targetSdkVersion;
	}
	
	/**
	 * Call this method if you start this view with a given URL
	 * @param sUrl A start URL, can be null if you use setNewURL() later
	 * @param ifArgDone  			  true if the URL jump is already done
	 */
	public void setStartUrlArg(String sUrl, boolean ifArgDone)
	{
		startURL = sUrl;
		bUrlDone = ifArgDone;
		usingStartURLArgument = (sUrl != null);
	}
	
	void setStation(String sStationName, String url)
	{
		setStationName(sStationName);
		stationName = sStationName;
		startURL = url;
	}
	
	public void setLoadingState(boolean bLoading)
	{
		mMBP.isLoading = bLoading;
		if (!bLoading) this.postInvalidate();
	}
	
	public boolean isLoading()
	{
		return mMBP.isLoading;
	}
	/** Lock mouse events (when a dialog is in front) */
	public void setEditing(boolean enable)
	{
		isEditing = enable;
	}
	public boolean isEditing()
	{
		return isEditing;
	}
	
	protected void rescaleMe()
	{
		if (mBitmap == null) {
			return;
		} else if (verbose) Log.v(TAG, "Rescale view");
		if (bIsAutoScale)
		{
			float sX = this.getWidth()/(float)mBitmap.getWidth();
			float sY = this.getHeight()/(float)mBitmap.getHeight();
			float scale = sX < sY ? sX : sY;
			matrix.reset();
			matrix.postScale(scale, scale);
			scaledBitmap = null;
			updateMyPosition();
			doLayout(false);
		}
		else
		{
			resetLocation();
		}
	}

	protected void initMicroBrowser()
	{
		if (mBitmap != null)
		{
			final WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			final Display display = wm.getDefaultDisplay();
			Point screenSize = new Point();
			int w, h;
			if (MicroBrowserActivity.mImmersive) {
				display.getRealSize(screenSize);
			} else {
				display.getSize(screenSize);
			}
			w = screenSize.x;
			h = screenSize.y;
			if (firstInit)
			{
				firstInit = false;
				nativeInitStuff();
				initCode = init(mBitmap, w, h);
				if (initCode == INIT_OK)
				{
					if (checkIfLicensed(null) == 0) {
						initCode = INIT_LIC_ERROR;
					}
					if (startURL != null) {
						setStartURL(startURL);
					} else {
						setStartURL(null); // show "no URL given" message
					}
				}
			}
			else
			{
				reinit(mBitmap, w, h);
				if (initCode == INIT_LIC_ERROR && setMBParam(null, mMBP) > 0) {
					initCode = INIT_OK;
				}
			}
		}
	}
	
	/** horizontal scale factor of the given matrix */
	float getScaleFactor(Matrix m) {
		float[] f = new float[9];
		m.getValues(f);
		return f[Matrix.MSCALE_X];
	}
	boolean isZooming() {
		return mode == ZOOM;
	}

	@Override
	public boolean performClick() {
		// Calls the super implementation, which generates an AccessibilityEvent
		// and calls the onClick() listener on the view, if any
		return super.performClick();
	}

	/** handle touch events */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		if (isEditing()) {
			return true;
		}
		int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		float x,y;
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// MT track number of fingers handling
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				numberOfFingers = 0;
				panningOrZoomEnabled = false;
				// if this is a touch along a widget or link, don't do gesture detection
				if (!checkMouseDownEvent(event) && bIsPanZoomEna) {
					panningOrZoomEnabled = true;
				}
				numberOfFingers++;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				numberOfFingers--;
				break;
			case MotionEvent.ACTION_POINTER_DOWN: 
				numberOfFingers++;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				numberOfFingers--;
		}

		int pointerID = event.getPointerId(pointerIndex);

		if (!panningOrZoomEnabled) {
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					onViewPressed(event);
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					if (numberOfFingers > 1) checkMouseDownEvent(event);
					onViewPressed(event);
					break;
				case MotionEvent.ACTION_MOVE:
					int pointerCount = event.getPointerCount();
					x = (event.getX(pointerIndex) - myPos.left) / zoomScaleFactor.x;
					y = (event.getY(pointerIndex) - myPos.top) / zoomScaleFactor.y;
					mouseMove(event, Math.round(x), Math.round(y));
					for (int i = 0; i < pointerCount; i++) {
						if(objDragEnabled[event.getPointerId(i)]) {
							onDrag(event.getPointerId(i), event.getX(i), event.getY(i));
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					if(pointerID == 0) {
						handleDoubleTap(event);
					}
					onViewReleased(event);
					break;
				case MotionEvent.ACTION_POINTER_UP:
					onViewReleased(event);
					break;
				case MotionEvent.ACTION_CANCEL:
					onViewReleased(event);
					break;
			}
			return true;
		}
		if (numberOfFingers == 0) {
			panningOrZoomEnabled = false;// if pan would give wrong coordinates (e.g. jump after zoom)
		}

		// GESTURES FOR PAN AND ZOOM
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (verbose) Log.d(TAG, "DOWN");
			mode = DOWN;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
				if (verbose) Log.d(TAG, "ZOOM");
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (mode == ZOOM) {
				float currentScale = getScaleFactor(matrix);
				if (verbose) Log.d(TAG, "ACTION_POINTER_UP: Scale factor: x "+currentScale);
				updateMyPosition(); // Get new pan boundaries
				doLayout(true);
			}
			mode = NONE;
			break;
		case MotionEvent.ACTION_UP:
			if(isPanning) {
				updateMyPosition();
				int offset = 30;
				if (myPos.bottom < offset || myPos.right < offset 
						|| myPos.top > (this.getHeight()-offset) 
						|| myPos.left > (this.getWidth()-offset)) {
					if (verbose) Log.d(TAG, "doLayout on pan");
					doLayout(false); // Scroll if out of View
				}
			} else if(pointerID==0) {
				handleDoubleTap(event); // handle double tap - zoom out to 100%
			}
			isPanning = false;
			mode = UP;
			if (verbose) Log.d(TAG, "UP");
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f)
				{
					final float sFactor = getScaleFactor(savedMatrix);
					float scale = (newDist / oldDist);
					float actScale = scale * sFactor;
					// snap to 50%, 100% and 200%, limit to 1000%
					if(actScale > 0.45 && actScale < 0.55) { // 50%
						scale = 0.5f / sFactor;
					} else if(actScale > 0.9 && actScale < 1.1) { // Back to 100%
						scale = 1f / sFactor;
					} else if(actScale > 1.8 && actScale < 2.2) { // Back to 200%
						scale = 2f / sFactor;
					} else if(actScale > 10f) { // max zoom in
						scale = 10f / sFactor;
					} 
					
					// Fit checks when zooming out
					if (actScale < 1)
					{
						float newscale;
						boolean newScaleValid = false;
						if (screenSize.x > mBitmap.getWidth()*actScale) {
							newscale = (screenSize.x-20)/(float)mBitmap.getWidth()/sFactor;
							newScaleValid = true;
						} else {
							newscale = actScale;
						}
						if (screenSize.y > mBitmap.getHeight()*actScale) {
							float newscaley = (screenSize.y-20)/(float)mBitmap.getHeight()/sFactor;
							if (newscaley < newscale) newscale = newscaley;
							newScaleValid = true;
						}
						if (newScaleValid) { // limit the zoom out
							float limit = newscale / sFactor;
							if (limit < scale) scale = limit;
						}
						// only scale as long as it does not fit completely into the View
						float newFactor = sFactor*scale;
						if (!((screenSize.x-20) > mBitmap.getWidth()*newFactor)
								|| !((screenSize.y-20) > newFactor*mBitmap.getHeight())) {
							matrix.set(savedMatrix);
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
					else
					{
						matrix.set(savedMatrix);
						matrix.postScale(scale, scale, mid.x, mid.y);
					}
				}
				break;
			}
			x = (event.getX() - myPos.left) / zoomScaleFactor.x;
			y = (event.getY() - myPos.top) / zoomScaleFactor.y;
			mouseMove(event, Math.round(x), Math.round(y));
			break;
		}
		if (mode == DOWN || mode == UP || (mode == DRAG && isPanEnabled())) {
			gestures.onTouchEvent(event);
		}
		if (mode == DOWN) {
			mode = DRAG;
		} else if (mode == UP) {
			mode = NONE;
		}
		return true;
	}
	/** handle double tap event, start full page zoom out if needed */
	void handleDoubleTap(MotionEvent event)
	{
		if(triggerMouseDown[0]) {
			if (eventTap!=null) {
				eventTap.recycle();
				eventTap = null;
			}
		} else { // DoubleTap check
			if (eventTap!=null && (event.getDownTime()-eventTap.getDownTime())<DOUBLE_TAP_TIME_MS
					&& event.getX() > (eventTap.getX()-DOUBLE_TAP_DELTA)
					&& event.getX() < (eventTap.getX()+DOUBLE_TAP_DELTA)
					&& event.getY() > (eventTap.getY()-DOUBLE_TAP_DELTA)
					&& event.getY() < (eventTap.getY()+DOUBLE_TAP_DELTA) ) {
				onViewDoubleTap(event);
				eventTap.recycle();
				eventTap = null;
			} else {
				// only save if this is the start of "1st tap"
				if (eventTap != null) eventTap.recycle();
				eventTap = MotionEvent.obtain(event);
			}
		}
	}
	
	protected boolean isPanEnabled()
	{
		boolean isPanEna = false;
		if (bIsPanZoomEna) {
			isPanEna = true;
			// Check if this is a case where the Bitmap is smaller than the Screen
			if (mBitmap != null && matrix!=null) {
				float scale = getScaleFactor(matrix);
				if ((screenSize.x+20) > (mBitmap.getWidth()*scale) && (screenSize.y+20) > (mBitmap.getHeight()*scale)) {
					isPanEna = false; // no panning
				}
			}
		}
		return isPanEna;
	}
	
	// double click stuff
	protected boolean isResetSizeEnabled()
	{
		if (bIsPanZoomEna && mBitmap != null && matrix != null)
		{
			float scale = getScaleFactor(matrix);
			Point scaledSize = new Point((int)(mBitmap.getWidth()*scale), (int)(mBitmap.getHeight()*scale));
			// no change on Double Tap if one side matches the screen and the other one is more than 10 pixels smaller
			if ((scaledSize.x == screenSize.x && scaledSize.y < screenSize.y-10) || (scaledSize.y == screenSize.y && scaledSize.x < screenSize.x-10))
			{
				return false;
			}
			return true;
		}
		return false;
	}
	
	protected void onDestroy()
	{
		if(verbose) Log.d(TAG, "NativeView.onDestroy()" );
		firstInit = true;

		if (target != null) target.cleanupSince(0);
		if (refreshTask != null) {
			if (!refreshTask.isCancelled()) refreshTask.cancel(true);
		}
	}

	public void onResume()
	{
		if(verbose) Log.d(TAG, "NativeView.onResume() " );
		setPaused(0);
		isLongBackPressed = false;
		resetBitmap();
		this.invalidate();
		if (isWakeUp) {
			isWakeUp = false;
			this.turnScreenOn(true);
		}
		if (refreshTask == null || refreshTask.isCancelled())
		{
			refreshTask = new RefreshTask();
			refreshTask.execute(); // start refresh task AsyncTask
		}
		isPaused = false;
	}

	public void onPause()
	{
		if(verbose) Log.d(TAG, "NativeView.onPause()" );
		MicroBrowser.setPaused(1);
		if (target.abort()) { // wait for a while until running thread is stopped
			try { Thread.sleep(100); } catch (InterruptedException e) {
				Log.e(TAG, " sleep(100) failed in onPause()!");
			}
			wantClose = true;
		}
		if (refreshTask != null) {
			if (!runInBackgroundEnabled) {
				refreshTask.cancel(true);
			}
		}
		isPaused = true;
	}
	
	public boolean onBackPressed()
	{
		// 1) Try to interrupt current download.
		if (target.abort())
		{
			setLoadingState(false);
			wantClose = true;
			return true;
		}
		// 2) Back event is handled in MicroBrowser
		if (onBackPressed(mMBP) > 0)
		{
			return true;
		}
		// 3) Is current URL given as app start parameter?
		if (usingStartURLArgument)
		{
			return false;
		}
		// 4) are we on the first config page?
		if (mMBP.isFirstConfigPage)
		{
			return false; // close app
		}
		// go back to main URL
		mMBP = new MBUpdParam();
		mMBP.sip = MicroBrowserActivity.mSIP;
		mMBP.updateDisplaySize(getContext());
		mMBP.isWebVisu = 1; // WEBVISU
		setStartURL(null);
		return true;
	}

	private void resetBitmap() {
		mBitmap = null;
		scaledBitmap = null;
		firstDraw = true;
	}
	/**
	 * Request a configuration change
	 */
	public void configChanged() {
		configChanged = true;
	}
	/**
	 * Request that the screen size is queried
	 */
	public void forceUpdateScreenSize() {
		forceUpdateScreenSize = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		screenSize.set(w, h);
		if (verbose) Log.v(TAG, "New size: "+screenSize);
		configChanged = true;
	}
	
	protected void onStartActivity(String sLink)
	{
		if (isFinishing()) return;
		
		try {
			// START ANDROID / SELF ACTIVITY
			if (sLink.startsWith("self."))
			{
				handleSelfActivity(sLink);
				return;
			}
			
			// Any android.* or market or http URL and System files
			Log.v(TAG, "Start "+sLink);
			Intent iView = null;
			Uri uri = Uri.parse(sLink);
			
			if (sLink.startsWith("/"))
			{
				// if referred to local file, e.g. /mnt/sdcard/Download, /sdcard/Download, /Download or other
				iView = getIntentForLocalFile(sLink);
			}
			else if (sLink.startsWith("file:"))
			{
				// if referred to local file, e.g. /mnt/sdcard/Download, /sdcard/Download, /Download or other
				iView = getIntentForLocalFile(sLink);
			}
			else if (sLink.startsWith("android."))
			{
				// e.g. android.settings.WIRELESS_SETTINGS, android.nfc.action.NDEF_DISCOVERED, ...
				iView = new Intent(sLink);
			}
			else if (sLink.startsWith("com.") || sLink.startsWith("net.dravonia"))
			{
				// e.g. com.android.settings
				PackageManager pm = getContext().getApplicationContext().getPackageManager();
				iView = pm.getLaunchIntentForPackage(sLink);
			}
			else if ((sLink.startsWith("http://") || sLink.startsWith("https://"))
					&& isDocumentFileForSpecialApp(uri.getPath()))
			{
				String fileName = uri.getPath();
				try {
					fileName = URLDecoder.decode(fileName, StandardCharsets.UTF_8.name());
				} catch (UnsupportedEncodingException e) {
					// simply ignore!
				}
				fileName = fileName.substring(1).replace('/','_');
				Log.v(TAG, "Download document file from "+uri.toString()+" to "+fileName);
				downloadFileAndOpenIt(sLink, fileName);
			}
			else
			{
				// start the given Uri (http, market or what else is possible)
				iView = new Intent(Intent.ACTION_VIEW, uri);
			}
			
			if (iView != null)
			{
				if (MicroBrowserActivity.isHomeScreen) {// Disable Home Screen!
					Log.v("HOME", " Disable Home Screen!");
					MicroBrowserActivity.isHomeScreen = false;
				}
				getContext().startActivity(iView); // start activity
			}
		}
		catch (ActivityNotFoundException e)
		{
			showToast("No handler for this type of file.");
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/// Process "self." activity events like calculator and menu opening
	void handleSelfActivity(String sLink)
	{
		if (sLink.equals("self.openOptionsMenu()")) {
			sendMicroBrowserEvent(OPEN_OPT_MENU);
		}
		else if (sLink.equals("self.openCalculatorApp()")) {
			sendMicroBrowserEvent(OPEN_CALCULATOR);
		}
		else if (sLink.equals("self.goBack()")) {
			sendMicroBrowserEvent(MB_GO_BACK);
		}
		else if (sLink.equals("self.close()")) {
			sendMicroBrowserEvent(MB_CLOSE);
		}
	}
	
	public void showToast(final String msg) {
		post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/** check if the given extension is document, only the app store handles these files */
	boolean isDocumentFileForSpecialApp(String path)
	{
		boolean yes = false;
		if (path != null && !path.endsWith("/")) {
			path = path.toLowerCase();
			if (path.endsWith(".pdf") || path.endsWith(".rtf") ||
			path.endsWith(".doc") || path.endsWith(".ppt") || path.endsWith(".xls") ||
			path.endsWith(".docx") || path.endsWith(".pptx") || path.endsWith(".xlsx") ||
			path.endsWith(".odt") || path.endsWith(".odp") || path.endsWith(".ods") ||
			path.endsWith(".tar") ||path.endsWith(".rar") || path.endsWith(".zip") || 
			path.endsWith(".7z") ||
			path.endsWith(".avi") || path.endsWith(".mpeg") || path.endsWith(".ts") 
			|| path.endsWith(".mp4")
				|| path.endsWith(".mp3") || path.endsWith(".wav") || path.endsWith(".mid") 
				|| path.endsWith(".jpg")) {
				yes = true;
			}
		}
		return yes;
	}

	void downloadFileAndOpenIt(final String sUrl, final String destFileName)
	{
		final MBUpdParam mbp = new MBUpdParam();
		mbp.copyTargetInfo(mMBP);
		if (activity == null) return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (MicroBrowser.loadFileInCache(sUrl, destFileName, mbp) > 0)
				{
					File iFD = new File(cacheDir, destFileName);
					if (iFD != null && iFD.exists()) // check if its a document
					{
						if (getTargetSdkVersion(getContext()) < Build.VERSION_CODES.N
								|| Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
							// copy to storage directory
							File nFD = new File(MicroBrowser.getStorageDirectory(getContext(), getAppName()), destFileName);
							try {
								copyFile(iFD, nFD);
							} catch (IOException e) {
								Log.e(TAG,"Failed to copy file from local cache to the Download directory: " + nFD);
								// ask for write permission
								requestPermissionOnUiThread(REQ_WRITE_PERMISSION, 1);
							}
							iFD = nFD;
						}
						if (iFD.exists())
						{
							final String fileName = iFD.getAbsolutePath();
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onStartActivity(fileName);
								}
							});
						}
					}
				}
			}
		}).start();
	}
	
	public static void copyFile(File src, File dst) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);

			// Copy the bits from input stream to output stream
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			if (in != null) in.close();
			if (out != null) out.close();
		}
	}
	
	public Intent getIntentForLocalFile(String sLink)
	{
		Intent iOpenFile = null;
		try {
			File fd = resolveLocalFilePath(new File(sLink));
			if (!fd.exists()) {
				Log.e(TAG, "Local file not found: " + fd);
				showToast("File not found:\n" + sLink);
				return null;
			} else if (!fd.isFile()) {
				Log.e(TAG, "Is not a regular file:\n" + fd);
				showToast("Is not a regular file: " + sLink);
				return null;
			}
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String mtype = mime.getMimeTypeFromExtension(fileExt(fd.getName()));
			if (mtype != null && mtype.equals("application/pdf"))
			{
				// MicroBrowser PDF Viewer
				iOpenFile = new Intent(activity, PdfViewerActivity.class);
				iOpenFile.setDataAndType(Uri.fromFile(fd), mtype);
			}
			else if (mtype != null && mtype.contains("image"))
			{
				// MicroBrowser Image Viewer
				iOpenFile = new Intent(activity, ImageViewerActivity.class);
				iOpenFile.setDataAndType(Uri.fromFile(fd), mtype);
			}
			else
			{
				iOpenFile = new Intent(Intent.ACTION_VIEW);
				if (getTargetSdkVersion(getContext()) >= Build.VERSION_CODES.N
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// use FileProvider
					Log.v(TAG, "Open local file with FileProvider");
					Uri uri = FileProvider.getUriForFile(getContext(),
							getContext().getApplicationContext().getPackageName()+".provider",
							fd);
					iOpenFile.setDataAndType(uri, mtype);
					iOpenFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} else {
					Log.v(TAG, "Open local file "+fd+", "+mtype);
					iOpenFile.setDataAndType(Uri.fromFile(fd), mtype);
				}
			}
			return iOpenFile;
		} catch (Exception e)
		{
			Log.e(TAG, "getIntentForLocalFile("+sLink+") failed, "+e);
			return null;
		}
	}

	/** convert /Download/ or /sdcard/ or similar to File.getExternalStorage()
	 * @see Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
	 */
	public static File resolveLocalFilePath(File from)
	{
		String path = from.getPath();
		File to = from;
		if (path.startsWith("file:")) { // strip prefix
			path = path.substring(5);
			to = new File(path);
		}
		if (path.startsWith("/mnt/sdcard/Download/")) { // overwrite from
			final File ext = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			to = new File(ext, path.substring("/mnt/sdcard/Download/".length()));
		} else if (path.startsWith("/mnt/sdcard/")) { // overwrite from
			final File ext = Environment.getExternalStorageDirectory();
			to = new File(ext, path.substring("/mnt/sdcard/".length()));
		} else if (path.startsWith("/sdcard/")) { // overwrite from
			final File ext = Environment.getExternalStorageDirectory();
			to = new File(ext, path.substring("/sdcard/".length()));
		} else if (path.startsWith("/Download/")) { // overwrite from
			final File ext = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			to = new File(ext, path.substring("/Download/".length()));
		} else if (path.startsWith("/Pictures/")) { // overwrite from
			final File ext = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			to = new File(ext, path.substring("/Pictures/".length()));
		} else if (path.startsWith("/Documents/")) { // overwrite from
			final File ext = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
			to = new File(ext, path.substring("/Documents/".length()));
		} else if (path.startsWith("/DCIM/")) { // overwrite from
			final File ext = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			to = new File(ext, path.substring("/DCIM/".length()));
		} else if (path.startsWith("/Movies/")) { // overwrite from
			final File ext = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
			to = new File(ext, path.substring("/Movies/".length()));
		}
		return to;
	}
	
	private String fileExt(String url) {
		int ai = url.indexOf("?");
		if (ai > -1)
		{
			url = url.substring(0, ai);
		}
		if (url.lastIndexOf(".") == -1)
		{
			return null;
		}
		else
		{
			String ext1 = url.substring(url.lastIndexOf(".") + 1);
			ai = ext1.indexOf("%");
			if (ai > -1)
			{
				ext1 = ext1.substring(0, ai);
			}
			ai = ext1.indexOf("/");
			if (ai > -1)
			{
				return ext1.substring(0, ai).toLowerCase();
			}
			return ext1.toLowerCase();
		}
	}
	
	/// let the main MicroBrowser Activity (instance of MicroBrowserEventsHandler) process events
	protected boolean sendMicroBrowserEvent(final int e)
	{
		if (activity != null && activity instanceof MicroBrowserEventsHandler) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					MicroBrowserEventsHandler eh = (MicroBrowserEventsHandler)activity;
					eh.onMicroBrowserEvent(e);
				}
			});
			return true;
		}
		return false;
	}
	
	/// handle MicroBrowser event e.g. to kill me
	protected void onKillme()
	{
		killme = true;
		if (activity != null) {
			activity.finish();
		}
	}
	
	/// shows the MessageBox sent from sub-program or failure message
	protected void openMessageBox()
	{
		if (isFinishing()) return;
		if (mMBP.sMessageBox != null) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
			dlg.setTitle(s_error)
				.setMessage(mMBP.sMessageBox)
				.setPositiveButton(s_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
		}
	}
	/**
	 * Handle the update event returned by the native side and do other updates
	 * @param event update event, see UPD_ constants
	 * @return true if new image was rendered
	 */
	protected boolean handleUpdateEventsFromMicroBrowser(final int event)
	{
		boolean imageChanged = true;
		switch (event) {
		case UPD_REDRAW:
			break;
		case UPD_RESIZE_BITMAP: // scaling problem (e.g. on notification bar show/hide)
			resetBitmap();
			imageChanged = false;
			break;
		case UPD_OPEN_SIP: // editable field activated
			if(mMBP.iEditType > 0 && mMBP.sEditValue != null && mMBP.sEditName != null && mMBP.sEditName.length() > 0) {
				sendMicroBrowserEvent(OPEN_MY_KEYBOARD);
			}
			imageChanged = false;
			break;
		case UPD_START_ACTIVITY: // external activity
			if(mMBP.sHref != null && !mMBP.sHref.isEmpty()) {
				final String name = mMBP.sHref;
				mMBP.startAct = false;
				post(new Runnable() {
					@Override
					public void run() {
						onStartActivity(name);
					};
				}); 
			}
			imageChanged = false;
			break;
		case UPD_NOTIFY_USER: // message from Java to be shown
			Toast.makeText(getContext(), mMBP.sMessage, Toast.LENGTH_LONG).show();
			imageChanged = false;
			break;
		case UPD_SHOW_VALIDITY: // show #of trial days when app expire or killme on expired trial license
			String message = "";
			if (mMBP.validityDays == 0) message = "Trial version "
						+"expires today!";
			else if (mMBP.validityDays > 0) {
				 message = "Trial version "
						+"will expire in "+mMBP.validityDays+" day"
						+(mMBP.validityDays>1?"s":"");
			} else {
				message = "Trial version "
						+"has expired!\n"
						+"App will close!";
			}
			Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
			if (mMBP.validityDays < 0) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) return;
						setEnabled(false);
						firstInit = true;
						sendMicroBrowserEvent(ON_EXPIRED_APP);
					}
				}, 1500);
			}
			imageChanged = false;
			break;
		case UPD_SHOW_MESSAGEBOX:// Show error/message box
			post(new Runnable() {
				public void run() {
					openMessageBox();
				}
			});
			Log.d(TAG, mMBP.sMessageBox);
			imageChanged = false;
			break;
		case UPD_KILLME: // UPD_KILLME
			post(new Runnable() {
				public void run() {
					onKillme();
				}
			});
			imageChanged = false;
			break;
		case UPD_NOTIFY_FLAGS:// check if flags are given for permission check
			if ((mMBP.notify_flags & REQ_READ_PERMISSION_BIT) != 0) {
				mMBP.notify_flags &= ~REQ_READ_PERMISSION_BIT;
				requestPermissionOnUiThread(REQ_READ_PERMISSION, 0);
			}
			if ((mMBP.notify_flags & REQ_WRITE_PERMISSION_BIT) != 0) {
				mMBP.notify_flags = 0;
				requestPermissionOnUiThread(REQ_WRITE_PERMISSION, 0);
			}
			imageChanged = false;
			break;
		case UPD_HANDLE_ERROR: // call by updateNA for error handling
			sendMicroBrowserEvent(MB_CONFIG_ERROR);
			imageChanged = false;
			break;
		case UPD_SHOW_STATUSBAR:
			sendMicroBrowserEvent(SHOW_STATUS_BAR);
			imageChanged = false;
			break;
		case UPD_HIDE_STATUSBAR:
			sendMicroBrowserEvent(HIDE_STATUS_BAR);
			imageChanged = false;
			break;
		case UPD_KEEP_SCREEN_ON:
			turnScreenOn(true);
			imageChanged = false;
			break;
		case UPD_STOP_SCREEN_ON:// let screen turn off and allow lock
			turnScreenOn(false);
			imageChanged = false;
			break;
		case UPD_DOWNLOAD_FILE:
		default:
			imageChanged = false;
			break;
		}
		
		// check if we should clear cache
		if (mMBP.clearCache) {
			clearCacheDir(getContext(), 0);
			mMBP.clearCache = false;
		}
		
		// Check if we have new cookies to set
		if (mMBP.newSetCookies && mMBP.sHref != null)
		{
			Log.d("NEW-Cookie", "New cookies received");
			CookieManager cM = CookieManager.getInstance();
			if (cM != null)
			{
				int i = mMBP.sHref.indexOf('/', 8); // skip the "https://" part
				String url = i > 0 ? mMBP.sHref.substring(0, i) : mMBP.sHref;
				cM.setCookie(url, mMBP.sSetCookies);
				CookieSyncManager.createInstance(getContext()).sync();
				mMBP.newSetCookies = false;
			}
		}
		
		// Start a new URL Jump?
		if (!isLoading()) {
			if (mMBP.newHref) {	
				mMBP.newHref = false; // reset new href
				if (initCode != INIT_OK) {
					Log.e(TAG, "Invalid app!");
					mMBP.sHref = null;// disable url jump 
				}
				if (mMBP.sHref != null && !isEditing()) // SWITCH FOR URL JUMP
				{
					// startUrlJump() for http or https refs
					if (mMBP.sHref.startsWith("http://") || mMBP.sHref.startsWith("https://")) {
						if (!sendMicroBrowserEvent(START_URL_JUMP)) {
							startUrlJump(); // DO IT
						}
					} else {
						setNewURL(mMBP.sHref, mMBP);
					}
				}
			}
		} else if (mMBP.newHref) {
			Log.w(TAG, "URL Jump ignored due to loading in progress, "+mMBP.sHref);
		}
		if (mMBP.newPage) {
			mMBP.newPage = false; // reset page change
			if (verbose) Log.d(TAG, "View: " + mMBP.sPage);
		}
		return imageChanged;
	}

	protected void onFirstDraw()
	{
		// OK, we can continue the initialization (and actually this is a valid case after detach/reattach)
		if (getWidth()==0 || getHeight()==0) return;
		
		// get update info and check if app is valid
		if (isAppInStore) {
			mMBP.sta = lvlResult;
			if (lvlResult != 256) { // licensed
				Log.e(TAG, "Bye bye! Is really app in store?");
				this.onKillme();
				return;
			}
		} else {
			mMBP.sta = 256;
		}
		
		if (MicroBrowserActivity.mImmersive) {
			mMBP.pageWidth =  realScreenSize.x;
			mMBP.pageHeight = realScreenSize.y;
		} else {
			mMBP.pageWidth =  getWidth();
			mMBP.pageHeight = getHeight();
		}
		mBitmap = null;
		Log.d(TAG, "First draw (or after re-init) size ("+mMBP.pageWidth+", "+mMBP.pageHeight+")");
		handleUpdateEventsFromMicroBrowser(update(null, 0, mMBP));
		
		if (!(mMBP.pageWidth == 0 || mMBP.pageHeight == 0))
		{
			if (mBitmap == null)
			{
				mBitmap = Bitmap.createBitmap(mMBP.pageWidth, mMBP.pageHeight,
						(BPP==2? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888));
				matrix.reset();
				matrixOne.reset();
				scaledBitmap = null;
			}
			if (mBitmap == null) return;
			if (bIsAutoScale) // AUTO SCALE
			{
				float sX = screenSize.x/(float)mBitmap.getWidth();
				float sY = screenSize.y/(float)mBitmap.getHeight();
				float scale = sX < sY ? sX : sY;
				matrix.reset();
				matrix.postScale(scale, scale);
				initMicroBrowser();//get size, render first time, do init
				updateMyPosition();
				doLayout(false);
				invalidate();
			}
			else
			{
				initMicroBrowser();
				resetLocation();
			}
			isFling = false; 
			isPanning = false;
			firstDraw = false;
		}
	}
	
	void drawLoading(Canvas canvas)
	{
		canvas.drawARGB(200, 0, 0, 0);
		float scale = getResources().getDisplayMetrics().density;
		String s = s_loading;
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setTextSize(16*scale);
		p.setAntiAlias(true);
		Rect bounds = new Rect();
		p.getTextBounds(s, 0, s.length(), bounds);
		canvas.drawText(s, (getWidth()-bounds.width())/2, (getHeight()-bounds.height())/2, p);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (!this.isEnabled()) return;
		
		if (forceUpdateScreenSize) {
			final WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			final Display display = wm.getDefaultDisplay();
			if (MicroBrowserActivity.mImmersive) {
				display.getRealSize(screenSize);
			} else {
				display.getSize(screenSize);
			}
			if (verbose) {
				Log.e(TAG, "New size: "+screenSize+", immersive: "+MicroBrowserActivity.mImmersive);
			}
			mMBP.screenWidth = screenSize.x;
			mMBP.screenHeight = screenSize.y;
			resetBitmap();
			forceUpdateScreenSize = false;
			configChanged = true;
		}
		if (configChanged) {
			configChanged = false;
			rescaleMe();
			realScreenSize = getRealScreenSize();
			setRealScreenSize(realScreenSize.x, realScreenSize.y);
		}
		if (isPaused) {// Just do nothing, background task will continue
			return;
		}
		
		// FIRST DRAW
		if (firstDraw)
		{
			onFirstDraw();
			canvas.drawRGB(0, 0, 0);
			drawLoading(canvas);
			return;
		}
		
		// SCREEN REFRESH
		mMBP.ltime_ms = System.currentTimeMillis();// for e.g. timers for opacity
		mMBP.ltime_s = (int)(mMBP.ltime_ms/1000);// for e.g. timers
		long timeDiff = (mMBP.ltime_ms - mStartTime);
		if (!isFling && !isPanning && !isLoading())// If still panning/loading/fling, prevent screen update
		{
			if (mBitmap != null && !isZooming())	// Zoom NOT active:
			{
				// Normal update Bitmap:
				this.updateMyPosition();
				if (handleUpdateEventsFromMicroBrowser(update(mBitmap, timeDiff, mMBP)))
				{
					render(mBitmap);
					this.scaledBitmap = null;
				}
				else if (firstDraw) {
					onFirstDraw();
					if (handleUpdateEventsFromMicroBrowser(update(mBitmap, timeDiff, mMBP))) {
						render(mBitmap);
						this.scaledBitmap = null;
					} 
				}
			}
		}
		
		if (mBitmap != null)
		{
			float sFactor = getScaleFactor(matrix);
			if (isZooming() || sFactor == 1.0) {
				canvas.drawBitmap(mBitmap, matrix, null);
			}
			else // scaled drawing, optionally with an anti-aliased copy
			{
				if (bAntiAlias) {
					// scaled bitmap is already available
					if (this.scaledBitmap == null) {
						try {
							// width and height values are set maintaining the aspect ratio of the image
							int newWidth = (int) (mBitmap.getWidth() * sFactor);
							int newHeight = (int) (mBitmap.getHeight() * sFactor);
							scaledBitmap = Bitmap.createScaledBitmap(mBitmap, newWidth, newHeight, true);
						} catch (Exception e) {
							Log.e(TAG, e.toString());
						}
					}
				}
				else this.scaledBitmap = null;

				if (scaledBitmap != null) {
					canvas.drawBitmap(scaledBitmap, matrixOne, null);
				} else {
					canvas.drawBitmap(mBitmap, matrix, null);
				}
			}
			if (isLoading())
			{
				drawLoading(canvas);
				return;
			}
		}
		if (isEditing()) // draw greyed overlay
		{
			canvas.drawARGB(200, 0, 0, 0);
		}
		invalidate(); // enable redraw forever
	}
	
	// pinch zoom stuff
	private float spacing(MotionEvent event)
	{
		double x = event.getX(0) - event.getX(1);
		double y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}
	private void midPoint(PointF point, MotionEvent event) 
	{
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	/** This is called if pan ended and during pinch zoom (to do reverse move to make sure bitmap borders are still inside the View
	 * The "correction move values" are returned and should be stored in delta.
	 * @param delta OUTPUT - contains the values necessary to move back into visible area after return.
	 * @return false if no animation needed
	 */
	protected boolean doLayout(PointF delta)
	{
		delta.x=0;
		delta.y=0;
		// horizontal check
		if(myPos.width()<getWidth()) {
			// smaller than the screen: center
			delta.x = getWidth()/2 - myPos.centerX();
		} else if(myPos.left>0) {
			// left edge on screen: needs to move leftwards to get back into visible area
			delta.x = -myPos.left;
		} else if(myPos.right<getWidth()) {
			// right edge on screen: needs to move right
			delta.x = getWidth()-myPos.right;
		}
		// vertical check
		if(myPos.height()<getHeight()) {
			// smaller than the screen: center
			delta.y = getHeight()/2 - myPos.centerY();
		} else if(myPos.top>0) {
			// top edge on screen: needs to move upwards to get back into visible area
			delta.y = -myPos.top;
		} else if(myPos.bottom<getHeight()) {
			// bottom edge on screen: needs to move downward
			delta.y = getHeight()-myPos.bottom;
		}
		return !(delta.x == 0 && delta.y == 0);
	}

	/**
	 * calls doLayOut() and moves bitmap back into visible area, optionally animated
	 */
	protected void doLayout(boolean animate)
	{
		PointF layoutDelta = new PointF(0,0);
		if (doLayout(layoutDelta)) {
			if(animate) {
				onAnimateMove(layoutDelta.x, layoutDelta.y, 400);
			} else {
				onViewMove(layoutDelta.x, layoutDelta.y);
			}
		}
	}
	
	public void onAnimateMove(float x, float y, long time) {
		savedMatrix.set(matrix);
		animateInterpolator = new OvershootInterpolator(); 
		startTime = System.currentTimeMillis();
		endTime = startTime+time;
		totalAnimDx = x;
		totalAnimDy = y;
		post(new Runnable() {
			@Override
			public void run() {
				onAnimateStep();
			}
		});
	}
	public void onAnimateMoveFromFling(float x, float y, long time) {
		// to commit layout as required (as soon as animation is started)
		PointF layoutDelta = new PointF();
		updateMyPosition();
		if (doLayout(layoutDelta)) {
			onAnimateMove(layoutDelta.x, layoutDelta.y, 400);
		} else {
			onAnimateMove(x, y, 400);
		}
	}
	
	private void onAnimateFinished() {
		if (GestureListener.verbose) Log.d(TAG, "STOP - onAnimateFinished()");
		if(isFling) { // recheck layout on fling
			updateMyPosition();
			doLayout(false);
			isFling = false;
		}
	}
	
	private void onAnimateStep() {
		long currentTime = System.currentTimeMillis();
		if (GestureListener.verbose) Log.d(TAG, "onAnimateStep()");
		float perc = (float)(currentTime-startTime) / (endTime-startTime);
		float interpol = animateInterpolator.getInterpolation(perc);
		float x = totalAnimDx * interpol;
		float y = totalAnimDy * interpol;
		matrix.set(savedMatrix);
		onViewMove(x, y);
		if (perc < 1.0f) {
			post(new Runnable() {
				@Override
				public void run() {
					onAnimateStep();
				}
			});
		} else {
			onAnimateFinished();
		}
	}

	/** Get screen position values of the bitmap, can be negative when scrolling */
	public void updateMyPosition()
	{
		// get matrix position and translation info
		float[] f = new float[9];
		matrix.getValues(f);
		zoomScaleFactor.x = f[Matrix.MSCALE_X];
		zoomScaleFactor.y = f[Matrix.MSCALE_Y];

		mMBP.scrollerX = (int)f[Matrix.MTRANS_X];
		mMBP.scrollerY = (int)f[Matrix.MTRANS_Y];
		matrixOne.reset();
		matrixOne.postTranslate(mMBP.scrollerX, mMBP.scrollerY);
		if(mBitmap!=null) {
			myPos.set(
					f[Matrix.MTRANS_X], f[Matrix.MTRANS_Y],
					f[Matrix.MTRANS_X] + f[Matrix.MSCALE_X]*mBitmap.getWidth(),
					f[Matrix.MTRANS_Y] + f[Matrix.MSCALE_Y]*mBitmap.getHeight()
					);
		}
	}

	public void onViewMove(float x, float y) {
		matrix.postTranslate(x, y);
		updateMyPosition();
		this.invalidate(); // immediate redraw^^
	}

	/**
	 * See if this is an object that enables dragging. Set mouse to down position if it is an input
	 * @param e Motion event providing pointer
	 * @return true if a selectable object was hit, false otherwise
	 */
	public boolean checkMouseDownEvent(MotionEvent e)
	{
		int pointerIndex = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int pointerID = e.getPointerId(pointerIndex);
		
		if (!isLoading())
		{
			updateMyPosition();
			float x = (e.getX(pointerIndex) - myPos.left) / zoomScaleFactor.x;
			float y = (e.getY(pointerIndex) - myPos.top) / zoomScaleFactor.y;
			int hitObject = getSelectableObjectAt(e, Math.round(x), Math.round(y));
	
			if(hitObject != -1) { // found object?
				boolean isDrag = ((hitObject & 0x40000000) != 0);
				if (isDrag) {// draggable item
					objDragEnabled[pointerID] = true;
				}
				triggerMouseDown[pointerID] = true;
			} else {
				triggerMouseDown[pointerID] = false;
			}
		} else {
			triggerMouseDown[pointerID] = false;
		}
		return triggerMouseDown[pointerID];
	}
	private void onViewPressed(MotionEvent e) {
		int pointerIndex = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int pointerID = e.getPointerId(pointerIndex);
		triggerMouseDown[pointerID] = false;
		updateMyPosition();
		float x = (e.getX(pointerIndex) - myPos.left) / zoomScaleFactor.x;
		float y = (e.getY(pointerIndex) - myPos.top) / zoomScaleFactor.y;

		if (verbose) Log.d(TAG, "MicroBrowser.onTouch(DOWN, " + pointerID + ", " + x + ", " + y + ")");
		onTouch(0, pointerID, Math.round(x), Math.round(y)); // 0 = pressed
	}
	
	public void onViewDoubleTap(MotionEvent e) {
		if (isResetSizeEnabled()) {
			if (GestureListener.verbose) {
				Log.d(TAG, ">>> DOUBLE TAP!");
			}
			configChanged();
		}
	}

	public void onViewScroll(MotionEvent e, float x, float y) {
		isPanning = true;
		onViewMove(-x, -y);
	}
	public void onDrag(int pointerID, float cx,float cy) {
		if (isPanning) return;
		float x = (cx - myPos.left) / zoomScaleFactor.x;
		float y = (cy - myPos.top) / zoomScaleFactor.y;
		onTouch(2, pointerID, Math.round(x), Math.round(y)); // 2 = dragged
	}

	public void onViewReleased(MotionEvent e) {
		updateMyPosition(); // Update values here!
		int pointerIndex = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int pointerID = e.getPointerId(pointerIndex);
		float x = (e.getX(pointerIndex) - myPos.left) / zoomScaleFactor.x;
		float y = (e.getY(pointerIndex) - myPos.top) / zoomScaleFactor.y;
		if (verbose) Log.d(TAG, "MicroBrowser.onTouch(UP, " + pointerID + ", " + x + ", " + y + ")");
		onTouch(1, pointerID, Math.round(x), Math.round(y)); // 1 = released
		objDragEnabled[pointerID] = false;
		triggerMouseDown[pointerID] = false;
	}

	public void resetLocation() {
		matrix.reset();
		matrixOne.reset();
		updateMyPosition();
		doLayout(false);
		invalidate();
	}

	/** This method is called by C++ if a new bitmap is needed */
	public static Bitmap jniCreateBitmap(int width, int height) {
		return Bitmap.createBitmap(width, height,
				(BPP==2? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888));
	}
	/**
	 * 
	 * @param s
	 * @param fontName - name or null if default shall be used
	 * @param attr
	 * @param size
	 * @return
	 */
	public static float jniGetStringWidth(String s, String fontName, int attr, int size)
	{
		Paint p = new Paint();
		p.setLinearText(true);// EXPERT
		p.setTextSize(size);
		if (fontName == null) fontName = "Arial";
		p.setTypeface(Typeface.create(fontName, attr&Typeface.BOLD_ITALIC));
		return p.measureText(s);
	}
	public static int jniGetNrOfCharWithinWidth(String s, String fontName, int attr, int size, int width)
	{
		int stringSize = 0;
		Paint p = new Paint();
		p.setLinearText(true);// EXPERT then substr
		p.setTextSize(size);
		if (fontName == null) fontName = "Arial";
		p.setTypeface(Typeface.create(fontName, attr&Typeface.BOLD_ITALIC));
		if(p.measureText(s) < width) return s.length(); // slight optimization
		for (int i = 1; i <= s.length() && p.measureText(s.substring(0, i)) <= width; i++) {
			stringSize++;
		}
		return stringSize;
	}
	public static int jniGetFontHeight(String fontName, int attr, int size)
	{
		Paint p = new Paint();
		p.setLinearText(true);// EXPERT
		p.setTextSize(size);
		if (fontName == null) fontName = "Arial";
		p.setTypeface(Typeface.create(fontName, attr&Typeface.BOLD_ITALIC));
		Paint.FontMetricsInt fm = p.getFontMetricsInt();
		int fontHeight = -fm.ascent+ fm.descent;
		if (size < 15) fontHeight += 1; // this one is a blind shot!
		return fontHeight;
	}
	public static void jniDrawTextWithAngle(Bitmap b, String s, int width, int height, int attr,
								String fontName, int textAttributes, int textSize, int color, int alpha, float angle)
	{
		if (s.isEmpty()) return;
		try {
			Canvas c = new Canvas(b);
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setLinearText(true);// EXPERT
			p.setTextSize(textSize);
			p.setColor(color);
			p.setAlpha(alpha);
			int x = 0, y = 0;
			// Multiline?
			boolean bIsMultiline = false;
			if ((attr & 0x20) != 0) { // multiline flag
				bIsMultiline = true;
				attr &= ~0x20; // suppress flag!
			}
			if (fontName == null) fontName = "Arial";
			if ((textAttributes & 4) != 0) // underline
				p.setFlags(p.getFlags()|Paint.UNDERLINE_TEXT_FLAG);
			if ((textAttributes & 8) != 0) // strike through
				p.setFlags(p.getFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
			p.setTypeface(Typeface.create(fontName, textAttributes&Typeface.BOLD_ITALIC));
			Paint.FontMetricsInt fm = p.getFontMetricsInt();
			int h= -fm.ascent+ fm.descent + fm.leading;
			if (angle != 0) {
				c.save();
				// Rotate around center
				c.rotate(angle, c.getWidth()/2, c.getHeight()/2);
			}

			if ((attr & 1) != 0) { // center
				p.setTextAlign(Paint.Align.CENTER);
				x = width/2; // center!
			} else if ((attr & 2) != 0) { // right
				p.setTextAlign(Paint.Align.RIGHT);
				x = width;
			} else {
				p.setTextAlign(Paint.Align.LEFT);
				x = 0;
			}

			if (bIsMultiline) {
				int sLen = s.length();
				int i, anker = 0;
				Vector<String> lines = new Vector<String>();
				for (i = 0; i < sLen; i++) {
					if (s.charAt(i) == '\n') {
						String restString = s.substring(anker, i);
						lines.add(restString);
						i++;
						if (i == sLen) { anker = i; break; }
						anker = i--;
					} else if (s.charAt(i) == '\\' && (i+1) < sLen && s.charAt(i+1) == 'n') {
						String restString = s.substring(anker, i);
						lines.add(restString);
						i+=2;
						if (i == sLen) { anker = i; break; }
						anker = i--;
					}
				}// END FOR
				if (i-anker >= 0) {
					String restString = s.substring(anker, i);
					lines.add(restString);
				}
				// align multiline
				if ((attr & 4) != 0) { // vertical center
					y = (height - (lines.size() * h)) / 2;
				} else if ((attr & 8) != 0) { // bottom
					y = (height - (lines.size() * h));
				}
				y -= fm.ascent;// correct offset!
				// start drawing
				for (i = 0; i < lines.size(); i++) {
					String st = lines.elementAt(i);
					if (st.length()>0)
						c.drawText(st, x, y, p);
					y += h;
				}
			} else {
				if ((attr & 4) != 0) { // vertical center
					y = (height - (h)) / 2;
					y -= fm.ascent; // center offset
				} else if ((attr & 8) != 0) { // bottom
					y = height - fm.descent;// "-fm.ascent" shifts 1st line to top again
				} else {
					y = 0 - fm.ascent;// remove base offset
				}
				c.drawText(s, x, y, p);

			}
			if (angle != 0) c.restore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This method is called by C++ to paint text
	 * 
	 * @param b bitmap
	 * @param s text - add '\n' for multiline text (to draw more than 1 line)
	 * @param width bond rect width (in case of textAlign given *and* multiline text
	 * @param height bond rect height (in case of textAlign given *and* multiline text
	 * @param attr text align and multiline flags
	 * @param fontName font name (as e.g. used by Android)
	 * @param textAttributes font style bits (bold/italic, underline, strike through)
	 * @param textSize text size in pixel
	 * @param color text color e.g. 0xff000000
	 */
	public static void jniDrawText(Bitmap b, String s, int width, int height, int attr,
							String fontName, int textAttributes, int textSize, int color)
	{
		jniDrawTextWithAngle(b, s, width, height, attr,
				fontName, textAttributes, textSize, color, 255, 0);
	}

	/** This is called by the native on C++ side if an image file needs to be decoded */
	public static Bitmap jniDecodeImageFile(String fileName)
	{
		Bitmap bitmap = null;
		try {
			File cachedFile = new File(cacheDir, fileName);
			if (!cachedFile.exists()) return bitmap;
			if (fileName.endsWith(".svg")) // use SVG library
			{
				PictureDrawable svgDraw;
				try (InputStream fDescr = new FileInputStream(cachedFile)) {
					svgDraw = SVGParser.getSVGFromInputStream(fDescr).createPictureDrawable();
				}
				bitmap = Bitmap.createBitmap(svgDraw.getIntrinsicWidth(), svgDraw.getIntrinsicHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas iC = new Canvas(bitmap);
				svgDraw.setBounds(0, 0, iC.getWidth(), iC.getHeight());
				svgDraw.draw(iC);
			}
			else
			{
				bitmap = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return bitmap;
		}
		if (bitmap == null) {
			Log.e(TAG, "Failed to decode file("+fileName+")");
		} else if (BPP==2 && bitmap.getConfig() != Bitmap.Config.RGB_565)
		{// Optional: Convert to RGB_565
			try {
				Bitmap nB = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(nB);
				Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
				Rect dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				if (bitmap.hasAlpha())
					canvas.drawRGB(255, 255, 255);
				canvas.drawBitmap(bitmap, null, dst, p);
				bitmap = nB;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * Returns the destination file of a zip entry, rejects entries outside of the destination dir
	 */
	public static File newFile(File destinationDir, ZipEntry zipEntry, boolean toLower) throws IOException
	{
		String en = zipEntry.getName();
		if (toLower) en = en.toLowerCase();
		File destFile = new File(destinationDir, en);

		String destDirPath = destinationDir.getCanonicalPath();
		String destFilePath = destFile.getCanonicalPath();

		if (!destFilePath.startsWith(destDirPath + File.separator)) {
			throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
		}
		return destFile;
	}
	/**
	 * This is called by native to decompress zip files
	 * @param zipFileName name without path, in cache dir
	 */
	public static int jniUnzipFile(String zipFileName, int caseChange) // caseChange 1 to lowercase
	{
		int nFiles = 0;
		try {
			File zf = new File(cacheDir, zipFileName);
			if (!zf.exists()) return -1;            //If the file doesn't exists
			byte[] buffer = new byte[4096];

			try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zf))) {
				ZipEntry ze = zis.getNextEntry();

				while (ze != null) {
					File fd = newFile(cacheDir, ze, caseChange==1);
					if (ze.isDirectory()) {
						fd.mkdirs(); // folders are made, not counted
						ze = zis.getNextEntry();
						continue;
					}
					nFiles++;
					fd.getParentFile().mkdirs();
					try (FileOutputStream fos = new FileOutputStream(fd)) {
						int len;
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
					}//close this ZipEntry
					ze = zis.getNextEntry();
				}
				zis.closeEntry();
			}//close last ZipEntry
		} catch (Exception e) {
			e.printStackTrace();
			nFiles = 0;
		}
		return nFiles;  //return number of files in zip file
	}
	
	/**
	 * This is called by C++ if a file needs to be loaded from an URL 
	 * and stored in the cache directory (using its file name).
	 */
	public static int loadFileInCache(String sUrl, String sFileName, MBUpdParam mbp)
	{
		int nSize = 0;
		if (verbose) Log.v(TAG, "loadFileInCache from URL "+sUrl+", into: "+sFileName);
		if (mbp != null) {
			mbp.httpCode = 0; // OK so far
		}
		if (sFileName.contains("@PPO_") || sFileName.contains("@PPOFF_")
		||  sFileName.contains("@CO_") || sFileName.contains("@COFF_")
		||  sFileName.contains("@HTML_") || sFileName.contains("@HTMLOFFSET_")) {
			Log.w(TAG, "Invalid file ["+sFileName+"] is skipped");
			if (mbp != null) {
				mbp.httpCode = HttpURLConnection.HTTP_NOT_FOUND;
			}
		} else if (sUrl != null && cacheDir != null) {
			HttpReq h = new HttpReq(sUrl);
			int nResult = h.loadDataFromUrl(mbp);
			if (nResult == HttpURLConnection.HTTP_OK) {
				h.saveDataIntoFile(sFileName);
				nSize = h.size;
			} else {
				Log.e(TAG, "loadFileInCache failed with "+nResult+", from "+sUrl);
			}
		} else {
			Log.e(TAG, "Failed to loadFileInCache from URL "+sUrl+", into: "+sFileName);
		}
		return nSize;
	}
	public static int loadFileInCache(String sUrl, String sFileName, Object p)
	{
		return loadFileInCache(sUrl, sFileName, (MBUpdParam)p);
	}

	private boolean isScreenOn()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			DisplayManager dm = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
			for (Display display : dm.getDisplays()) {
				if (display.getState() == Display.STATE_ON || display.getState() == Display.STATE_UNKNOWN) {
					return true;
				}
			}
			return false;
		} else {
			PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
			return powerManager.isScreenOn();
		}
	}
	void turnScreenOn(boolean enable)
	{
		// keep the screen on, show over and dismiss the keyguard, turn the screen on
		Log.e(TAG, "Turn screen "+(enable ? "ON" : "OFF"));
		lockScreenOn = enable;
		if (enable)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}
	void wakeUp()
	{
		isWakeUp = true;
		if (activity != null) {
			Log.e(TAG, "-- Wake up! --");
			if (isPaused) {
				final Intent intent = new Intent(activity, ScreenOnActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			} else {
				this.turnScreenOn(true);
			}
		}
	}
	void setCredentials(String username, String password) {
		if (target != null) {
			target.setCredentials(username, password);
		}
	}
	
	void setSbcPassword(String encPassword, URL u)
	{
		if (target != null) {
			target.setSbcPassword(encPassword, u);
		}
	}
	/**
	 * Delete cache files recursively
	 * @param dir dir can be null
	 * @param olderThanDays 0 to delete all, >0 only older than val
	 */
	public static int clearCacheFolder(File dir, int olderThanDays) {
	    int deleteCount = 0;
	    if (dir != null && dir.isDirectory())
	    {
	    	try {
	    		for (File file : dir.listFiles())
	    		{
	    			if (file != null)
	    			{
	    				if (file.isDirectory()) {
	    					deleteCount += clearCacheFolder(file, olderThanDays); // recursive call
	    				}
	    				if (olderThanDays == 0 || file.lastModified() < 
	    						new Date().getTime() - olderThanDays * 86400000L)
	    				{
	    					if (file.delete()) {
	    						if (verbose) Log.v(TAG,"Delete: "+file);
	    						deleteCount++;
	    					}
	    				}
	    			}
	    		}
	    	}
	    	catch (Exception e) {
	    		Log.e(TAG, "Failed clean cache!");
	    	}
	    }
	    return deleteCount;
	}
	/**
	 * Clear all files from the cache directory
	 * @param context required
	 * @param olderThanDays 0 to delete all, >0 only older than val
	 * @return number of deleted files
	 */
	public static int clearCacheDir(Context context, int olderThanDays) {
		File cache = context.getCacheDir();
		if (verbose) Log.v(TAG, "Clear cache dir (Files older than "+olderThanDays+" days)");
		int deletedCount = MicroBrowser.clearCacheFolder(cache, olderThanDays);
		if (verbose) Log.v(TAG," "+deletedCount+" Files deleted.");
		return deletedCount;
	}

	/**
	 * re-init the USB storage directory
	 */
	private void checkUsbPath()
	{
		if (mUSBPath == null || isLite) return;
		File usbPath = getUsbPath(getContext());
		if (usbPath == null) {
			usbPath = getDownloadDirectory(getContext(), getAppName());
		}
		String sCheck = usbPath.getAbsolutePath();
		if (!sCheck.equals(lastUsbPath)) {
			setStorageDirectory(usbPath.getAbsolutePath());
		}
		lastUsbPath = sCheck;
	}

	/**
	 * Retrieve the USB storage location
	 * @param cx Android application context
	 * @return the first available USB storage root or in case of failure, null
	 */
	private static File getUsbPath(Context cx)
	{
		File usbPath = null;
		if (mUSBPath != null && !isLite) {
			usbPath = new File(mUSBPath);
			if (usbPath != null && usbPath.exists() && usbPath.isDirectory()) {
				return usbPath;
			}
			usbPath = new File("/mnt/usb_storage");
			if (usbPath != null && usbPath.exists() && usbPath.isDirectory()) {
				return usbPath;
			}
			File[] storageRoots = ContextCompat.getExternalFilesDirs(cx, "");
			if (storageRoots.length > 0) {
				if (storageRoots != null && storageRoots.length > 1 && storageRoots[1] != null) {
					usbPath = storageRoots[1];
					if ( ! usbPath.exists()) {
						usbPath.mkdirs();
					}
				} else {
					usbPath = null;
				}
			}
		}
		return usbPath;
	}
	/**
	 * Returns the "Download" or "App Name" subfolder as a File.
	 * @see getStorageDirectory(Context cx, String appName)
	 * @param cx Android application context
	 * @param appName the name of your app
	 * @return the download directory or ".../App Name" folder
	 */
	public static File getDownloadDirectory(Context cx, String appName)
	{
		File extPath = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			File[] storageRoots = ContextCompat.getExternalFilesDirs(cx, "");
			if (storageRoots.length > 0) {
				if (mUSBPath != null && storageRoots.length > 1 && storageRoots[1] != null) {
					extPath = storageRoots[1];// USB Storage!
				} else {
					extPath = storageRoots[0];// External Storage!
				}
			}
			if (extPath == null) {
				// Uh! external storage not available!
				extPath = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
			} else {
				// When external USB storage we dont want subfolder!
				bStorageSubfolder = false;
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			extPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		} else {
			extPath = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
		}

		if (bStorageSubfolder) {
			extPath = new File(extPath, appName.replaceAll("\\s", ""));
		}
		if (!extPath.exists()) {
			extPath.mkdirs();
			if (!extPath.exists()) {
				Log.e(TAG, "Failed to create folder: "+extPath);
			}
		}
		return extPath;
	}

	/**
	 * Returns the USB storage root directory, or the download directory if there is none.
	 * @return the directory that can be used for storage operations
	 */
	public static File getStorageDirectory(Context cx, String appName)
	{
		File extPath = getUsbPath(cx);
		Log.v(TAG, "USB/SD Path: "+extPath);
		if (extPath == null) {
			extPath = getDownloadDirectory(cx, appName);
			Log.v(TAG, "Storage Path: "+extPath);
		}
		extPath.mkdirs();
		if (!extPath.exists()) {
			Log.e(TAG, "Failed to create folder: "+extPath);
		}
		return extPath;
	}
	/** validate the storage dir and pass it to the native side */
	public void setStorageDir()
	{
		if (isLite) {
			setStorageDir(null); // used for sandbox
			return;
		}
		if (getUsbPath(this.getContext()) != null) {
			checkUsbPath();
		} else {
			File storageDir = getStorageDirectory(getContext(), getAppName());
			if (storageDir != null) {
				setStorageDirectory(storageDir.toString());
			} else {
				setStorageDirectory(null);// becomes sandbox again
			}
			lastUsbPath = null;
		}
	}
	void setStorageDirectory(String storagePath)
	{
		Log.v(TAG, "Storage directory is "+storagePath);
		setStorageDir(storagePath);
	}
	
	/** request read or write permissions 
	 * @param perm select bit REQ_READ_PERMISSION or REQ_WRITE_PERMISSION */
	protected void requestPermission(int perm)
	{

		if (isFinishing()) return;
		String perms = null;
		switch (perm) {
		case REQ_READ_PERMISSION:
			perms = Manifest.permission.READ_EXTERNAL_STORAGE;
			break;

		case REQ_WRITE_PERMISSION:
			perms = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			break;
		}
		Log.d(TAG, "request for "+perms);
		if (perms != null && ContextCompat.checkSelfPermission(getContext(), perms) != PackageManager.PERMISSION_GRANTED) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				activity.requestPermissions(new String[]{perms}, perm);
			} else {
				ActivityCompat.requestPermissions(
						activity, new String[]{perms}, perm);
			}
		}
	}

	/** handle permission results according to request
	 * @see android.app.Activity#onRequestPermissionsResult(int, String[], int[]) */
	public void onRequestPermissionsResult(int requestCode, boolean granted)
	{
		Log.d(TAG, "Permissions Result for "+requestCode+": "+granted);
		switch (requestCode) {
		case REQ_WRITE_PERMISSION:
			writeVal(T_SPECIAL_VAR, "WRITE_EXTERNAL_STORAGE", granted ? "1" : "0");
			break;
		case REQ_READ_PERMISSION:
			writeVal(T_SPECIAL_VAR, "READ_EXTERNAL_STORAGE", granted ? "1" : "0");
			break;
		}
		// continue action after permission granted
		if (granted) actionAfterPermission(requestCode);
	}
	
	void requestPermissionOnUiThread(final int perm, int action)
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {	
			// no storage permission requests after Android 10
			return;
		}
		actionOnPermission = action;
        runOnUiThread(new Runnable() {
            public void run() {
            	requestPermission(perm);
            }
        });
	}

	/** perform action as soon as permission is granted */
	void actionAfterPermission(int permType)
	{
		if (actionOnPermission != 0) {
			Log.v(TAG, "Permission allowed for action "+actionOnPermission);
			actionOnPermission = 0; // reset
		}
	}

	@Override
	public boolean isVerbose()
	{
		return verbose;
	}

	@Override
	public Activity getMyActivity()
	{
		return activity;
	}

	public void cleanupSince(long startTime)
	{
		target.cleanupSince(startTime);
	}
	/**
	 * Start URL jump. If bUrlDone is true there will be no jump, the URL
	 * is passed to the native side directly.
	 */
	public void startUrlJump()
	{
		if (isFinishing()) return;
		wantClose = false;
		Log.v(TAG, "URL "+mMBP.sHref);
		if (bUrlDone) {
			bUrlDone = false;
			target.lastConfirmedUrl = mMBP.sHref;
			setNewURL(mMBP.sHref, mMBP);
			// stop loading bar
			setLoadingState(false); 
		}
		else 
		{
			target.readUserPreferenceForSSLBypass(mMBP.sHref);
			target.startUrlJump(mMBP);
			setLoadingState(true);
		}
	}

	@Override
	public void onReloadUrl()
	{
		if (isFinishing()) return;
		Log.v(TAG, "  > "+mMBP.sHref);
		wantClose = false;
		target.startUrlJump(mMBP);
		setLoadingState(true);
	}

	@Override
	public void onUserAbortUrlJump()
	{
		setLoadingState(false);// stop loading bar
		mMBP.sRefererUrl = target.lastConfirmedUrl;
		if (isWebVisu()){
			if (verbose) Log.v(TAG, "User abort url jump from webvisu");
		}
	}

	/** called when an HTML file is done, clears the cache folder */
	@Override
	public void onHtmlFileDone() {
		MicroBrowser.clearCacheDir(getContext(), 0);
	}

	/**
	 * Process data of URL jump target.
	 * @param nFiles
	 */
	@Override
	public void onUrlJumpDone(int nFiles)
	{
		if (isFinishing()) return;
		if (mMBP.errMessage != null) {
			showErrorMessageOnUrlJump(mMBP.errMessage);
			mMBP.sRefererUrl = target.lastConfirmedUrl;
			return;
		}
		setLoadingState(false);// stop loading bar
		if (nFiles > 0) {
			/* Check if this is a web visualization, which can be directly processed
			 * by the library */
			if (isWebVisu()) {
				resetBitmap();
				target.lastConfirmedUrl = mMBP.sHref;
				setNewURL(mMBP.sHref, mMBP);
			}
			else {
				if (useAndroidUI) {
					if (isVerbose()) {
						Log.v(TAG, "Start WebView with URL: "+mMBP.sHref);
					}
					if (this.sendMicroBrowserEvent(START_WEBVIEW)) {
						return;
					}
				}
				this.showErrorMessageOnUrlJump(HttpReq.errNoWebVisu);
			}
		}
	}

	public boolean isWebVisu()
	{
		return mMBP.isWebVisu > 0;
	}
	/*
	 * helper functions for message boxes
	 */
	public void showErrorMessageOnUrlJump(final String errMessage) {
		if (isFinishing()) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showExitDialog(R.mipmap.alert, errMessage, getAppName());
			}
		});
	}

	private void exitOnLoadingFailed() {
		setLoadingState(false); // <-- this simply removes the progess dialog
	}

	private void showExitDialog(int aIcon, String aInfo, String aTitle) {
		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
		dlg.setTitle(aTitle)
				.setMessage(aInfo)
				.setCancelable(false)
				.setIcon(aIcon)
				.setPositiveButton(s_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						exitOnLoadingFailed();
					}
				});
		final AlertDialog exitAlert = dlg.create();
		exitAlert.show();
	}


	class RefreshTask extends AsyncTask<Object, HttpReq, Object> {
		private int consecutiveErrorCounter = 0;// top avoid endless loop on connect error

		/**
		 * Process a result in the UI thread
		 */
		@Override
		protected void onProgressUpdate(HttpReq... h)
		{
			super.onProgressUpdate(h);
			if (h[0].nativeHttpReq != null) {
				setHttpResult(h[0], h[0].nativeHttpReq, h[0].httpResultCode);
				if (h[0].mError != null) consecutiveErrorCounter++;
				else consecutiveErrorCounter = 0;
				if (consecutiveErrorCounter > 20) {
					Log.e(TAG, "Too many consecutive errors ("+consecutiveErrorCounter+"), finish!");
					sendMicroBrowserEvent(NOTIFY_CLOSE_MB);
					consecutiveErrorCounter = 0;
				}
			} else {
				// update screen status
				checkUsbPath();
				boolean isScreenOn = isScreenOn();
				if (isScreenOn && gIsScreenOn != 1
				|| !isScreenOn && gIsScreenOn != 0) {
					gIsScreenOn = isScreenOn ? 1 : 0;
					Log.d(TAG, "RefreshTask: isScreenOn()? "+(isScreenOn ? "ON" : "OFF"));
					writeVal(T_CONTAINER, "MB_isScreenOn", isScreenOn ? "1" : "0");
				}
				
				// work also in background
				if (isPaused && !isWakeUp) { // onPause called?
					mMBP.ltime_ms = System.currentTimeMillis();// for e.g. timers
					mMBP.ltime_s = (int)(mMBP.ltime_ms/1000);// for e.g. timers
					long timeDiff = (mMBP.ltime_ms - mStartTime);
					handleUpdateEventsFromMicroBrowser(update(mBitmap, timeDiff, mMBP));
					// recognize lock screen events and switch on the screen
					boolean bIsLockScreenOn = (isLockScreenOn() == 1);
					if (bIsLockScreenOn && !lockScreenOn) {
						wakeUp();
					}
				}
			}
		}

		/**
		 * Receives an URL loading request and processes the reply in the background
		 */
		@Override
		protected Object doInBackground(Object... params)
		{
			long ltime = System.currentTimeMillis();
			Log.v(TAG, "Start Background Task");
			try {
				Thread.sleep(200);
				while (!isCancelled()) {
					long ntime = System.currentTimeMillis();
					if (ntime-ltime > 1000) {
						if (runInBackgroundEnabled) {
							publishProgress(new HttpReq(null));
						}
						ltime = ntime;
					}
					HttpReq h = HttpQueue.getInstance().getNextRequest();
					if (h == null) {
						Thread.sleep(20);
					} else {
						if (h.delay > 0) Thread.sleep(h.delay);
						h.loadDataFromUrl();
						publishProgress(h);
					}
				}
			} catch (Exception e) {
				Log.e(TAG,"RefreshTask: "+e);
				Log.d(TAG, "RefreshTask.isPaused: "+isPaused);
			}
			Log.e(TAG, "Quit Background Task!");
			return null;
		}
	}

}
