// Stand-in for svg-android's SVG, handing on to androidsvg (com.caverock.androidsvg).
package com.larvalabs.svgandroid;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

/**
 * A parsed SVG image, already rendered to a Picture by androidsvg.
 * Only the members the app uses are here.
 */
public class SVG
{
	private final Picture picture;

	SVG(Picture picture)
	{
		this.picture = picture;
	}

	/** A drawable of the picture; its intrinsic size is that of the SVG document. */
	public PictureDrawable createPictureDrawable()
	{
		return new PictureDrawable(picture);
	}
}
