/*
 * Unit tests for HtmlParser.checkHtmlFileContent, checking the result code and the values left in
 * mbp and the parser. The precedence tested: a meta refresh with a URL inside the tag wins, then
 * the applet code, then webvisu.js, then a login.cgi form action, otherwise 0.
 */
package net.dravonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HtmlParserTest {
	private final MBUpdParam mbp = new MBUpdParam();
	private final HtmlParser p = new HtmlParser(mbp);

	private int check(String body) {
		return p.checkHtmlFileContent("<html><head><title>Panel A</title></head><body>" + body + "</body></html>");
	}

	@Test
	public void metaRefreshWithUrlInsideTheTagWinsAndKeepsTheLocationCase() {
		assertEquals(HtmlParser.RES_WEBVISU_V3, check("<script src=\"webvisu.js\"></script>"));
		// The title is stored lower-cased.
		assertEquals("panel a", p.htmlTitle);
		assertEquals(HtmlParser.RES_META_REDIRECT, p.checkHtmlFileContent("<html><META HTTP-EQUIV=\"Refresh\" CONTENT=\"0; URL=Visu/Start.HTM\">"
				+ "<title>t</title><applet code=\"imaster\"></applet><script src=\"webvisu.js\"></script></html>"));
		assertEquals("Visu/Start.HTM", mbp.location);
		// After a redirect there is no title, and isWebVisu is 0 although an applet and a script
		// follow.
		assertNull(p.htmlTitle);
		assertEquals(0, mbp.isWebVisu);
		// A refresh without a URL inside its tag, or with an unclosed content value, is no
		// redirect, so the script decides.
		assertEquals(HtmlParser.RES_WEBVISU_V3, check("<meta http-equiv=\"refresh\" content=\"0\"><a href=\"url=x.htm\">"
				+ "<script src=\"webvisu.js\"></script>"));
		assertEquals(HtmlParser.RES_WEBVISU_V3, check("<meta http-equiv=\"refresh\" content=\"0; url=x.htm><script src=\"webvisu.js\">"));
	}

	@Test
	public void appletThenWebvisuJsThenLoginFormElseNothing() {
		String js = "<script src=\"webvisu.js\"></script><form action=\"login.cgi\">";
		assertEquals(HtmlParser.RES_IMASTER, check("<applet code=\"imaster.class\">" + js));
		assertEquals(HtmlParser.RES_IMASTER, mbp.isWebVisu);
		assertEquals(HtmlParser.RES_WEBVISU_V2, check("<applet code=webvisu.class>" + js));
		assertEquals(HtmlParser.RES_WEBVISU_V3, check("<applet code=\"other\">" + js));
		assertEquals(HtmlParser.RES_WEBVISU_V3, mbp.isWebVisu);
		// Without webvisu.js, a form posting to login.cgi gives SBC login and stores the action in
		// mbp.auth without its leading slash.
		assertEquals(HtmlParser.RES_SBC_LOGIN, check("<applet code=\"other\"><form method=\"post\" action=\"/login.cgi\">"));
		assertEquals("login.cgi", mbp.auth);
		// login.cgi in a link does not count, and markup after </html> is ignored, giving 0 and no
		// title.
		assertEquals(0, check("<form action=\"x\"><a href=\"login.cgi\">"));
		assertEquals(0, mbp.isWebVisu);
		assertEquals(0, p.checkHtmlFileContent("<html></html><script src=\"webvisu.js\"></script>"));
		assertNull(p.htmlTitle);
	}
}
