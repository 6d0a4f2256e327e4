package app.geometry;

import android.graphics.PointF;

/**
 * Control points of the smooth cubic spline through a row of points.
 */
public abstract class BezierUtils {

    /**
     * Fills controls[0] and controls[1] with the first and second control point of each of the
     * knots.length - 1 segments, so that the curve runs through every knot with continuous first
     * and second derivatives. False when there are fewer than two knots.
     */
    public static boolean computeControls(PointF[] knots, PointF[][] controls) {
        // n is the number of segments between consecutive knots.
        int n = knots.length - 1;
        if (n < 1) {
            return false;
        }
        PointF[] first = new PointF[n];
        PointF[] second = new PointF[n];
        if (n == 1) {
            // With one segment, the controls sit at one and two thirds of the straight line. Knots
            // (0,0) and (3,3) give (1,1) and (2,2).
            first[0] = new PointF((2 * knots[0].x + knots[1].x) / 3, (2 * knots[0].y + knots[1].y) / 3);
            second[0] = new PointF(2 * first[0].x - knots[0].x, 2 * first[0].y - knots[0].y);
        } else {
            float[] rx = new float[n];
            float[] ry = new float[n];
            // Interior rows of the system: 4 * knot[i] + 2 * knot[i + 1].
            for (int i = 1; i < n - 1; i++) {
                rx[i] = 4 * knots[i].x + 2 * knots[i + 1].x;
                ry[i] = 4 * knots[i].y + 2 * knots[i + 1].y;
            }
            // The end rows match the 2 and 3.5 diagonal entries that solve uses for the first and
            // last unknowns.
            rx[0] = knots[0].x + 2 * knots[1].x;
            ry[0] = knots[0].y + 2 * knots[1].y;
            rx[n - 1] = (8 * knots[n - 1].x + knots[n].x) / 2;
            ry[n - 1] = (8 * knots[n - 1].y + knots[n].y) / 2;
            // x and y are independent systems with the same matrix.
            float[] x = solve(rx);
            float[] y = solve(ry);
            for (int i = 0; i < n; i++) {
                first[i] = new PointF(x[i], y[i]);
                // Each second control mirrors the next segment's first control about their shared
                // knot, which keeps the tangent continuous. The last one is the midpoint of the
                // end knot and its first control.
                second[i] = i < n - 1
                        ? new PointF(2 * knots[i + 1].x - x[i + 1], 2 * knots[i + 1].y - y[i + 1])
                        : new PointF((knots[n].x + x[n - 1]) / 2, (knots[n].y + y[n - 1]) / 2);
            }
        }
        controls[0] = first;
        controls[1] = second;
        return true;
    }

    // The tridiagonal system with 2, 4, ..., 4, 3.5 on the diagonal and 1 beside it.
    private static float[] solve(float[] rhs) {
        // Forward elimination and back substitution. tmp holds the eliminated off-diagonal factor
        // of each row. n is at least 2 here.
        int n = rhs.length;
        float[] x = new float[n];
        float[] tmp = new float[n];
        float b = 2;
        x[0] = rhs[0] / b;
        for (int i = 1; i < n; i++) {
            tmp[i] = 1 / b;
            b = (i < n - 1 ? 4.0f : 3.5f) - tmp[i];
            x[i] = (rhs[i] - x[i - 1]) / b;
        }
        for (int i = 1; i < n; i++) {
            x[n - i - 1] -= tmp[n - i] * x[n - i];
        }
        return x;
    }
}
