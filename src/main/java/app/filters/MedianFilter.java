/*
 * Provides a median image filter that has one choice parameter for the mask size. apply turns the
 * chosen option into a size number and hands the pixel work to LNativeFilter.applyMedian, writing
 * into dst.
 */
package app.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ChoiceParam;
import filter.ImageFilter;

import lib.image.filter.jni.LNativeFilter;

import app.stringkeys.ResourceUtils;

class MedianFilter extends ImageFilter {
    public MedianFilter(Context c, String name, String title)
    {
        super(c, name, title);
        // This is the only parameter added, so it sits at index 0, where apply reads it; the final
        // 0 preselects the 3x3 option.
        addParam(new ChoiceParam(
                "MaskSize", 
                ResourceUtils.getString(c, 506), 
                new ChoiceParam.ChoiceOption[] {
                    new ChoiceParam.ChoiceOption("3x3", ResourceUtils.getString(c, 602)), 
                    new ChoiceParam.ChoiceOption("5x5", ResourceUtils.getString(c, 603)), 
                    new ChoiceParam.ChoiceOption("7x7", ResourceUtils.getString(c, 604))
                }, 
                0));
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean flag)
    {
        int selected = ((ChoiceParam)getParam(0)).getSelectedIndex();
        // Maps the selected mask option to the native filter's size argument.
        int size;
        // Index 0 (3x3) gives 1, index 1 (5x5) gives 2, and any other index, including 2 (7x7),
        // gives 3, so each value equals (n-1)/2 for an n x n mask.
        switch(selected)
        {
        case 0:
            size = 1;
            break;

        case 1:
            size = 2;
            break;

        default:
            size = 3;
            break;
        }
        LNativeFilter.applyMedian(src, dst, size);
        // Returns null instead of a Rect; the filtered pixels reach the caller only through dst.
        return null;
    }

    @Override
    public int getFlags()
    {
        return 6215;
    }
}
