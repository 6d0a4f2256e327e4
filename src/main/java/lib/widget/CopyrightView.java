package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import app.stringkeys.ResourceUtils;

public class CopyrightView extends View {
    private final Paint paint;
    private final Paint.FontMetricsInt fontMetrics;
    /**
     * Height of one line: font-metrics bottom minus top at the text size set in the constructor.
     */
    private final int textHeight;
    /**
     * Two line heights plus the font's leading, matching the two-line path built in setCopyright.
     */
    private final int fullHeight;
    private Path copyrightPath;
    private Path fullPath;
    /**
     * One-line path width including one pixel of margin on each side; zero until setCopyright
     * runs.
     */
    private int textWidth;
    /**
     * Width of the two-line layout's first line; the second line is centered within it.
     */
    private int fullWidth;

    public CopyrightView(Context context) {
        super(context);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setDither(false);
        this.paint.setFilterBitmap(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(ResourceUtils.getColor(context, 16842806));
        this.paint.setTextSize(ResourceUtils.getTextSize(context));
        this.paint.setTypeface(Typeface.create("sans-serif-condensed", 0));
        this.fontMetrics = new Paint.FontMetricsInt();
        this.paint.getFontMetricsInt(this.fontMetrics);
        this.textHeight = this.fontMetrics.bottom - this.fontMetrics.top;
        this.fullHeight = this.fontMetrics.bottom - this.fontMetrics.top + this.fontMetrics.bottom - this.fontMetrics.top + this.fontMetrics.leading;
    }

    // Builds a one-line path and a two-line path (with the rights notice on its own line)
    public void setCopyright(int startYear, int endYear, String copyright) {
        String fullText1 = "Copyright © " + startYear;

        String fullText2 = fullText1;
        // When both years match, only the single year is printed, with no range.
        if (endYear != startYear) {
            fullText2 = fullText1 + '-' + endYear;
        }

        fullText2 = fullText2 + ' ' + copyright;
        String fullText = fullText2 + " All Rights Reserved.";
        Rect rect = new Rect();
        Path path = new Path();
        this.paint.getTextBounds(fullText, 0, fullText.length(), rect);
        // The two extra pixels, together with xOff placing the left glyph bound at x = 1, leave
        // one pixel of margin on each side.
        this.textWidth = rect.right - rect.left + 2;
        this.copyrightPath = new Path();
        path.reset();
        float xOff = (float) (-rect.left) + 1.0F;
        // A baseline at -top puts the top of the line box at y = 0.
        this.paint.getTextPath(fullText, 0, fullText.length(), xOff, -this.fontMetrics.top, path);
        this.copyrightPath.addPath(path);
        this.paint.getTextBounds(fullText2, 0, fullText2.length(), rect);
        this.fullWidth = rect.right - rect.left + 2;
        float xOff2 = (float) (-rect.left) + 1.0F;
        // rect is reused for the second line's bounds; 20 is the length of that literal.
        this.paint.getTextBounds("All Rights Reserved.", 0, 20, rect);
        this.fullPath = new Path();
        path.reset();
        this.paint.getTextPath(fullText2, 0, fullText2.length(), xOff2, -this.fontMetrics.top, path);
        this.fullPath.addPath(path);
        path.reset();
        // Puts the notice's left glyph edge at xOff2 plus half the spare width: with fullWidth 200
        // and a 120-pixel notice, it sits 40 pixels further right, centered.
        float deltaX = xOff2 - (float) rect.left + (float) (this.fullWidth - rect.width()) * 0.5F;
        Paint.FontMetricsInt fm = this.fontMetrics;
        // The second baseline sits one full line height plus leading below the first baseline at
        // -top.
        float offsetY = -fm.top * 2 + fm.bottom + (float) fm.leading;
        this.paint.getTextPath("All Rights Reserved.", 0, 20, deltaX, offsetY, path);
        this.fullPath.addPath(path);
        // The widths changed, so measurement must rerun as well as drawing.
        this.requestLayout();
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int paddingLeft = this.getPaddingLeft();
        int paddingRight = this.getPaddingRight();
        int paddingTop = this.getPaddingTop();
        int paddingBottom = this.getPaddingBottom();
        int actualWidth = this.getWidth() - paddingLeft - paddingRight;
        int actualHeight = this.getHeight() - paddingTop - paddingBottom;
        if (actualWidth > 0 && actualHeight > 0) {
            if (actualWidth >= this.textWidth) {
                // Before setCopyright, textWidth is 0, so this branch is taken and returns here
                // without drawing.
                if (this.copyrightPath == null) {
                    return;
                }

                canvas.translate((float) paddingLeft + (float) (actualWidth - this.textWidth) / 2.0F, (float) paddingTop + (float) (actualHeight - this.textHeight) / 2.0F);
                canvas.drawPath(this.copyrightPath, this.paint);
            } else {
                if (this.fullPath == null) {
                    return;
                }

                float scale = 1.0F;
                // The path only shrinks, never grows: with actualWidth 150 and fullWidth 200,
                // scale is 0.75 and deltaX is 0.
                if (actualWidth < this.fullWidth) {
                    scale = (float) actualWidth / (float) this.fullWidth;
                }

                float deltaX = (actualWidth - this.fullWidth * scale) / 2.0F;
                float deltaY = (actualHeight - this.fullHeight * scale) / 2.0F;
                canvas.translate((float) paddingLeft + deltaX, (float) paddingTop + deltaY);
                canvas.scale(scale, scale);
                canvas.drawPath(this.fullPath, this.paint);
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int paddingH = this.getPaddingLeft() + this.getPaddingRight();
        int paddingV = this.getPaddingTop() + this.getPaddingBottom();
        int contentHeight;
        // A mode that is neither exact nor at-most is unspecified, so the view requests its
        // one-line width and height.
        if (widthMode != Integer.MIN_VALUE && widthMode != 1073741824) {
            measuredWidth = this.textWidth + paddingH;
            contentHeight = this.textHeight;
        } else {
            // A bounded width too small for one line reserves the two-line height.
            contentHeight = measuredWidth < this.textWidth + paddingH ? this.fullHeight : this.textHeight;
        }

        int heightNeeded = contentHeight + paddingV;
        if (heightMode != Integer.MIN_VALUE && heightMode != 1073741824) {
            contentHeight = heightNeeded;
        } else {
            // An exact height is used as given; an at-most bound caps the needed height.
            contentHeight = heightMode == 1073741824 ? measuredHeight : Math.min(heightNeeded, measuredHeight);
        }

        this.setMeasuredDimension(measuredWidth, contentHeight);
    }
}
