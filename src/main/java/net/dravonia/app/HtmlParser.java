/*
 * Classifies a fetched HTML page by scanning a lower-cased copy for fixed markers in a set order.
 * The checks are a zero-delay meta refresh, the title, an applet whose code starts with imaster or
 * webvisu, a webvisu.js script, and a form pointing at login.cgi. The first match returns its RES_
 * code and records side data in the shared MBUpdParam: the redirect location, the page kind or
 * auth. If nothing matches, it returns 0.
 */
package net.dravonia.app;

public class HtmlParser {
    public static final int RES_HTTP_AUTH     = 10;
    public static final int RES_IMASTER       = 1;
    public static final int RES_META_REDIRECT = 9;
    public static final int RES_SBC_LOGIN     = 12;
    public static final int RES_VPI_LOGIN     = 11;
    public static final int RES_WEBVISU_V2    = 2;
    public static final int RES_WEBVISU_V3    = 3;

	public String htmlTitle;
	public MBUpdParam mMBP;

	public HtmlParser(MBUpdParam mbp) {
		mMBP = mbp;
	}
	
	public boolean isValidDevice(boolean ignTempResp) {
		return true;
	}
	
	public int checkHtmlFileContent(String content) {
		String sLower;
		// original case is kept for the redirect location
		final String orgContent = content;
		
		content = content.toLowerCase();
		
		htmlTitle = null;
	    mMBP.isWebVisu = 0;

	    // find <html>...</html>
	    int pos0 = 0;
	    pos0 = content.indexOf("<html>");
	    if(pos0==-1) pos0 = content.indexOf("<!doctype html>");
	    if(pos0!=-1) {
	    	// The offset advances by six whichever marker matched, and any text after </html> is
	    	// dropped.
	    	pos0 += 6;
	    	int pos1 = content.indexOf("</html>", pos0);
	    	if(pos1>0) {
	    		content = content.substring(0, pos1);
	    	}
	    }

	    // search META http-equiv = "Refresh"
	    pos0 = content.indexOf("<meta http-equiv=\"refresh\"");
	    if(pos0>=0) {
	    	pos0 += 26;
	    	int pos1 = content.indexOf('>', pos0);
	    	if(pos1>0) {
	    		int posC = content.indexOf("content=\"0", pos0);
	    		// Only a refresh whose content begins with 0 counts. For example, content="0;
	    		// url=Next.html" yields Next.html.
	    		if(posC>0 && posC<pos1) {
	    			posC += 10;
	    			int posU = content.indexOf("url=", posC);
	    			if(posU>0 && posU<pos1) {
	    				posU += 4;
	    				int posX = content.indexOf('\"', posU);
	    				if(posX>0 && posX<pos1) {
	    					// Offsets found in the lower-cased text are reused on the original
	    					// text, which relies on lower-casing keeping the length unchanged.
	    					mMBP.location = orgContent.substring(posU, posX);

	    					return HtmlParser.RES_META_REDIRECT;
	    				}
	    			}
	    		}
	    	}
	    }
	    
	    // find title
	    int pos = content.indexOf("<title>");
	    if(pos!=-1) {
	    	pos += 7;
	    	int pose = content.indexOf("</title>", pos);
	    	if(pose>0) {
				htmlTitle = content.substring(pos, pose);
	    	}
	    }

	    // detect iMaster
	    pos0 = content.indexOf("<applet ");
	    // A test of > 0 means a marker at offset 0 is not matched. The same holds for the later
	    // webvisu.js and form checks.
	    if(pos0>0) {
	    	pos0 += 8;
	    	int pos1 = content.indexOf('>', pos0);
	    	if(pos1>0) {
	    		int posC = content.indexOf("code=", pos0);
	    		if(posC>0 && posC<pos1) {
	    			posC += 5;
	    			
	    			if(content.charAt(posC)=='\"') posC++;
	    			int retCode = 0;
	    			if(content.startsWith("imaster", posC)) retCode = RES_IMASTER;
	    			else if(content.startsWith("webvisu", posC)) retCode = RES_WEBVISU_V2;
	    			mMBP.isWebVisu = retCode;
	    			// An applet with any other code value leaves isWebVisu at 0 and falls through
	    			// to the later checks.
	    			if(mMBP.isWebVisu!=0) return retCode;
	    		}
	    	}
	    }
	    
	    // try detection of webvisu 3.0
	    pos = content.indexOf("src=\"webvisu.js\"");
	    if(pos>0) {
      		mMBP.isWebVisu = RES_WEBVISU_V3;
      		return mMBP.isWebVisu;
	    }
	    
	    pos = content.indexOf("<form ");
	    if(pos>0) {
	    	int ptag = content.indexOf(">", pos);
	    	if(ptag>0) {
	    		sLower = content.substring(pos, ptag);
	    		if(sLower.indexOf("login.cgi")>0) {
		    	    mMBP.auth = "login.cgi";
		    	    return RES_SBC_LOGIN;
	    		}
	    	}
	    }

	    // Even with no marker found, htmlTitle may still hold the title found above.
	    return 0;
	}
}
