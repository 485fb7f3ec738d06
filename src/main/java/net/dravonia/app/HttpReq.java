package net.dravonia.app;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

// Get or post HTTP request
public class HttpReq {

	public final static int POST = 0;
	public final static int GET = 1;
	public final static int HEAD = 2;
	public final static int PUT = 3;
	public final static int LINK = 4;
	public final static int DELETE = 5;
	public final static int UNLINK = 6;

	public final static String TAG = "HttpReq";

	public boolean verbose = false;
	public int  method;                       // method (POST / GET ...)
	public byte[] body; 					  // optional body (bytes)
	public String contentType;                // type of body
	/**
	 * conTimeout_ms also bounds the time from connect() until the reply headers are processed.
	 */
	public int conTimeout_ms = 15000;         // connection timeout: 15s
	public int rcvTimeout_ms = 10000;         // receive timeout: 10s

	public String sUrl = null;                // link (absolute or relative)
	public String sHost, sRealm;              // Host (http header)
	public int httpResultCode;                // HTTP result code: 200: OK, 404, 401...

	String mError;                            // error message
	// next is the http reply buffer:
	public String resContentType, resContentEncoding; // http reply header information
	public byte[] data;	                      // http reply data buffer
	public int    size;                       // nr of bytes in http reply buffer

	protected Object nativeHttpReq;           // native HTTP request object
	protected MBUpdParam httpContext;
	protected int delay;

	public static String errorIs = "Error: ";
	public static String errIncorrectLink = "Incorrect Link!";
	public static String errNoConnection = "No Connection!";
	public static String errNoWebVisu = "No Web Visu page found!";
	public static String errWebVisu3NotSupported = "WebVisu version 3 is not supported by this app";
	public static String errNoNetwork = "No Network Available!";
	public static String errInvalidCertificate = "Untrusted SSL Certificate!";

	
	public HttpReq(int _method, String _sUrl) {
		method = _method;
        sUrl = _sUrl;	  // url
		httpResultCode = 0;
		mError = null;
		delay = 0;
	}	
	
	public HttpReq(String _sUrl) {
		this(GET, _sUrl); // request to get bytes as reply
	}	
	
	public void setHttpBody(byte[] _body, String _contentType) {
        body = _body;
        contentType = _contentType;
	}

