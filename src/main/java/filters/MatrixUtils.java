package filters;

import android.graphics.Matrix;

/**
 * Matrix helpers for the perspective and warp filters.
 */
public abstract class MatrixUtils {
    /**
     * Shared scratch arrays; the method is synchronized so concurrent calls do not overwrite each
     * other's points.
     */
    private static final float[] src = new float[8];
    private static final float[] dst = new float[8];

    /**
     * Sets matrix to map the rectangle (x, y, width, height) onto the quad given as top-left,
     * top-right, bottom-left and bottom-right corners.
     */
    public static synchronized boolean mapRectToQuad(Matrix matrix, float x, float y, float width, float height,
                                                     float x0, float y0, float x1, float y1,
                                                     float x2, float y2, float x3, float y3) {
        src[0] = x;
        src[1] = y;
        src[2] = x + width;
        src[3] = y;
        src[4] = x + width;
        src[5] = y + height;
        src[6] = x;
        src[7] = y + height;
        dst[0] = x0;
        dst[1] = y0;
        dst[2] = x1;
        dst[3] = y1;
        // The rectangle's corners run clockwise, so the quad's bottom-right (x3, y3) comes before
        // its bottom-left (x2, y2).
        dst[4] = x3;
        dst[5] = y3;
        dst[6] = x2;
        dst[7] = y2;
        // False when no mapping can be built.
        return matrix.setPolyToPoly(src, 0, dst, 0, 4);
    }
}
