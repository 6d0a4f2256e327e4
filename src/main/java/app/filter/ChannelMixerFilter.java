/*
 * Mixes the red, green and blue channels of a bitmap in native code using a 12-entry integer
 * matrix. The three ChannelMixerOption parameters each hold the four weights of one output
 * channel, and apply copies them into the matrix just before the native call.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.stringkeys.ResourceUtils;
import filter.ImageFilter;
import lib.image.filter.jni.LNativeFilter;

public class ChannelMixerFilter extends ImageFilter {
    /**
     * Three rows of four ints, one row per output channel; reused and fully overwritten by each
     * apply.
     */
    private int[] matrix;

    public ChannelMixerFilter(final Context context, final String name, final String label) {
        super(context, name, label);
        this.matrix = new int[12];
        this.addParam(new ChannelMixerOption("Red", ResourceUtils.getString(context, 99), 0));
        this.addParam(new ChannelMixerOption("Green", ResourceUtils.getString(context, 100), 1));
        this.addParam(new ChannelMixerOption("Blue", ResourceUtils.getString(context, 101), 2));
    }

    @Override
    public Rect apply(final Bitmap bitmap, final Bitmap outputBitmap, final boolean preview) {
        // Indices 0 to 2 follow the order in which the constructor adds the parameters.
        final ChannelMixerOption redOption = (ChannelMixerOption)this.getParam(0);
        final ChannelMixerOption greenOption = (ChannelMixerOption)this.getParam(1);
        final ChannelMixerOption blueOption = (ChannelMixerOption)this.getParam(2);
        redOption.exportValues(this.matrix, 0);
        greenOption.exportValues(this.matrix, 4);
        blueOption.exportValues(this.matrix, 8);
        LNativeFilter.applyChannelMixer(bitmap, outputBitmap, this.matrix);
        return null;
    }

    @Override
    public int getFlags() {
        return 6151;
    }
}