	public void setHttpBodyFromString(String sBody, String _contentType) {
        contentType = _contentType;
        body = sBody.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Returns the count of the single read. body is set only when that count equals the file
	 * length, so a nonzero result does not promise a body. A missing or empty file gives 0 and a
	 * null body.
	 */
	public int loadHttpBodyFromFile(String fname, String _contentType) {
		int size = 0;
        body = null;
        contentType = _contentType;
		try {
			File file = new File(MicroBrowser.cacheDir, fname);
			if (file.length() > 0) {
				InputStream is = new FileInputStream(file);
				// read fully into byte buffer:
				byte[] bytes = new byte[(int) file.length()];
				size = is.read(bytes);
				if (size == file.length()) {
					body = bytes;
				} else {
					// not all bytes could be read
					Log.e(TAG, " Failed to load HTTP Body from File, len: " + size + ", fsize: " + file.length());
				}
				is.close();
			}
		} catch (Exception e) {
			Log.e(TAG, " Failed to load HTTP Body from File, " + e.getMessage());
		}

		return size;
	}
	
	public int putHttpRequest(Object _ptr, MBUpdParam _httpContext, int _delay) {

        nativeHttpReq = _ptr;

        // cannot operate here with (reference) mbp object since it will be overwritten by next (Http or JS) request !!!
		// therefore clone it
		try {
			// If clone fails, httpContext keeps its old value (null on a new object) and the
			// request is still queued.
			httpContext = (MBUpdParam)_httpContext.clone();
			httpContext.httpCode = 0;
		} catch (CloneNotSupportedException e) {			
			e.printStackTrace();
		}

        delay = _delay;

		// put this request into the HttpQueue
		if(!HttpQueue.getInstance().addHttpReq(this)) return 0;

		return 1;
	}
	
	public int putHttpRequest(Object _ptr, Object _httpContext, int _delay) {
		return putHttpRequest(_ptr, (MBUpdParam)_httpContext, _delay);
	}

    public int loadDataFromUrl() {
        return (loadDataFromUrl(httpContext));
    }

    /**
     * Overwrites the file in MicroBrowser.cacheDir. Returns 0 when there is no data or writing
     * fails.
     */
    public int saveDataIntoFile(String fname) {
		int size = 0;
	    if (data == null) return 0;
		try	{
			File file = new File(MicroBrowser.cacheDir, fname);
			FileOutputStream fos = new FileOutputStream(file);					
			fos.write(data); 
			fos.close();
			size = data.length;
		} catch (Exception e) {
			Log.e(TAG, " Failed to save data into the File, " + e.getMessage());
		}
		return size;
	}

	/**
	 * @return HTTP Request method name, or null for an unknown method
	 */
	private String getRequestMethod() {
		String method = null;
		switch (this.method) {
			case POST:
				method = "POST";
				break;
			case GET:
				method = "GET";
				break;
			case HEAD:
				method = "HEAD";
				break;
			case PUT:
				method = "PUT";
				break;
			case LINK:
				method = "LINK";
				break;
			case DELETE:
				method = "DELETE";
				break;
			case UNLINK:
				method = "UNLINK";
				break;
			default:
				break;
		}
		return method;
	}

    public int loadDataFromUrl(MBUpdParam mbp) {  // download single file:
		httpResultCode = 0; // 0 = no error
		data = null;
		if(mbp != null) mbp.httpCode = 0;
		// A null sUrl returns 0 with data null and sends no request.
		if(sUrl == null) return httpResultCode;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		httpResultCode = downloadSingleFile(bos, mbp);
		// If reading the body threw after a 2xx or 3xx status, nothing was written to bos, so data
		// becomes an empty array with size 0.
		if (httpResultCode >= 200 && httpResultCode < 400) { // 2xx Success, 3xx Redirect
			data = bos.toByteArray();
			this.size = data.length;
		}
		return httpResultCode;
	}

    public int loadDataFromUrl(Object mbp) {
        return loadDataFromUrl((MBUpdParam)mbp);
    }

	/**
	 * mError is cleared only in the constructor and set only by a failed download, so it may
	 * describe an earlier request. Before any failure it reads "null".
	 */
	public String getErrorMessage() {
		return errorIs + " " + mError;
	}


	private int downloadSingleFile(OutputStream out, MBUpdParam mbp) {
		HttpURLConnection con = null;
		String errMsg = null;
		int httpCode = 0;
		boolean isRedirection = false;
		if (mbp != null) {
			mbp.httpCode = 0;
			isRedirection = mbp.autoRedirectEnabled;
		} else {
			// should never happen
			Log.e(TAG, "MBUpdParam is null!!!");
		}
		// Reset per call so header values from an earlier request do not remain.
		sHost  = null;
		sRealm = null;
		resContentType = null;
		resContentEncoding = null;
		ByteArrayOutputStream bodyOut = new ByteArrayOutputStream();

		try {
			if(verbose) {
				// mark write requests
				if(sUrl.contains("cgi-bin/ILRWriteValues") ||
						sUrl.contains("cgi-bin/writeVal") ||
						sUrl.contains("__S7Sys/put") ||
						sUrl.contains("_xml.htm?%22") ||
						sUrl.contains("/FormLogin") ||
						sUrl.contains("plcpost"))
					Log.v(TAG, "WRITE " + getRequestMethod() + " " + sUrl);
				else
					Log.v(TAG, getRequestMethod() + " " + sUrl);
			}

			// Lifts this thread's StrictMode policy so network I/O on the calling thread does not
			// throw NetworkOnMainThreadException. The change stays in effect for the thread.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			     StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
			}

			URL url = new URL(sUrl);
			sHost = url.getHost();
						
			if (sHost != null && url.getPort() != 80 && url.getPort() != -1) {
				sHost = sHost + ":" + url.getPort();
			}
						
			con = (HttpURLConnection) (url.openConnection());			

			if (mbp != null) {
				mbp.setHttpContext(con);
			} else {
				// should never happen
				Log.e(TAG, "MBUpdParam is null for " + sUrl);
			}

            // Without auto redirect the 3xx reply reaches the code below, which stores its
            // Location in mbp.
            con.setInstanceFollowRedirects(isRedirection);
            con.setConnectTimeout(conTimeout_ms);
            con.setReadTimeout(rcvTimeout_ms);
            if (getRequestMethod() != null) {
                con.setRequestMethod(getRequestMethod());
            }
            con.setRequestProperty("Accept-Encoding", "gzip, deflate");

            // add http body (if defined):
            if(body != null) {
                // Request headers must be set before getOutputStream, which opens the connection.
                con.setDoOutput(true);
                if(contentType != null) {
                    con.setRequestProperty("Content-Type", contentType);
                }
                OutputStream os = con.getOutputStream();
                os.write(body);
                os.close();
            }

            con.connect();
			long connectedAtMs = System.currentTimeMillis();
			int httpResultCode = con.getResponseCode();
			httpCode = httpResultCode;

			resContentType = con.getContentType();
			resContentEncoding = con.getContentEncoding();

			/* 301 Moved Permanently, 302 Found, 303 See Other, 307 Temporary Redirect, 308 Permanent Redirect*/
			if(httpResultCode >= 301 && httpResultCode <= 308){
				final String location = con.getHeaderField("Location");
				if(verbose) Log.v(TAG, " HTTP redirection to " + location);
				if (location != null && mbp != null) {URL nurl;
					// the location is kept in MBUpdParam for the handler of the reply
					if(URLUtil.isHttpUrl(location) || URLUtil.isHttpsUrl(location)) {
						nurl = new URL(location); // if this is absolute URL form
					} else {
						nurl = new URL(url, location); // if this is relative URL form: e.g. "graphics.html"
					}

					mbp.location = nurl.toString();
				}
			}

			if (mbp != null) mbp.httpCode = httpResultCode; // assign it also to MBUpdParam

			// server name needed for WebService request:
			if (mbp != null) mbp.sHttpServer = con.getHeaderField("Server");

			// get cookie
			if (con.getHeaderField("Set-Cookie") != null) {
				String cookie = setCookie(con.getHeaderField("Set-Cookie"), con.getURL());
				if (verbose) Log.v(TAG, "Set-Cookie received");
				// setCookie returns all cookies the CookieManager holds for the base URL, so
				// sCookie carries the merged set, not just this header.
				if (mbp != null && cookie !=  null) {
					mbp.sCookie = cookie; //keep server cookie if value is not null for later http requests
                }
			}

			String authReq = null;
			// get authentication server request
			if (httpResultCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				// isProxyAuth records whether the challenge came as 401 from the server or as 407
				// from a proxy.
				if (mbp != null) mbp.isProxyAuth = false;
				// here we get Realm that identify password and user name
				String request = con.getHeaderField(0);
				if(verbose) Log.v(TAG, request);
				authReq = con.getHeaderField("WWW-Authenticate");
			} else if (httpResultCode == HttpURLConnection.HTTP_PROXY_AUTH) {
				// here we get Realm that identify password and user name for Proxy
				if (mbp != null) mbp.isProxyAuth = true;
				String request = con.getHeaderField(0);
				if(verbose) Log.v(TAG, request);
				authReq = con.getHeaderField("Proxy-Authenticate");
			}

			if (authReq != null) {
				if(verbose) Log.v(TAG, authReq);
				// parse WWW-Authenticate
				if (authReq.startsWith("Basic ")) {
					// authReq starts with "Basic ", so a found "realm=" is always past index 0.
					// The value runs to the next quote or the end, so realm="PLC" and realm=PLC
					// both give "PLC".
					int indR = authReq.toLowerCase(Locale.US).indexOf("realm=");
					if (indR > 0) {
						indR += 6;
						if (authReq.charAt(indR) == '"') {
							indR++;
						}
						int indRR = indR;
						for (; indRR < authReq.length(); indRR++) {
							char ch = authReq.charAt(indRR);
							if (ch == '"') break;
						}
						sRealm = authReq.substring(indR, indRR);
					}
					int indE = authReq.toLowerCase(Locale.US).indexOf("encoding=");
					if (indE > 0) {
						indE += 9;
						if (authReq.charAt(indE) == '"') {
							indE++;
						}
						int indEE = indE;
						for (; indEE < authReq.length(); indEE++) {
							char ch = authReq.charAt(indEE);
							if (ch == '"') break;
						}
						String encoding = authReq.substring(indE, indEE);
					}
				}
			}

			// give up on the reply if the response took longer than the connection timeout:
			long responseTimeMs = System.currentTimeMillis() - connectedAtMs;
			// Returning 0 here leaves data null in loadDataFromUrl, although mbp.httpCode already
			// holds the received status.
			if (responseTimeMs > this.conTimeout_ms) {
				if(verbose) Log.v(TAG, " Timeout " + responseTimeMs / 1000 + " s, httpCode: " + httpResultCode + " ...");
				return 0;
			}

            if(verbose) Log.v(TAG, " Result: HTTP " + httpResultCode + " ...");
			// For an error status getInputStream throws. A 404 arrives as FileNotFoundException
			// and is reported as errNoWebVisu, while httpCode still returns the received status.
			InputStream is = con.getInputStream();
			int fileLen = con.getContentLength();
			int read = 0;
			byte temp[] = new byte[10 * 1024];
			byte[] magicBytes = new byte[4]; // we read only the magic bytes
			int downloaded = 0;
			int readHeader = 0;
			while ((read = is.read(temp)) > 0) {
				bodyOut.write(temp, 0, read);
				// Collects the first 4 body bytes even when they arrive over several reads. For
				// example, reads of 1 and 10 bytes copy 1 and then 3.
				if (readHeader < 4) {
					int readHeaderBytes = Math.min(read, 4 - readHeader);
					System.arraycopy(temp, 0,  magicBytes, readHeader, readHeaderBytes);
					readHeader += readHeaderBytes;
				}
				downloaded += read;
			}

			if (fileLen > 0 && fileLen != downloaded) {
				Log.w(TAG, " Downloaded: " + downloaded + "/" + fileLen);
			}

			if (out != null) {
				byte[] raw = bodyOut.toByteArray();
				// GZIP_MAGIC is 0x8b1f stored low byte first, so a gzip body starts with 0x1f,
				// 0x8b. The body is recognized by these bytes, not by the Content-Encoding header.
				if (readHeader > 3 && magicBytes[0] == (byte) (GZIPInputStream.GZIP_MAGIC) && magicBytes[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8)) {
					// byte 2 of the gzip header is the compression method (8 = deflate)
					byte compressionMethod = magicBytes[2];
					if (compressionMethod == 8) {
						try {
							raw = decompress(raw);
						}catch (IOException e){
							Log.e(TAG, "GZIP: " + e.toString());
						}
					}
				}
				// If decompression failed, the raw bytes are written unchanged.
				out.write(raw);
			}

		} catch (MalformedURLException e) { // must precede IOException, of which it is a subclass
			mError = errIncorrectLink;
			errMsg = e.toString();
		} catch (FileNotFoundException e) {
			mError = errNoWebVisu;
			errMsg = e.toString();
		} catch (SSLException e) {
			// SSLException and FileNotFoundException are IOExceptions too, so their catches must
			// stay above the IOException one.
			mError = errInvalidCertificate;
			errMsg = e.toString();
		} catch (IOException e) {
			mError = errNoConnection;
			errMsg = e.toString();
		} catch (Exception e) {
			mError = errNoConnection;
			errMsg = e.toString();
		} finally {
			// Also runs after the early return 0 above.
			if (con != null) {
				con.disconnect();
			}
		}
		
		if (errMsg != null) {
			Log.e(TAG, mError);
			Log.e(TAG, "Failed to load\n " + sUrl + "\nError: " + errMsg);
		}
		// 0 when no response was received, otherwise the received status even if reading the body
		// failed.
		return httpCode;
	}

