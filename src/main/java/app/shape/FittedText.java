/*
 * Draws one piece of text scaled uniformly into a width-by-height box, either a plain string or a
 * ReplacementSpan over a range of a CharSequence. drawFitted takes the smaller of the width-fit
 * and height-fit scales, then either shifts the text vertically (width-bound) or centres it
 * horizontally (height-bound). The caller's colour filter is set on the shared paint only while
 * drawing and cleared afterwards. drawSpan instead draws the span unscaled at a position the
 * caller gives, and does nothing for plain text.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.ReplacementSpan;

public class FittedText {

    /**
     * Reused between draws; getSize fills it with the span's metrics, whose ascent and bottom give
     * the line height used for fitting.
     */
    private final Paint.FontMetricsInt spanMetrics = new Paint.FontMetricsInt();

    /**
     * Reused by the plain-text path to hold the ink bounds of the string.
     */
    private final Rect textBounds = new Rect();

    private final ReplacementSpan span;
    private final CharSequence spanText;
    private final int spanStart;
    private final int spanEnd;

    public final String text;
    /**
     * Always -1: it is set at declaration and neither constructor changes it.
     */
    public final int index = -1;

    /**
     * Plain-text form: span stays null, so drawFitted measures and draws text itself and drawSpan
     * does nothing.
     */
    public FittedText(String text) {
        this.text = text;

        this.span = null;
        this.spanText = null;
        this.spanStart = 0;
        this.spanEnd = 0;
    }

    public FittedText(String text, ReplacementSpan span, CharSequence spanText, int spanStart, int spanEnd) {
        this.text = text;

        this.span = span;
        this.spanText = spanText;
        this.spanStart = spanStart;
        this.spanEnd = spanEnd;
    }

    public void drawFitted(Canvas canvas, float width, float height, ColorFilter filter, Paint textPaint) {

        if (span != null) {

            final int spanWidth = span.getSize(textPaint, spanText, spanStart, spanEnd, spanMetrics);
            // targetWidth holds the line height, bottom minus the negative ascent; for example
            // ascent -20 and bottom 5 give 25.
            final int targetWidth = spanMetrics.bottom - spanMetrics.ascent;

            float scale = width / spanWidth;
            float offsetX = 0.0f;
            float offsetY = 0.0f;

            // Picks the smaller scale. Box 200x50, span 400 wide, line height 25: width scale 0.5
            // is below height scale 2, so the text is width-bound; with ascent -20 and bottom 5,
            // offsetY = 50 - 10 - 10 = 30, putting the baseline at 30 + 0.5*20 = 40, the same as
            // 2*20 at full height.
            if (scale < height / targetWidth) {
                // keeps the baseline where the height-fitted text would have it
                offsetY = height + scale * spanMetrics.ascent - height / targetWidth * spanMetrics.bottom;
            } else {
                // Height-bound: a span 50 wide in the same box gives width scale 4, so scale
                // becomes 2 and the 100-wide result is centred with offsetX = (200 - 100) / 2 =
                // 50.
                scale = height / targetWidth;
                offsetX = width - scale * spanWidth;
                offsetX /= 2.0f;
            }

            canvas.save();
            canvas.translate(offsetX, offsetY);
            canvas.scale(scale, scale);
            textPaint.setColorFilter(filter);
            // Drawn in scaled space with top 0, baseline at -ascent and bottom at bottom, so the
            // unscaled line spans 0 to the line height.
            span.draw(canvas, spanText, spanStart, spanEnd, 0.0f, 0, -spanMetrics.ascent, spanMetrics.bottom, textPaint);
            // Clears the filter again so the caller's paint does not keep it for later draws.
            textPaint.setColorFilter(null);
            canvas.restore();

        } else {

            final int textLength = text.length();

            textPaint.getTextBounds(text, 0, textLength, textBounds);

            Paint.FontMetrics metrics = textPaint.getFontMetrics();

            // Plain text is fitted by its ink width but by the font's full line height, not the
            // ink height.
            int spanWidth = textBounds.width();
            float targetWidth = metrics.bottom - metrics.ascent;

            float scale = width / spanWidth;
            float offsetX = 0.0f;
            float offsetY = 0.0f;

            if (scale < height / targetWidth) {
                offsetY = height + scale * metrics.ascent - height / targetWidth * metrics.bottom;
            } else {
                scale = height / targetWidth;
                offsetX = width - scale * spanWidth;
                offsetX /= 2.0f;
            }

            // Ink can start right of the drawing origin; subtracting the scaled left edge moves
            // the first inked pixel to offsetX.
            offsetX -= scale * textBounds.left;

            canvas.save();
            canvas.translate(offsetX, offsetY);
            canvas.scale(scale, scale);
            textPaint.setColorFilter(filter);
            canvas.drawText(text, 0, textLength, 0.0f, -metrics.ascent, textPaint);
            textPaint.setColorFilter(null);
            canvas.restore();
        }
    }

    /**
     * Unscaled draw at the caller's x and line positions; plain-text objects draw nothing here.
     */
    public void drawSpan(Canvas canvas, float x, int top, int y, int bottom, Paint textPaint) {
        if (span != null) {
            span.draw(canvas, spanText, spanStart, spanEnd, x, top, y, bottom, textPaint);
        }
    }

    @Override
    public String toString() {
        // Span objects report the covered range of spanText instead of text.
        return span != null ? spanText.subSequence(spanStart, spanEnd).toString() : text;
    }
}
