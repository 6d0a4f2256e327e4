/*
 * Tints an image with one chosen color through a blend mode the user picks. The constructor builds
 * the choice options from the pairs that BlendModeSetting.buildOptions returns. apply finds the
 * selected pair by index and selects its mode on the shared blender by the pair's first element.
 * It then clears dst, draws src into it and has BlendModeSetting blend the color on top.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import androidx.core.util.Pair;
import filter.ChoiceParam;
import lib.image.filter.ColorOption;
import filter.ImageFilter;
import app.shape.BlendModeSetting;
import app.stringkeys.ResourceUtils;
import lib.image.bitmap.BitmapUtils;

import java.util.ArrayList;

class BlendModeFilter extends ImageFilter {

    public BlendModeFilter(Context context, String title, String cat) {
        super(context, title, cat);
        addParam(new ColorOption("Color", ResourceUtils.getString(context, 141),
                0x802196F3, 11));
        {
            // The list is kept because apply maps the selected index back into it, and the options
            // are built in the same order, so the indices match.
            blendModes = BlendModeSetting.buildOptions(context);
            int size = blendModes.size();
            ChoiceParam.ChoiceOption[] options = new ChoiceParam.ChoiceOption[size];
            for (int i = 0; i < size; i++) {
                Pair pair = (Pair) blendModes.get(i);
                options[i] = new ChoiceParam.ChoiceOption((String) pair.first, (String) pair.second);
            }
            addParam(new ChoiceParam("BlendMode",
                    ResourceUtils.getString(context, 334), options, 0));
        }
        paint = createPaint();
    }

    private final Paint paint;
    private final BlendModeSetting blender = new BlendModeSetting();
    private final ArrayList blendModes;

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int color = ((ColorOption) getParam(0)).getColor();
        int option = ((ChoiceParam) getParam(1)).getSelectedIndex();
        blender.selectByName((String) ((Pair) blendModes.get(option)).first);

        Canvas canvas = new Canvas(dst);
        // Clearing first stops old dst pixels from showing through transparent parts of src.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        BitmapUtils.drawBitmapAntiAlias(canvas, src, 0.0f, 0.0f, paint, false);
        BlendModeSetting.drawWithBlend(blender, canvas, color);
        BitmapUtils.releaseCanvas(canvas);
        return null;
    }
}
