/*
 * Renders a live preview of styled text inside a view. The text object holds all style state, and
 * the setters update it and request a redraw. Each draw sizes the font to the view height, scales
 * the text width to match and draws an overlay label on top. Only the first line of the label text
 * is previewed.
 */
package app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.Map;

import app.curve.ValueLabel;
import app.shape.FontFace;
import app.shape.GraphicTextObject;
import app.shape.ShapeGradient;
import app.stringkeys.ResourceUtils;
import lib.widget.ViewUtils;

/**
 * Preview view: each setter forwards one value to the text object's setter of the same name
 * (setTextAlpha and setTextBackgroundColor to setAlpha and setBackgroundColor, names kept apart
 * from View's own), then schedules a redraw.
 */
class EditorView extends View {
    /**
     * Owned by this view and created in the constructor with a padding of 2 on each axis; onDraw
     * sets its font size and bounds on every frame.
     */
    private final GraphicTextObject editor;
    /**
     * Drawn after the text, using the text object's alpha.
     */
    private final ValueLabel overlay;

    public EditorView(Context ctx) {
        super(ctx);
        editor = new GraphicTextObject(ctx);
        editor.resetLockRatio(true);
        editor.setPendingUpdate(true);
        editor.setPaddingX(2);
        editor.setPaddingY(2);
        editor.setBackgroundRound(0);
        overlay = new ValueLabel(ctx);
    }

    public void setBackgroundBlur(int value) {
        editor.setBackgroundBlur(value);
        postInvalidate();
    }
    public void setInnerShadowAngle(int value) {
        editor.setInnerShadowAngle(value);
        postInvalidate();
    }
    public void setInnerShadowBlur(int value) {
        editor.setInnerShadowBlur(value);
        postInvalidate();
    }
    public void setInnerShadowColor(int value) {
        editor.setInnerShadowColor(value);
        postInvalidate();
    }
    public void setInnerShadowDistance(int value) {
        editor.setInnerShadowDistance(value);
        postInvalidate();
    }
    public void setOutlineBlur(int value) {
        editor.setOutlineBlur(value);
        postInvalidate();
    }
    public void setShadowAngle(int value) {
        editor.setShadowAngle(value);
        postInvalidate();
    }
    public void setShadowBlur(int value) {
        editor.setShadowBlur(value);
        postInvalidate();
    }
    public void setShadowColor(int value) {
        editor.setShadowColor(value);
        postInvalidate();
    }
    public void setShadowDistance(int value) {
        editor.setShadowDistance(value);
        postInvalidate();
    }
    public void setLabel(String text, Map extras) {
        // Only the first line of the trimmed text is shown; for example, "\n Sale\nToday" trims to
        // "Sale\nToday" and previews "Sale". An empty first line shows the hint string without
        // extras.
        String[] lines = text.trim().split("\n");
        String label = lines != null && lines.length > 0 ? lines[0] : "";
        if (label.isEmpty()) {
            String hint = ResourceUtils.getString(getContext(), 177);
            editor.setText(hint, null, -1, false);
        } else {
            editor.setText(label, extras, -1, false);
        }
        postInvalidate();
    }
    public void setTextAlign(int value) {
        editor.setTextAlign(value);
        postInvalidate();
    }
    public void setTextAlpha(int value) {
        editor.setAlpha(value);
        postInvalidate();
    }
    public void setTextBackgroundColor(ShapeGradient value) {
        editor.setBackgroundColor(value);
        postInvalidate();
    }
    public void setTextBlur(int value) {
        editor.setTextBlur(value);
        postInvalidate();
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applied on every attach, so the layer choice is reapplied if the view is added again.
        ViewUtils.setSoftwareLayerIfAccelerated(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float viewW = getWidth();
        float viewH = getHeight();

        editor.setFontSize(viewH);
        editor.onReset();
        // The text width is scaled by viewH / boundsHeight so it keeps its aspect ratio at the
        // view's height; for example, width 200, bounds height 50 and a 40-pixel view give textW
        // 160.
        float textW = editor.getWidth() * viewH / editor.getBoundsHeight();
        // In RTL layout, text narrower than the view is right-aligned: viewW 300 and textW 160
        // give offsetX 140. Wider text starts at 0.
        float offsetX = (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL && textW < viewW)
                ? viewW - textW : 0;
        editor.setBounds(offsetX, 0, offsetX + textW, viewH);
        editor.draw(canvas, true, false);
        overlay.drawLabel(canvas, viewW, viewH, editor.getAlpha());
    }
    public void setFillColor(ShapeGradient value) {
        editor.setFillColor(value);
        postInvalidate();
    }
    public void setFont(FontFace value) {
        editor.setFont(value);
        postInvalidate();
    }
    public void setFontStyle(int value) {
        editor.setFontStyle(value);
        postInvalidate();
    }
    public void setFontVectorMode(boolean value) {
        editor.setFontVectorMode(value);
        postInvalidate();
    }
    public void setLetterSpacing(int value) {
        editor.setLetterSpacing(value);
        postInvalidate();
    }
    public void setLineHeight(int value) {
        editor.setLineHeight(value);
        postInvalidate();
    }
    public void setOutlineColor(ShapeGradient value) {
        editor.setOutlineColor(value);
        postInvalidate();
    }
    public void setOutlineSize(int value) {
        editor.setOutlineSize(value);
        postInvalidate();
    }
    public void setVerticalAlign(int value) {
        editor.setVerticalAlign(value);
        postInvalidate();
    }
}
