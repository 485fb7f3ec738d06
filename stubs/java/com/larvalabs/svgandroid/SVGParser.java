// Stand-in for svg-android's SVGParser, handing on to androidsvg (com.caverock.androidsvg).
package com.larvalabs.svgandroid;

import java.io.InputStream;

/**
 * Parses SVG documents with androidsvg. Only the members the app uses are here.
 */
public class SVGParser
{
	private SVGParser()
	{
	}

	/**
	 * Parses an SVG document and renders it to a picture.
	 * The stream is not closed.
	 * @throws SVGParseException if the document cannot be parsed
	 */
	public static SVG getSVGFromInputStream(InputStream in)
	{
		try {
			com.caverock.androidsvg.SVG svg = com.caverock.androidsvg.SVG.getFromInputStream(in);
			return new SVG(svg.renderToPicture());
		} catch (Exception e) {
			throw new SVGParseException(e);
		}
	}
}

/** Thrown when an SVG document cannot be parsed (unchecked, as in svg-android). */
class SVGParseException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	SVGParseException(Throwable cause)
	{
		super(cause);
	}
}
