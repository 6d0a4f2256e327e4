package geometry;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Geometry helpers for polygons given as point arrays.
 */
public abstract class PolygonHitTest {

    /**
     * Even-odd test: true when the point lies inside the polygon. Fewer than three points never
     * contain anything.
     */
    public static boolean isInside(float x, float y, PointF[] polygon) {
        boolean inside = false;
        int n = polygon.length;
        if (n < 3) {
            return false;
        }
        // j trails i, so each pass tests the edge from the previous point, starting with the
        // closing edge.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            PointF a = polygon[i];
            PointF b = polygon[j];
            // The first check skips horizontal edges, so b.y - a.y is never zero in the division;
            // points exactly on an edge may count either way.
            if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Sets bounds to the box around a width x height rectangle rotated by degrees about its
     * centre, with its top-left corner at the origin.
     */
    public static void computeRotatedBounds(RectF bounds, float width, float height, float degrees) {
        double rad = Math.toRadians(degrees);
        float cos = (float) Math.abs(Math.cos(rad));
        float sin = (float) Math.abs(Math.sin(rad));
        // Absolute values keep the size non-negative in every quadrant, e.g. 90 degrees swaps
        // width and height.
        bounds.set(0, 0, width * cos + height * sin, width * sin + height * cos);
    }

    /**
     * Puts width and height scaled by percent (100 keeps them) into out, at least 1 and, keeping
     * the aspect ratio, at most maxSide on the longer side.
     */
    public static void computeScaledSize(int width, int height, float percent, int maxSide, int[] out) {
        float scale = percent / 100.0f;
        int longer = Math.max(width, height);
        if (longer * scale > maxSide) {
            scale = (float) maxSide / longer;
        }
        // The minimum of 1 keeps a tiny percent from giving a zero size.
        out[0] = Math.max(1, Math.round(width * scale));
        out[1] = Math.max(1, Math.round(height * scale));
    }
}
