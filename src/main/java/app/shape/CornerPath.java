/*
 * Static helpers that build a rectangle outline with only chosen corners rounded, plus a parser
 * that turns corner names into the bitmask the builder reads. Bit 1 is top-left, 2 is top-right, 4
 * is bottom-left and 8 is bottom-right.
 */
package app.shape;

import android.graphics.Path;
import android.graphics.RectF;

public abstract class CornerPath {
    /**
     * Reused as the oval for every arc. Because it is static, all calls share this one instance.
     */
    private static final RectF scratchRect = new RectF();

    /**
     * Adds a rectangle to the path, rounding the corners selected in cornerBits.
     * cornerSize is a percentage: 100 gives a radius of half the shorter side.
     */
    public static void addRoundRectCorners(Path path, RectF rect, int cornerSize, int cornerBits) {
        // For example, a 200x100 rectangle with cornerSize 50 gives r = 100 * 50 / 200 = 25 and an
        // arc box side d = 50.
        float r = (Math.min(rect.width(), rect.height()) * (float) cornerSize) / 200.0f;
        float d = 2.0f * r;
        // A zero or negative radius, which happens with cornerSize 0 or an empty rectangle, gives
        // a plain closed rectangle.
        if (r <= 0.0f) {
            path.moveTo(rect.left, rect.top);
            path.lineTo(rect.right, rect.top);
            path.lineTo(rect.right, rect.bottom);
            path.lineTo(rect.left, rect.bottom);
            path.close();
            return;
        }

        // The outline runs clockwise from the top-left. A square corner is drawn as two lines
        // through the corner point, so each straight edge still starts and ends r in from the
        // corner.
        boolean tl = (cornerBits & 1) != 0;
        if (tl) {
            path.moveTo(rect.left + r, rect.top);
        } else {
            path.moveTo(rect.left, rect.top);
        }
        path.lineTo(rect.right - r, rect.top);

        if ((cornerBits & 2) != 0) {
            RectF oval = scratchRect;
            oval.set(rect.right - d, rect.top, rect.right, rect.top + d);
            // Sweeps 90 degrees from the top edge (-90) down to the right edge.
            path.arcTo(oval, -90.0f, 90.0f);
        } else {
            path.lineTo(rect.right, rect.top);
            path.lineTo(rect.right, rect.top + r);
        }
        path.lineTo(rect.right, rect.bottom - r);

        if ((cornerBits & 8) != 0) {
            RectF oval = scratchRect;
            oval.set(rect.right - d, rect.bottom - d, rect.right, rect.bottom);
            path.arcTo(oval, 0.0f, 90.0f);
        } else {
            path.lineTo(rect.right, rect.bottom);
            path.lineTo(rect.right - r, rect.bottom);
        }
        path.lineTo(rect.left + r, rect.bottom);

        if ((cornerBits & 4) != 0) {
            RectF oval = scratchRect;
            oval.set(rect.left, rect.bottom - d, rect.left + d, rect.bottom);
            path.arcTo(oval, 90.0f, 90.0f);
        } else {
            path.lineTo(rect.left, rect.bottom);
            path.lineTo(rect.left, rect.bottom - r);
        }
        path.lineTo(rect.left, rect.top + r);

        // The top-left corner is drawn last. Its arc ends at the point where moveTo started, and
        // if that corner is square, close() draws the final segment into the corner.
        if (tl) {
            RectF oval = scratchRect;
            oval.set(rect.left, rect.top, rect.left + d, rect.top + d);
            path.arcTo(oval, 180.0f, 90.0f);
        }
        path.close();
    }

    /**
     * Parses a comma-separated list of corner names ("tl", "tr", "bl", "br") into a bitmask.
     */
    public static int parseCorners(String corners) {
        // corners must be non-null. Unknown names are ignored and repeated names set the same bit
        // again. For example, "tl, br" gives 1 | 8 = 9.
        int mask = 0;
        String[] parts = corners.split(",");
        if (parts != null && parts.length > 0) {
            for (String part : parts) {
                String trimmed = part.trim();
                if (trimmed.equals("tl")) mask |= 1;
                else if (trimmed.equals("tr")) mask |= 2;
                else if (trimmed.equals("bl")) mask |= 4;
                else if (trimmed.equals("br")) mask |= 8;
            }
        }
        return mask;
    }
}
