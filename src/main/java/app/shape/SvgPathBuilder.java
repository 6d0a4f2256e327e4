/*
 * Builds SVG path data text step by step. Moves are absolute "M" commands, while lines and
 * quadratic curves are relative "l" and "q" commands, with every number cut to two decimals. lastX
 * and lastY hold the pen position as the sum of the numbers actually written, so later relative
 * values match the text. toPath parses the text with PathParser. loadPath replaces the text and
 * can recover the end point from it.
 */
package app.shape;

import android.graphics.Path;
import android.graphics.PathMeasure;

public class SvgPathBuilder {
    private final StringBuilder buffer = new StringBuilder();

    private float lastX;
    private float lastY;

    public SvgPathBuilder() {
    }

    /**
     * Copies both the text and the pen position.
     */
    public SvgPathBuilder(SvgPathBuilder other) {
        buffer.delete(0, buffer.length());
        buffer.append(other.toString());

        lastX = other.lastX;
        lastY = other.lastY;
    }

    public void lineTo(float x, float y) {
        // Cuts toward zero at two decimals: a delta of 3.456 becomes 3.45, and -1.239 becomes
        // -1.23. The pen moves by the written value, so rounding error does not build up.
        float dx = (int) ((x - lastX) * 100) / (float) 100;
        float dy = (int) ((y - lastY) * 100) / (float) 100;

        lastX += dx;
        lastY += dy;

        buffer.append('l');
        buffer.append(dx);
        buffer.append(',');
        buffer.append(dy);
    }

    public void loadPath(String path, boolean restoreLast) {
        buffer.delete(0, buffer.length());
        buffer.append(path);

        if (restoreLast) {
            Path parsed = PathParser.parse(path);

            if (parsed != null) {
                PathMeasure pathMeasure = new PathMeasure(parsed, false);
                float[] pos = new float[2];

                // Each pass reads the end of the current contour, so after the loop pos holds the
                // end of the last one.
                do {
                    pathMeasure.getPosTan(pathMeasure.getLength(), pos, null);
                } while (pathMeasure.nextContour());

                lastX = pos[0];
                lastY = pos[1];
            } else {
                // Text that does not parse puts the pen at the origin.
                lastX = 0;
                lastY = 0;
            }
        } else {
            lastX = 0;
            lastY = 0;
        }
    }

    public void moveTo(float x, float y) {
        // Absolute coordinates, cut to two decimals the same way.
        float nx = (int) (x * 100) / (float) 100;
        float ny = (int) (y * 100) / (float) 100;

        lastX = nx;
        lastY = ny;

        buffer.append('M');
        buffer.append(nx);
        buffer.append(',');
        buffer.append(ny);
    }

    public void quadTo(float cx, float cy, float nx, float ny) {
        // control point is relative to the point before this segment
        float startX = lastX;
        float startY = lastY;
        float dx = (int) ((nx - startX) * 100) / (float) 100;
        float dy = (int) ((ny - startY) * 100) / (float) 100;

        lastX += dx;
        lastY += dy;

        buffer.append('q');
        // The control point is written relative to the segment's start, as SVG "q" requires.
        buffer.append((int) ((cx - startX) * 100) / (float) 100);
        buffer.append(',');
        buffer.append((int) ((cy - startY) * 100) / (float) 100);
        buffer.append(',');
        buffer.append(dx);
        buffer.append(',');
        buffer.append(dy);
    }

    public void clear() {
        // Empties the text only and keeps the tracked pen position.
        buffer.delete(0, buffer.length());
    }

    public Path toPath() {
        // Text that fails to parse gives an empty Path, never null.
        Path parsed = PathParser.parse(buffer.toString());
        if (parsed == null) {
            parsed = new Path();
        }
        return parsed;
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
