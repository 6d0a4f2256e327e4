/*
 * Shows a list of text entries drawn by a GraphicEmojiObject, with a ValueLabel drawn over it. The
 * view owns one RecentList. Every method that changes the list then passes it to the renderer with
 * setStringList and calls postInvalidate, so the next onDraw shows the change. Hue, alpha and
 * spacing live only in the renderer, and the getters read them back from there.
 */
package app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import app.curve.ValueLabel;
import app.shape.EmojiTextUtils;
import app.shape.GraphicEmojiObject;
import app.shape.RecentList;
import app.stringkeys.ResourceUtils;
import lib.widget.ViewUtils;

class PageSearchView extends View {

    private final GraphicEmojiObject renderer;
    private final int padding;
    private final ValueLabel overlay;
    private final RecentList matches;

    public PageSearchView(Context context) {
        super(context);

        matches = new RecentList();

        renderer = new GraphicEmojiObject(context);
        renderer.resetLockRatio(true);
        renderer.setPendingUpdate(true);

        // Vertical inset of 4 dp in pixels, applied above and below the renderer's bounds in
        // onDraw.
        padding = ResourceUtils.dpToPx(context, 4);

        overlay = new ValueLabel(context);
    }

    public static boolean supportsHighlight() {
        return EmojiTextUtils.SDK_AT_LEAST_26;
    }

    /**
     * Returns true only when addParsed accepts the query. On false the renderer is not updated and
     * no redraw is posted.
     */
    public boolean search(String query) {
        if (matches.addParsed(query)) {
            renderer.setStringList(matches);
            postInvalidate();
            return true;
        }
        return false;
    }

    public int matchCount() {
        return matches.size();
    }

    /**
     * Reads the list back from the renderer, not from the matches field.
     */
    public RecentList getMatches() {
        return renderer.getStringList();
    }

    public int getHue() {
        return renderer.getHue();
    }

    public int getEmojiAlpha() {
        return renderer.getAlpha();
    }

    public int getSpacing() {
        return renderer.getSpacing();
    }

    /**
     * EmojiTextUtils splits the span into the matches list before the list goes to the renderer
     * and a redraw is posted.
     */
    public void highlight(CharSequence span, boolean render) {
        EmojiTextUtils.segmentText(matches, span, render);
        renderer.setStringList(matches);
        postInvalidate();
    }

    /**
     * Drops only the last entry, and redraws only when removeLast returns true.
     */
    public void clear() {
        if (matches.removeLast()) {
            renderer.setStringList(matches);
            postInvalidate();
        }
    }

    public void setMatches(RecentList array) {
        matches.copyFrom(array);
        renderer.setStringList(matches);
        postInvalidate();
    }

    /**
     * The hue is stored in the renderer, which is also what getHue returns.
     */
    public void setHue(int hue) {
        renderer.setHue(hue);
        postInvalidate();
    }

    void setEmojiAlpha(int alpha) {
        renderer.setAlpha(alpha);
        postInvalidate();
    }

    public void setSpacing(int spacing) {
        renderer.setSpacing(spacing);
        postInvalidate();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        ViewUtils.setSoftwareLayerIfAccelerated(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();
        // Uses the full width but insets top and bottom by padding. For a 100 px tall view with 8
        // px padding, the renderer spans y 8 to 92.
        renderer.setBounds(0, padding, width, height - padding);
        renderer.draw(canvas, true, false);
        // The overlay label gets the same value that getEmojiAlpha returns.
        overlay.drawLabel(canvas, width, height, renderer.getAlpha());
    }
}
