/*
 * Builds the full set of image filters in a fixed order. Each filter gets the shared context, an
 * identifier string and a caption looked up from string resources.
 */
package app.effects;

import static app.stringkeys.ResourceUtils.getString;

import android.content.Context;

import filterkit.CopyFilter;
import filter.ImageFilter;

public abstract class FilterList {

	public static ImageFilter[] createFilters ( Context context ) {
		// Every call creates 17 new instances, so parameter values are not shared between arrays.
		// The identifier is not always the class name (GlowFrame is registered as
		// "VignetteLegacyFilter" and GradientEdge as "SteelPipeFilter"), so renaming a class
		// leaves its identifier unchanged.
		return new ImageFilter[]{
			new CopyFilter( context, "CopyFilter", getString( context, 520 ) ),
			new ColorFilter2( context, "ColorFilter", getString( context, 574 ) ),
			new ColorTextFilter( context, "ColorTextFilter", getString( context, 575 ) ),
			new DropShadowFilter( context, "DropShadowFilter", getString( context, 576 ) ),
			new CurvedShadowFilter( context, "CurvedShadowFilter", getString( context, 577 ) ),
			new RoundRectFrame( context, "StrokeFilter", getString( context, 578 ) ),
			new OvalFrame( context, "StrokeCircularFilter", getString( context, 579 ) ),
			new OutlineFilter( context, "OutlineFilter", getString( context, 580 ) ),
			new GridFilter( context, "GridFilter", getString( context, 581 ) ),
			new Vignette( context, "VignetteFilter", getString( context, 582 ) ),
			new GlowFrame( context, "VignetteLegacyFilter", getString( context, 583 ) ),
			new AirmailEnvelopeFilter( context, "AirmailEnvelopeFilter", getString( context, 584 ) ),
			new PostageStampFilter( context, "PostageStampFilter", getString( context, 585 ) ),
			new TiledBorder( context, "SpringNoteFilter", getString( context, 586 ) ),
			new ClipFilter( context, "ClipFilter", getString( context, 587 ) ),
			new WoodFilter( context, "WoodFilter", getString( context, 588 ) ),
			new GradientEdge( context, "SteelPipeFilter", getString( context, 589 ) ),
		};
	}

}