    public byte[] decompress(byte[] bytes) throws IOException {

    	// Empty input gives null, and a truncated gzip stream throws IOException.
    	if(bytes.length <= 0) return null;

        final int BUFFER_SIZE = 10*1024;
        byte[] buffer = new byte[BUFFER_SIZE];

        GZIPInputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(bytes));
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int size;
        while ((size = inputStream.read(buffer)) > 0){
            outputStream.write(buffer, 0, size);
        }
        inputStream.close();
        outputStream.close();
        return outputStream.toByteArray();
    }

    public static String getBaseUrl(URL url) {
		String sUrl = url.toString();
		if(url.getProtocol().equalsIgnoreCase("http") || url.getProtocol().equalsIgnoreCase("https")) {
			/* Search from index 10 to skip the "//" after the scheme,
			 * so the first "/" found ends the host part of the url:
			 */
			int index = sUrl.indexOf('/', 10);
			if(index > 0) {
				sUrl  = sUrl.substring(0, index);
			}
		}
		return sUrl;
	}

	// store the cookie for the base url and return the cookies kept for it
	public static String setCookie(String cookie, URL url) {
		Log.d(TAG, "Set-Cookie received");
		String baseUrl = null;
		CookieManager cookieManager = CookieManager.getInstance();
		if (cookieManager != null) {
			baseUrl = getBaseUrl(url);
			cookieManager.setCookie(baseUrl, cookie);
			cookie = cookieManager.getCookie(baseUrl);
		}
	    return cookie;
	}
	
	// calculate base64 String
	public static String getBasicAuthorization(String username, String passwd, String encode) {
		// Returns null when user name or password is null. For example, "user" and "pass" give
		// "Basic dXNlcjpwYXNz".
		if (username != null && passwd != null) {
			if (encode == null) encode = "ISO-8859-1";
			String id = username + ":" + passwd;

			try {
			  id = Base64.encodeToString(id.getBytes(encode), Base64.NO_WRAP);
			} catch (UnsupportedEncodingException e) {         
			  e.printStackTrace();
			  id = Base64.encodeToString(id.getBytes(), Base64.NO_WRAP);
			}

			// trim the line feeds
			int len = id.length();
			if (id.endsWith("\n")) len--;
			if (id.endsWith("\r")) len--;
			return "Basic " + id.substring(0, len);			
		}
		return null;
	}
	
	public static void loadResourcesData(Context context) {	
	    // errWebVisu3NotSupported and errInvalidCertificate keep their default texts.
	    errorIs = context.getText(R.string.error_is).toString();		
	    errIncorrectLink = context.getText(R.string.err_incorrect_link).toString();	
	    errNoConnection = context.getText(R.string.err_no_connection).toString();	
        errNoWebVisu = context.getText(R.string.err_no_webvisu).toString();
        errNoNetwork = context.getText(R.string.netw_alert).toString();
	}	
}
