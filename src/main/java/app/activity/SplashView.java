/*
 * An animated splash banner made of a title, a subtitle and an underlined footer line. The
 * constructor turns each of them into a vector path. It measures each text to derive the content
 * block's width and height and the footer's hit rectangle, then builds all paths in that content
 * space. Attaching to a window starts an animator whose progress value scales and fades the block
 * as it is drawn centred. onTouchEvent maps touches back into content space, so a press and
 * release inside the footer rectangle calls the listener.
 */
package app.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import java.text.DateFormat;

import lib.widget.ViewUtils;
import logging.Logger;
import app.stringkeys.ResourceUtils;
import app.resources.ThemeColors;

public class SplashView extends View {
    public interface SplashClickListener {
        void onActivated();
    }

    private final Path buttonPath;
    private final RectF buttonRect = new RectF();
    /**
     * Total height of title, gap, subtitle, gap and footer in pixels; rounded, it is also the
     * height the view asks for.
     */
    private final float contentHeight;
    private final float contentWidth;
    private SplashClickListener listener;
    /**
     * Animator output from 0 to 1, briefly above 1 because of the overshoot, used as both the
     * scale factor and the alpha factor.
     */
    private float progress;
    private final Paint accentPaint;
    /**
     * Set between a down event inside the footer rectangle and the matching up or cancel; while
     * set, the footer is drawn shrunk.
     */
    private boolean pressed;
    private final Paint titlePaint;
    private final Paint subtitlePaint;
    private final Paint linkPaint;
    private final Path titlePath;
    private final Path subtitlePath;
    private final Path linkPath;
    private final ValueAnimator animator;
    private final int measuredHeight;
    /**
     * Height of title, gap and subtitle only, used when the view is too short for the footer.
     */
    private final float textBlockHeight;

