/*
 * Runs as a batch step that accepts an item only if its source stream starts with the JPEG
 * start-of-image marker, then has runEngine write a temporary output that is moved to the item's
 * output path. saveItem calls processItem as its check before converting. processBitmap yields no
 * bitmap, onRun does nothing and getTitle returns null.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.InputStream;

import app.compat2.UriStreams;
import app.fs.FileOps;
import app.fs.StreamUtils;
import lib.exception.LException;
import lib.exception.LFileFormatException;
import lib.image.bitmap.LBitmapCodec;

public class JpegImageLoader extends BatchTask {

    public JpegImageLoader(Context context, String destName, String errName) {
        super(context, destName, errName);
    }

    @Override
    public boolean canSkipSave() {
        return true;
    }

    @Override
    protected boolean processItem(Context context, EffectResult image_info) {
        boolean ret = false;
        InputStream in = null;
        try {
            FileEntry src = image_info.entry;
            // A content URI takes precedence; the plain path is used only when the entry has no
            // URI.
            if (src.uri != null) {
                in = UriStreams.openInputStream2(context, src.uri);
            } else {
                in = UriStreams.openFileInput(src.path);
            }
            // a JPEG stream starts with the SOI marker FF D8
            int b0 = in.read();
            int b1 = in.read();
            // read returns -1 at end of stream, so a source shorter than two bytes fails the same
            // way as one with the wrong marker.
            if (b0 < 0 || b1 < 0 || (b0 & 0xFF) != 0xFF || (b1 & 0xFF) != 0xD8) {
                src = image_info.entry;
                throw new LFileFormatException(LBitmapCodec.formatName(LBitmapCodec.ImageFormat.JPEG),
                        src.uri != null ? src.uri.toString() : src.path);
            }
            ret = true;
        } catch (Exception | OutOfMemoryError e) {
            setError(LException.wrap(e), null);
        } finally {
            // The stream is closed on every path, including after the format error.
            if (in != null) StreamUtils.closeQuietly(in);
        }
        return ret;
    }

    @Override
    protected Bitmap processBitmap(Context context, EffectResult image_info, Bitmap bmp) {
        return null;
    }

    @Override
    protected boolean saveItem(Context context, EffectResult image_info) {
        if (!processItem(context, image_info)) {
            return false;
        }
        String outFile = getTempPath();
        FileEntry src = image_info.entry;
        int result = runEngine(context, src.uri, src.path,
                outFile, image_info, true, true);
        // A negative engine result also deletes the temporary file; zero does not, but both report
        // the code, such as " : ret=-1", and fail the item.
        if (result < 0) {
            FileOps.deletePathQuietly(outFile);
            setStatusMessage(getString(260) +
                    " : ret=" + result);
            return false;
        } else if (result == 0) {
            setStatusMessage(getString(260) +
                    " : ret=" + result);
            return false;
        }

        // Only a positive result reaches the move into image_info.outputPath.
        return moveResult(outFile, image_info.outputPath, image_info);
    }

    @Override
    public void onRun(ToolPanel jpegLossLessTool, Context context, boolean isUI) {
    }

    @Override
    public void fillParams(ToolPanel panel) {
        panel.onValueChanged("", false);
    }

    @Override
    public String getTitle(ToolPanel panel) {
        return null;
    }

}
