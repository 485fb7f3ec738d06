/*
 * Carries per-page request and display state: sizes, scroll position, edit field, cookies,
 * authorization values, redirect location, HTTP results and page kind. A new instance can take the
 * connection-related fields of a previous one through copyTargetInfo, or be shallow-copied through
 * clone. setHttpContext then writes the stored cookie, authorization and referer values onto an
 * HttpURLConnection as request headers.
 */
package net.dravonia.app;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Locale;

public class MBUpdParam implements Cloneable  {
    public int pageWidth       = 0;
    public int pageHeight      = 0;
    public int scrollerX       = 0;
    public int scrollerY       = 0;
    public String  sStationName;
    public boolean cacheEnabled;               // true: cache file being used
    public boolean clearCache;
    public boolean isFirstConfigPage  = true;

    public String  sEditName,                  // current edit field
                   sEditValue    = "";
    public int     iEditType;
    int     iEditMaxStringLength = 0;

    public boolean isLoading     = false;

    public String   sRefererUrl,
                    errMessage       = null;
    public boolean  isProxyAuth      = false;
    public String   wwwAuthorization,
                    proxyAuthorization,
                    location;
    public String   sCookie =  null;
    public String   sSetCookies;
    public boolean newSetCookies, newPage, newSize, newHref;
    public int      sip                    = 0;

    String auth;
    public String  pckName;
    public int     sta                    = 0;    // info for return status
    public int     ltime_s;                       // local time in seconds
    public long    ltime_ms;                      // local time in milliseconds
    public int     screenWidth            = 0,    // real size of the display
                   screenHeight           = 0;


    public int     fileCounter, validityDays;
    
    public int     isWebVisu;                   // 0: standard html page, 1:iMaster, 2:webVisu V2, 3:webVisu V3
    public int     notify_flags           = 0;  // mask for notification flags from CPU
    public int     httpCode, lastErrorCode;

    public String  sHttpUsrName,
                   sHttpUsrPass,
                   sContentType,
                   sHttpServer,
                   sHref,
                   sVpiXtraTag,
                   sHrefTarget,
                   sMessage,
                   sMessageBox,
                   sPage;

    File           cacheDir;
    public int     startMode              = 0;

    public boolean startAct, autoRedirectEnabled = false;
    /**
     * The language is read from the default locale once, when the object is created.
     */
    public String  language               = Locale.getDefault().getLanguage();

    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so reference fields such as cacheDir point to the
        // same objects in both instances.
        return super.clone();
    }
    
    /**
     * getRealSize reports the full physical display size. If the window service is unavailable,
     * the previous values stay, which are 0 on a new object.
     */
    void updateDisplaySize(Context c) {
        WindowManager wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
        if(wm==null) return;
        
        Point size = new Point();
        wm.getDefaultDisplay().getRealSize(size);
        screenWidth  = size.x;
        screenHeight = size.y;
    }
    
    /**
     * Only target, cookie, auth, server, page-kind and start-mode fields are copied. Sizes,
     * scroll, edit and HTTP result fields keep this object's own values.
     */
    public void copyTargetInfo(MBUpdParam prevMBP) {
		sStationName       = prevMBP.sStationName;
		sRefererUrl        = prevMBP.sRefererUrl;
		errMessage         = prevMBP.errMessage;
		isProxyAuth        = prevMBP.isProxyAuth;
		wwwAuthorization   = prevMBP.wwwAuthorization;
		proxyAuthorization = prevMBP.proxyAuthorization;
		location           = prevMBP.location;

		sCookie            = prevMBP.sCookie;
		sSetCookies        = prevMBP.sSetCookies;
		newSetCookies      = prevMBP.newSetCookies;

		sHttpServer        = prevMBP.sHttpServer;
		// Carrying isWebVisu over keeps the previous page kind until HtmlParser resets it for the
		// new content.
		isWebVisu          = prevMBP.isWebVisu;
		startMode          = prevMBP.startMode;		
    }
    
	public void setHttpContext(HttpURLConnection httpCon) {
        // Each header is set only when its value is non-null, so an absent value sends no header
        // at all.
        if(sCookie!=null) httpCon.setRequestProperty("Cookie", sCookie);
        if(wwwAuthorization!=null) httpCon.setRequestProperty("Authorization", wwwAuthorization);
        
        if(proxyAuthorization!=null) httpCon.setRequestProperty("Proxy-Authorization", proxyAuthorization);
		// Referer is withheld while isFirstConfigPage is true, which is its initial value.
		if(sRefererUrl!=null && !isFirstConfigPage) httpCon.setRequestProperty("Referer", sRefererUrl);
	}
}