    public SplashView(Context context) {
        super(context);
        this.pressed = false;
        this.buttonPath = null;
        this.progress = 0.0f;
        // Runs 0 to 1 over 1500 ms after a 500 ms delay. The overshoot interpolator pushes
        // progress past 1 for a moment, so the text swells slightly before it settles.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
        this.animator = valueAnimator;
        valueAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        SplashView.this.progress = ((Float) animator.getAnimatedValue()).floatValue();
                        SplashView.this.invalidate();
                    }
                }
        );
        animator.setInterpolator(new OvershootInterpolator());
        animator.setStartDelay(500);
        animator.setDuration(1500);

        String label = ResourceUtils.getString(context, 1) + " 9.7.1";
        String footerText;
        try {
            // A fixed timestamp formatted in the medium date style of the app's locale. If
            // formatting fails, the footer shows a placeholder instead of a date.
            String date = DateFormat.getDateInstance(2, ResourceUtils.getLocale(context)).format(Long.valueOf(1702710544220L));
            footerText = "Google Play" + " - " + date;
        } catch (Exception e) {
            Logger.error(e);
            footerText = "Google Play" + " - " + "N/A";
        }
        int titleColor = ResourceUtils.getColor(context, ThemeColors.TITLE);
        int textColor = ResourceUtils.getColor(context, android.R.attr.textColorPrimary);
        // Style 0 is Typeface.NORMAL. The condensed face is given to every paint except the title
        // paint, which keeps its default face.
        Typeface typeface = Typeface.create("sans-serif-condensed", 0);
        Paint titlePaint = new Paint();
        titlePaint.setAntiAlias(true);
        titlePaint.setDither(false);
        titlePaint.setFilterBitmap(true);
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setColor(titleColor);
        titlePaint.setTextSize(ResourceUtils.spToPx(context, 26));
        this.titlePaint = titlePaint;
        Paint subtitlePaint = new Paint();
        subtitlePaint.setAntiAlias(true);
        subtitlePaint.setDither(false);
        subtitlePaint.setFilterBitmap(true);
        subtitlePaint.setStyle(Paint.Style.FILL);
        subtitlePaint.setColor(textColor);
        subtitlePaint.setTextSize((float) ResourceUtils.spToPx(context, 16));
        subtitlePaint.setTypeface(typeface);
        this.subtitlePaint = subtitlePaint;
        Paint linkTextPaint = new Paint();
        linkTextPaint.setAntiAlias(true);
        linkTextPaint.setDither(false);
        linkTextPaint.setFilterBitmap(true);
        linkTextPaint.setStyle(Paint.Style.FILL);
        linkTextPaint.setColor(textColor);
        linkTextPaint.setTextSize((float) ResourceUtils.spToPx(context, 15));
        linkTextPaint.setTypeface(typeface);
        this.linkPaint = linkTextPaint;
        Paint accentPaint = new Paint();
        accentPaint.setAntiAlias(true);
        accentPaint.setDither(false);
        accentPaint.setFilterBitmap(true);
        accentPaint.setStyle(Paint.Style.FILL);
        accentPaint.setColor(-47872);
        accentPaint.setTextSize((float) ResourceUtils.spToPx(context, 14));
        accentPaint.setTypeface(typeface);
        this.accentPaint = accentPaint;

        // One Rect serves all three measurements, so each result is copied into locals before the
        // next call overwrites it.
        Rect bounds = new Rect();
        this.titlePaint.getTextBounds(label, 0, label.length(), bounds);
        int titleLeft = bounds.left;
        int titleTop = bounds.top;
        int titleWidth = bounds.width();
        int titleHeight = bounds.height();

        this.subtitlePaint.getTextBounds("by Example Labs", 0, "by Example Labs".length(), bounds);
        int subTitleLeft = bounds.left;
        int subTitleTop = bounds.top;
        int subTitleWidth = bounds.width();
        int subTitleHeight = bounds.height();

        this.linkPaint.getTextBounds(footerText, 0, footerText.length(), bounds);
        int footLeft = bounds.left;
        int footTop = bounds.top;
        int footerWidth = bounds.width();
        int footerHeight = bounds.height();

        int titleGap = ResourceUtils.spToPx(context, 8);
        int footerGap = ResourceUtils.spToPx(context, 16);
        // 1.0 scaled by density. It sets the underline thickness and extends the footer hit
        // rectangle upward.
        float startX = ResourceUtils.scaleByDensity(context, 1.0f);

        this.contentWidth = Math.max(titleWidth, footerWidth);
        // Example: a 40 px title, 8 px gap, 20 px subtitle, 16 px gap and 18 px footer give a
        // contentHeight of 102 and a textBlockHeight of 68.
        this.contentHeight = (((float) (titleHeight + titleGap + subTitleHeight)) + footerGap) + footerHeight;
        this.textBlockHeight = titleHeight + titleGap + subTitleHeight;
        this.measuredHeight = Math.round(this.contentHeight);

        float halfFooterWidth = ((float) footerWidth) / 2.0f;
        float startY = ((float) footerHeight) / 2.0f;

        // The footer hit rectangle in content coordinates: centred horizontally, ending at the
        // block's bottom, and two startX units taller than the footer text.
        this.buttonRect.left = (this.contentWidth - ((float) footerWidth)) / 2.0f;
        this.buttonRect.top = this.contentHeight - ((float) footerHeight) - (startX * 2.0f);
        this.buttonRect.right = this.buttonRect.left + ((float) footerWidth);
        this.buttonRect.bottom = this.contentHeight;

        Path path = new Path();
        // Subtracting the bounds' left and top offsets puts the title's glyph box at the top of
        // the block, centred horizontally.
        this.titlePaint.getTextPath(label, 0, label.length(), ((this.contentWidth - ((float) titleWidth)) / 2.0f) - ((float) titleLeft), (float) (-titleTop), path);
        this.titlePath = new Path();
        this.titlePath.addPath(path);

        path.reset();
        // The subtitle's glyph box starts at titleHeight + titleGap, centred the same way.
        this.subtitlePaint.getTextPath("by Example Labs", 0, "by Example Labs".length(), ((this.contentWidth - ((float) subTitleWidth)) / 2.0f) - ((float) subTitleLeft), (float) (titleHeight + titleGap - subTitleTop), path);
        this.subtitlePath = new Path();
        this.subtitlePath.addPath(path);

        path.reset();
        // The footer is built around its own centre so onDraw can translate to the hit rectangle's
        // centre and scale the press effect about it. The rectangle added below is the underline,
        // startX thick, placed just under the text.
        this.linkPaint.getTextPath(footerText, 0, footerText.length(), (-halfFooterWidth) - ((float) footLeft), (-startY) - ((float) footTop), path);
        this.linkPath = new Path();
        this.linkPath.addPath(path);
        this.linkPath.addRect(-halfFooterWidth, startY, halfFooterWidth, startY + startX, Path.Direction.CW);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Failures starting or cancelling the animator are logged rather than thrown from the
        // lifecycle callbacks.
        try {
            this.animator.start();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            this.animator.cancel();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float finalScale;
        int width = getWidth();
        int height = getHeight();
        if (width > 0 && height > 0) {
            // If the footer does not fit, only title and subtitle are centred, using
            // textBlockHeight. If even those do not fit, nothing is drawn.
            if (((float) height) < this.contentHeight) {
                boolean smallScreen = ((float) height) >= this.textBlockHeight;
                if (!smallScreen) {
                    return;
                }
                finalScale = this.textBlockHeight;
            } else {
                finalScale = this.contentHeight;
            }
            // Centres the scaled block: width 500, contentWidth 200 and progress 0.5 give a left
            // offset of (500 - 100) / 2 = 200.
            canvas.translate((((float) width) - (this.contentWidth * this.progress)) / 2.0f, (((float) height) - (finalScale * this.progress)) / 2.0f);
            canvas.scale(this.progress, this.progress);
            // Clamped because the overshoot can push progress above 1 and the product past 255.
            int alpha = Math.min(Math.max((int) (this.progress * 255.0f), 0), 255);
            this.titlePaint.setAlpha(alpha);
            canvas.drawPath(this.titlePath, this.titlePaint);
            // The subtitle is drawn at 60 % of the shared alpha.
            this.subtitlePaint.setAlpha((int) (((float) alpha) * 0.6f));
            canvas.drawPath(this.subtitlePath, this.subtitlePaint);
            if (this.buttonPath != null) {
                canvas.drawPath(this.buttonPath, this.accentPaint);
            }
            // The footer is drawn only when the whole block fits, matching onTouchEvent, which
            // ignores touches otherwise.
            if (((float) height) >= this.contentHeight) {
                canvas.translate(this.buttonRect.centerX(), this.buttonRect.centerY());
                if (this.pressed) {
                    canvas.scale(0.9f, 0.9f);
                }
                this.linkPaint.setAlpha(alpha);
                canvas.drawPath(this.linkPath, this.linkPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for the rounded content height and only the suggested minimum width, each resolved
        // against its spec by ViewUtils.resolveSize.
        setMeasuredDimension(ViewUtils.resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec), ViewUtils.resolveSize(this.measuredHeight, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean onTouchEvent;
        switch (motionEvent.getActionMasked()) {
            // Action 0 is ACTION_DOWN, 1 is ACTION_UP and 3 is ACTION_CANCEL.
            case 0:
                float pointerX = motionEvent.getX();
                float pointerY = motionEvent.getY();
                int width = getWidth();
                float currentHeight = (float) getHeight();
                if (currentHeight < this.contentHeight) {
                    return false;
                }
                // Removes the centring offset used at full scale to get content coordinates.
                // Progress is not factored in, so this matches the drawn footer once progress has
                // settled at 1.
                if (!this.buttonRect.contains(pointerX - ((((float) width) - this.contentWidth) / 2.0f), pointerY - ((currentHeight - this.contentHeight) / 2.0f))) {
                    onTouchEvent = super.onTouchEvent(motionEvent);
                    break;
                }
                this.pressed = true;
                invalidate();
                // Consuming the down event is what delivers the later up or cancel to this view.
                onTouchEvent = true;
                break;
            case 1:
                if (!this.pressed) {
                    onTouchEvent = super.onTouchEvent(motionEvent);
                    break;
                }
                this.pressed = false;
                float pointerX2 = motionEvent.getX();
                float pointerY2 = motionEvent.getY();
                int width2 = getWidth();
                int height = getHeight();
                // The listener fires only if the release is still inside the rectangle, so sliding
                // off cancels the click; anything it throws is logged.
                if (this.buttonRect.contains(pointerX2 - ((((float) width2) - this.contentWidth) / 2.0f), pointerY2 - ((((float) height) - this.contentHeight) / 2.0f)) && this.listener != null) {
                    try {
                        this.listener.onActivated();
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
                invalidate();
                onTouchEvent = true;
                break;
            case 3:
                // Cancel clears the press state, then falls through to the default handling.
                this.pressed = false;
                invalidate();
                // fall through
            default:
                onTouchEvent = super.onTouchEvent(motionEvent);
                break;
        }
        return onTouchEvent;
    }

    public void setOnEventListener(SplashClickListener splashClickListener) {
        this.listener = splashClickListener;
    }
}
