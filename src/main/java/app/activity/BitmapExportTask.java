/*
 * Saves each batch item's bitmap as an image file at the item's temporary path, using the item's
 * own output settings, and records the saved width and height on the item. Only processItem does
 * work: getTitle returns null, onRun is empty and processBitmap returns null.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;

import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;

public class BitmapExportTask extends BatchTask {
    public BitmapExportTask(Context env, String argString, String outputDir) {
        super(env, argString, outputDir);
    }

    @Override
    public String getTitle(ToolPanel toolPanel) {
        return null;
    }

    @Override
    public void onRun(ToolPanel toolPanel, Context env, boolean argBoolean) {
    }

    @Override
    protected boolean processItem(Context env, EffectResult item) {
        // The bitmap comes from rotateBitmap, capped by getMaxPixels. A null result fails the item
        // before anything is written.
        Bitmap resultBitmap = rotateBitmap(env, item, getMaxPixels());
        if (resultBitmap == null) {
            return false;
        }
        item.width = resultBitmap.getWidth();
        item.height = resultBitmap.getHeight();
        try {
            String filename = item.tempPath;

            OutputSettings settings = item.settings;
            LBitmapCodec.saveBitmap(resultBitmap, filename, settings.format2,
                    settings.quality, settings.backgroundColor, settings.extraTags);
        } catch (LException err) {
            setError(err, getString(260));
            return false;
        } finally {
            // Runs whether saving succeeds or throws, so resultBitmap is never usable after
            // processItem returns.
            BitmapUtils.recycleBitmap(resultBitmap);
        }
        return true;
    }

    @Override
    protected Bitmap processBitmap(Context activity, EffectResult srcBitmap, Bitmap dstBitmap) {
        return null;
    }
}
