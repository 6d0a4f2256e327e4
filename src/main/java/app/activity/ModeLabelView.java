/*
 * A button that paints one of three mode labels itself, centred in its padded content area. The
 * constructor loads a short and a long string for each mode and sets up a paint that matches the
 * button's font, size and primary text colour. It also measures the widest short label. onDraw
 * chooses between the two string sets by comparing the content width with that measurement, and
 * setMode picks the index to draw and schedules a redraw.
 */
package app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import androidx.appcompat.widget.AppCompatButton;

import app.stringkeys.ResourceUtils;

public class ModeLabelView extends AppCompatButton {
    private final String[] labels;
    private final String[] labelsLong;
    /**
     * Width in pixels of the widest short label, measured once in the constructor and compared
     * against the content width on every draw.
     */
    private final int maxLabelWidth;
    private int mode;
    private final TextPaint textPaint;
    /**
     * Scratch rectangle reused for every text measurement, so drawing allocates nothing.
     */
    private final Rect textBounds = new Rect();

    public ModeLabelView(Context context) {
        super(context);
        this.labels = new String[3];
        this.labels[0] = ResourceUtils.getString(getContext(), 514);
        this.labels[1] = ResourceUtils.getString(getContext(), 515);
        this.labels[2] = ResourceUtils.getString(getContext(), 516);
        this.labelsLong = new String[3];
        this.labelsLong[0] = ResourceUtils.getString(getContext(), 517);
        this.labelsLong[1] = ResourceUtils.getString(getContext(), 518);
        this.labelsLong[2] = ResourceUtils.getString(getContext(), 519);
        this.mode = 0;
        this.textPaint = new TextPaint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setDither(false);
        this.textPaint.setFilterBitmap(true);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setTypeface(getPaint().getTypeface());
        this.textPaint.setColor(ResourceUtils.getColor(context, android.R.attr.textColorPrimary));
        this.textPaint.setTextSize(getTextSize());
        int maxWidth = 0;
        for (int i = 0; i < 3; i++) {
            String item = this.labels[i];
            this.textPaint.getTextBounds(item, 0, item.length(), this.textBounds);
            if (this.textBounds.width() > maxWidth) {
                maxWidth = this.textBounds.width();
            }
        }
        this.maxLabelWidth = maxWidth;

        // The button's own text is only a space, so its base drawing shows no label; the visible
        // text comes from onDraw.
        setText(" ");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        int topPadding = getPaddingTop();
        int leftPadding = getPaddingLeft();
        int rightPadding = getPaddingRight();
        int bottomPadding = getPaddingBottom();
        int contentWidth = width - leftPadding - rightPadding;
        int contentHeight = height - topPadding - bottomPadding;

        // From here on, coordinates are relative to the padded content box, and anything wider is
        // cut off at the padding.
        canvas.clipRect(leftPadding, topPadding, width - rightPadding, height - bottomPadding);
        canvas.translate(leftPadding, topPadding);

        String text;
        if (contentWidth < this.maxLabelWidth) {
            text = this.labelsLong[this.mode];
        } else {
            text = this.labels[this.mode];
        }

        this.textPaint.getTextBounds(text, 0, text.length(), this.textBounds);
        // Centres the text and cancels the glyph's left bearing. A 100 px box with 60 px text
        // whose left bound is 2 gives dx = -2 + 20 = 18. Text wider than the box clamps the
        // centring term to 0.
        float dx = ((float) (-this.textBounds.left)) + Math.max(((float) (contentWidth - this.textBounds.width())) * 0.5f, 0.0f);
        float ascent = this.textPaint.ascent();
        // Baseline that centres ascent to descent: contentHeight 40, ascent -12 and descent 4 give
        // (40 - 12 - 4) / 2 + 12 = 24.
        float dy = ((((float) contentHeight) + ascent - this.textPaint.descent()) * 0.5f) - ascent;
        canvas.drawText(text, Math.max(dx, 0.0f), dy, this.textPaint);
    }

    public void setMode(int mode) {
        // Out-of-range values fall back to mode 0, keeping the array index in onDraw within 0..2.
        if (mode < 0 || mode > 2) {
            mode = 0;
        }
        if (mode != this.mode) {
            this.mode = mode;
            postInvalidate();
        }
    }
}
