package lib.image.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import app.compat2.UriStreams;
import app.fs.StreamUtils;
import lib.exception.LException;
import lib.exception.LFileFormatException;

/**
 * Splits a GIF into one .gif file per frame (Glide's gifdecoder composes the frames) and reports
 * each frame with its delay in milliseconds.
 */
public class FrameDecoder {
    public interface FrameCallback {
        String framePath(int index);

        boolean shouldStop();

        void onFrame(int index, String path, int delay);
    }

    public void decode(Context context, Uri uri, FrameCallback callback) throws LException {
        // The whole file is read into memory because the decoder takes a byte array.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = UriStreams.openInputStream2(context, uri);
            byte[] buffer = new byte[65536];
            // The loop ends on -1 at end of stream, and also on a zero-length read.
            for (int n; (n = in.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
            }
        } catch (Exception | OutOfMemoryError e) {
            throw LException.wrap(e);
        } finally {
            if (in != null) StreamUtils.closeQuietly(in);
        }

        // Fresh buffers on every request; released bitmaps are recycled, released arrays are left
        // to the garbage collector.
        StandardGifDecoder decoder = new StandardGifDecoder(new GifDecoder.BitmapProvider() {
            @Override
            public Bitmap obtain(int width, int height, Bitmap.Config config) {
                return Bitmap.createBitmap(width, height, config);
            }

            @Override
            public void release(Bitmap bitmap) {
                bitmap.recycle();
            }

            @Override
            public byte[] obtainByteArray(int size) {
                return new byte[size];
            }

            @Override
            public void release(byte[] bytes) {
            }

            @Override
            public int[] obtainIntArray(int size) {
                return new int[size];
            }

            @Override
            public void release(int[] array) {
            }
        });
        // A decode error or a file without frames is reported as a format error.
        if (decoder.read(data.toByteArray()) != GifDecoder.STATUS_OK || decoder.getFrameCount() <= 0) {
            throw new LFileFormatException(LBitmapCodec.formatName(LBitmapCodec.ImageFormat.GIF), uri.toString());
        }
        // Fully transparent pixels stay transparent in the frame files.
        Map params = Collections.singletonMap("minOpaqueAlpha", 1);
        // shouldStop is checked before each frame, so stopping keeps the frame files already
        // written.
        for (int i = 0; i < decoder.getFrameCount() && !callback.shouldStop(); i++) {
            // advance() must come before reading the delay and frame; the first call moves to
            // frame 0.
            decoder.advance();
            int delay = decoder.getNextDelay();
            Bitmap frame = decoder.getNextFrame();
            if (frame == null) {
                throw new LFileFormatException(LBitmapCodec.formatName(LBitmapCodec.ImageFormat.GIF), uri.toString());
            }
            String path = callback.framePath(i);
            try {
                LBitmapCodec.saveBitmap(frame, path, LBitmapCodec.ImageFormat.GIF, 100, 0, params);
            } finally {
                // Recycled even when saving throws.
                frame.recycle();
            }
            // Reported only after the file is written and the bitmap released.
            callback.onFrame(i, path, delay);
        }
    }
}
