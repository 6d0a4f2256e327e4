package lib.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import logging.Logger;

/**
 * Shows a GIF file: animated from API 28 on (the platform's animated drawable), otherwise its
 * first frame.
 */
public class GifPreview {
    private final ImageView view;

    private GifPreview(Context context) {
        view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    public static GifPreview create(Context context) {
        return new GifPreview(context);
    }

    public boolean isAnimated() {
        return Build.VERSION.SDK_INT >= 28;
    }

    /**
     * scale is the size of the view against the GIF's; the picture is fitted into the view.
     */
    public View getView(float scale) {
        return view;
    }

    public void showGif(String path, int width, int height) {
        try {
            if (isAnimated()) {
                // ImageDecoder exists only from API 28, which isAnimated checks first.
                Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(new File(path)));
                view.setImageDrawable(drawable);
                // A still GIF decodes to a non-animated drawable, so only Animatable results are
                // started.
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }
            } else {
                // Only the first frame is decoded; an unreadable file gives null and empties the
                // view.
                view.setImageBitmap(BitmapFactory.decodeFile(path));
            }
        } catch (Exception e) {
            // If decoding fails, the previous image stays shown.
            Logger.error(e);
        }
    }

    public void clear() {
        Drawable drawable = view.getDrawable();
        // Stop before dropping the drawable so its animation ends.
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).stop();
        }
        view.setImageDrawable(null);
    }
}
