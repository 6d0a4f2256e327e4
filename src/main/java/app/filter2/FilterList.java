/*
 * Builds the catalogue of geometry filters in this package, pairing each instance with an internal
 * name and a display label read through ResourceUtils. Each call returns a new array of new filter
 * instances. State held inside a filter, such as its parameter values or guide overlay, is
 * therefore not shared between two calls.
 */
package app.filter2;

import android.content.Context;

import filterkit.CopyFilter;
import filter.ImageFilter;
import app.stringkeys.ResourceUtils;

public abstract class FilterList {
	/**
	 * Entries appear in the order written here. The third constructor argument receives text that
	 * has already been looked up, not a key. The X and Y variants of flip, mirror and cut-out
	 * reuse one base string and differ only in the parenthesized second line.
	 */
	public static ImageFilter[] getFilters(Context context)
	{
		return new ImageFilter[]{
				new CopyFilter(context, "CopyFilter", ResourceUtils.getString(context, 520)),
				new FlipXFilter(context, "FlipXFilter", ResourceUtils.getString(context, 126) + "\n(" + ResourceUtils.getString(context, 127) + ")"),
				new FlipYFilter(context, "FlipYFilter", ResourceUtils.getString(context, 126) + "\n(" + ResourceUtils.getString(context, 128) + ")"),
				new RoundCornersFilter(context, "RoundCornersFilter", ResourceUtils.getString(context, 563)),
				new ReflectionFilter(context, "ReflectionFilter", ResourceUtils.getString(context, 564)),
				new MirrorXFilter(context, "MirrorXFilter", ResourceUtils.getString(context, 565) + "\n(" + ResourceUtils.getString(context, 127) + ")"),
				new MirrorYFilter(context, "MirrorYFilter", ResourceUtils.getString(context, 565) + "\n(" + ResourceUtils.getString(context, 128) + ")"),
				new TrimAlphaFilter(context, "TrimAlphaFilter", ResourceUtils.getString(context, 566)),
				new StretchFilter(context, "StretchFilter", ResourceUtils.getString(context, 567)),
				new SkewFilter(context, "SkewFilter", ResourceUtils.getString(context, 568)),
				new PerspectiveFilter(context, "PerspectiveFilter", ResourceUtils.getString(context, 139)),
				new FishEyeFilter(context, "FishEyeFilter", ResourceUtils.getString(context, 569)),
				new UnderwaterFilter(context, "UnderwaterFilter", ResourceUtils.getString(context, 570)),
				new SquareFilter(context, "SquareFilter", ResourceUtils.getString(context, 571)),
				new CircleFilter(context, "CircleFilter", ResourceUtils.getString(context, 572)),
				new CutOutXFilter(context, "CutOutXFilter", ResourceUtils.getString(context, 573) + "\n(" + ResourceUtils.getString(context, 127) + ")"),
				new CutOutYFilter(context, "CutOutYFilter", ResourceUtils.getString(context, 573) + "\n(" + ResourceUtils.getString(context, 128) + ")")
		};
	}
}
