package geometry;

import android.graphics.PointF;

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
        for (int i = 0, j = n - 1; i < n; j = i++) {
            PointF a = polygon[i];
            PointF b = polygon[j];
            if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }
}
