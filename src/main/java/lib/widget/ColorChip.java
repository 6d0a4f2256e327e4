/*
 * Shows a color swatch as a chip with a text label, drawn over a pattern background with a tinted
 * border, which can also show the color's hex code. ColorChip is a horizontal LinearLayout
 * wrapping one TextChip with a two-dp margin and forwards color, enabled, selected, label and font
 * choices to it. TextChip keeps the display state: setColorState derives the fill and a
 * contrasting text color, setLabel updates the minimum width, and onDraw places and clips the
 * text, shrinking it to the small size when it would not fit.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;

import ui.drawable.PaddedDrawable;
import ui.drawable.PatternDrawable;
import app.resources.ThemeColors;
import app.resources3.ColorIds;
import app.stringkeys.ResourceUtils;

import java.util.Locale;

public class ColorChip extends LinearLayout {
    private TextChip chip;

    /**
     * The caller's color as set, kept even while disabled, when the chip itself fills with the
     * disabled color instead.
     */
    private int color;

    public ColorChip(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(HORIZONTAL);
        setMinimumHeight(ViewUtils.getMinHeight(context));

        chip = new TextChip(context);
        int padding = ViewUtils.getTwoDp(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.leftMargin = params.topMargin = params.rightMargin = params.bottomMargin = padding;
        addView(chip, params);
    }

    public void setLabel(String label, boolean showHex) {
        chip.setLabel(label, showHex);
    }

    public int getColor() {
        return color;
    }

    /**
     * Lowercase eight-digit ARGB with alpha first, so 0xFF00FF00 gives "#ff00ff00"; negative ints
     * print as their unsigned hex.
     */
    public String getColorCode() {
        return String.format(Locale.US, "#%08x", this.color);
    }

    public void setColor(int color) {
        this.color = color;
        this.chip.setColorState(color, isEnabled());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The new flag is passed straight to setColorState because isEnabled() still reports the
        // old state until super.setEnabled runs below.
        this.chip.setColorState(color, enabled);
        this.chip.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    @Override
    public void setSelected(boolean selected) {
        this.chip.setSelected(selected);
        super.setSelected(selected);
    }

    public void setSmallFontEnabled(boolean enabled) {
        this.chip.setSmallFont(enabled);
    }

    public void setText(String text) {
        this.chip.setLabel(text, false);
    }

    private static class TextChip extends View {
        private final Paint paint;
        private final Rect textBounds;
        private final int minWidth;
        private final int textSize;
        private final int smallTextSize;
        private final int padding;
        private final int disabledColor;
        private final ColorDrawable colorDrawable;
        private String text;
        private boolean withHex;
        /**
         * Uppercase hex of the last color passed to setColorState, taken before any disabled
         * substitution; drawn alone when the label is null, or appended when withHex is set.
         */
        private String hexCode;

        private int color;
        private int textColor;
        private boolean smallFont = true;

        public TextChip(Context context) {
            super(context);
            textSize = ResourceUtils.getTextSize(context);
            smallTextSize = ResourceUtils.getSmallTextSize(context);
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(textSize);

            textBounds = new Rect();
            // The width of a ten-character sample at the normal text size becomes the minimum
            // width, leaving room for a hex code.
            paint.getTextBounds("#AAAAAAAAA", 0, 10, textBounds);
            minWidth = textBounds.width();
            padding = ResourceUtils.dpToPx(context, 2);
            setMinimumWidth(minWidth);

            disabledColor = ResourceUtils.getColor(context, ColorIds.disabledColor);

            colorDrawable = new ColorDrawable(color);
            PaddedDrawable background = PatternDrawable.create(context, 3);
            background.setContent(colorDrawable);
            background.setStrokeWidth(ResourceUtils.dpToPx(context, 1));
            background.setTintList(ResourceUtils.getColorStateList(context, ThemeColors.borderTint));

            super.setBackground(background);
        }

        public void setColorState(int color, boolean enabled) {
            this.hexCode = String.format(Locale.US, "#%08X", color);
            if (!enabled) {
                color = disabledColor;
            }
            // Blend the color over white to pick a readable text color
            int a = color >>> 24;
            // Each channel is composited over white as (c*a + (255-a)*255) >> 8. For 0x80FF0000, a
            // is 128, so red is (255*128 + 127*255) >> 8 = 254, and green and blue are (127*255)
            // >> 8 = 126.
            int na = 255 - a;
            int r = (color >> 16 & 0xFF) * a + na * 0xFF >> 8;
            int g = (color >> 8 & 0xFF) * a + na * 0xFF >> 8;
            int b = (color & 0xFF) * a + na * 0xFF >> 8;

            int textColor = ColorUtils.isLight(r, g, b) ? Color.BLACK : Color.WHITE;
            if (!enabled) {
                // Keeping the low 24 bits with a 0x80 alpha halves the opacity, so black becomes
                // 0x80000000 and white 0x80FFFFFF.
                textColor = 0x80_FFFFFF & textColor;
            }

            // Skips the drawable update and the redraw when nothing visible changed; hexCode was
            // already updated above either way.
            if (color == this.color && textColor == this.textColor) {
                return;
            }
            this.color = color;
            this.textColor = textColor;
            this.colorDrawable.setColor(color);
            invalidate();
        }

        public void setSmallFont(boolean enabled) {
            if (enabled != smallFont) {
                smallFont = enabled;
                postInvalidate();
            }
        }

        public void setLabel(String text, boolean appendHexCode) {
            this.text = text;
            this.withHex = appendHexCode;
            if (text != null) {
                paint.getTextBounds(text, 0, text.length(), textBounds);
                // The minimum width is the label width, plus minWidth when the hex code is
                // appended, and never below minWidth.
                setMinimumWidth(Math.max(textBounds.width() + (withHex ? minWidth : 0), minWidth));
            } else {
                setMinimumWidth(minWidth);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int left = getPaddingLeft();
            int top = getPaddingTop();
            int right = getWidth() - getPaddingRight();
            int bottom = getHeight() - getPaddingBottom();
            // From here right and bottom hold the content width and height, not edge positions.
            right -= left;
            bottom -= top;

            // A null label shows just the hex code; a label with withHex gets the code appended
            // directly, with no separator.
            String text = this.text;
            if (text != null) {
                if (withHex) {
                    text += this.hexCode;
                }
            } else {
                text = this.hexCode;
            }

            if (text != null && !text.isEmpty()) {
                paint.setTextSize(textSize);
                paint.getTextBounds(text, 0, text.length(), textBounds);
                // The small size is tried only when smallFont is on and the text is wider than the
                // content width less padding on both sides.
                if (smallFont && right - padding * 2 < textBounds.width()) {
                    paint.setTextSize(smallTextSize);
                    paint.getTextBounds(text, 0, text.length(), textBounds);
                }
                canvas.save();

                canvas.clipRect(left + padding, top, left + right - padding, top + bottom);

                // Text too wide to fit starts at the padding and is cut by the clip; otherwise it
                // is centered in the content width.
                float xCenter = textBounds.width() > right - padding * 2 ? padding : (right - textBounds.width()) / 2f;
                // Subtracting textBounds.left lines up the glyphs' visible left edge rather than
                // the drawing origin.
                float x = left - textBounds.left + xCenter;

                // The baseline is placed so the glyph box is vertically centered: for content
                // height 40, text height 20 and textBounds.top of -15, y is top + 15 + 10 = top +
                // 25.
                float y = top - textBounds.top + (bottom - textBounds.height()) * 0.5f;
                paint.setColor(textColor);
                canvas.drawText(text, x, y, paint);
                canvas.restore();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Sizes come from the suggested minimum, which reflects the minimum width kept by
            // setLabel, resolved against each measure spec.
            int width = ViewUtils.resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            int height = ViewUtils.resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            setMeasuredDimension(width, height);
        }
    }
}
