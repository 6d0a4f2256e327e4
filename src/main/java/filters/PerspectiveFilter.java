/*
 * Lets the user drag a four-corner guide and then warps the image so a rectangle maps onto that
 * quadrilateral, with a flip toggle and a separate apply and undo step. The PerspectiveGuide
 * overlay supplies the corners. syncParams and apply both rebuild the shared matrix from them
 * through updateMatrix, which also moves the guide's center to the warped image center. Until
 * apply is pressed, apply only copies the source into the preview; afterwards the matrix values go
 * to the native perspective routine. The flipped, applied and pointsSet flags decide which buttons
 * are enabled, and onReset clears them.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.shape.BaseShape;
import app.shape.PerspectiveGuide;

import filter.ImageFilter;

import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;

import app.stringkeys.ResourceUtils;

import app.resources3.DrawableIds;

public class PerspectiveFilter extends ImageFilter {

    private final PerspectiveGuide control;
    private final Paint            paint   = createPaint();
    private final Matrix           matrix  = new Matrix();
    /**
     * flipped picks the source rectangle in updateMatrix, applied switches apply between copying
     * and warping, and pointsSet turns true only once syncParams has run.
     */
    private boolean                flipped = false, applied = false, pointsSet = false;

    public PerspectiveFilter(Context context, String name, String folder) {
        super(context, name, folder);
        control = new PerspectiveGuide(context, 1);
    }

    @Override
    public int getFlags() {
        return 0x341;
    }

    @Override
    public int getButtonCount() {
        return 3;
    }

    @Override
    public int getButtonIcon(int index) {
        if (index == 0) {
            return DrawableIds.ic_flip;
        } else if (index == 1) {
            return DrawableIds.ic_undo;
        } else if (index == 2) {
            return DrawableIds.ic_apply;
        }
        return 0;
    }

    @Override
    public String getButtonText(Context context, int index) {
        return "";
    }

    @Override
    public boolean isButtonEnabled(int index) {
        // Flip is always available; undo is offered only while the warp is applied, and apply only
        // when it is not yet applied and syncParams has set the points.
        if (index == 0) {
            return true;
        } else if (index == 1) {
            return applied;
        } else if (index == 2) {
            return !applied && pointsSet;
        } else {
            return false;
        }
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    public boolean hasEffect() {
        return applied;
    }

    @Override
    public boolean isButtonSelected(int index) {
        if (index == 0) {
            return flipped;
        }
        return false;
    }

    @Override
    public int onButtonClick(int index) {
        if (index == 0) {
            flipped = !flipped;
            // Flipping changes the source rectangle of the matrix, so a different code is returned
            // when the warp is already applied than when it is not.
            if (applied) {
                return 19;
            } else {
                return 1;
            }
        } else if (index == 1) {
            applied = false;
            return 10;
        } else if (index == 2) {
            applied = true;
            return 18;
        }
        return 0;
    }

    @Override
    public int syncParams(int w, int h) {
        updateMatrix(w, h);
        pointsSet = true;
        return 1;
    }

    @Override
    protected void onReset() {
        flipped = false;
        applied = false;
        pointsSet = false;
        matrix.reset();
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap preview, boolean is_preview) {
        if (applied) {
            final boolean is_realtime = isRealtime();
            // The matrix is rebuilt from the current corners and this bitmap's size instead of
            // reusing the result of the last syncParams call.
            updateMatrix(bitmap.getWidth(), bitmap.getHeight());
            float[] m = new float[9];
            // Matrix.getValues writes the 3x3 matrix in row-major order into the nine floats
            // handed to the native call.
            matrix.getValues(m);
            LNativeFilter.applyPerspective(bitmap, preview, m, is_realtime);
        } else {
            // Without an applied warp, the preview is cleared to transparent and receives an
            // unwarped copy of the source.
            Canvas canvas = new Canvas(preview);
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            BitmapUtils.drawBitmapAntiAlias(canvas, bitmap, 0.0f, 0.0f, paint, false);
            BitmapUtils.releaseCanvas(canvas);
        }
        return null;
    }

    private void updateMatrix(int width, int height) {
        matrix.reset();
        float xmin, ymin, xmax, ymax;
        PointF[] c = control.getCorners();
        // When flipped, the whole image is the source rectangle; otherwise only the bounding box
        // of the four corners is.
        if (flipped) {
            xmin = ymin = 0.0f;
            xmax = width;
            ymax = height;
        } else {
            // bounding box of the four corners
            xmin = xmax = c[0].x;
            ymin = ymax = c[0].y;
            // Example: corners (10,20), (90,15), (5,80) and (100,95) give xmin 5, xmax 100, ymin
            // 15 and ymax 95, a source rect at (5,15) sized 95 by 80.
            for (int i = 1; i < 4; i++) {
                if (c[i].x < xmin) {
                    xmin = c[i].x;
                } else if (c[i].x > xmax) {
                    xmax = c[i].x;
                }
                if (c[i].y < ymin) {
                    ymin = c[i].y;
                } else if (c[i].y > ymax) {
                    ymax = c[i].y;
                }
            }
        }
        // The int casts truncate the rectangle, and the corners are passed in the order 0, 1, 3,
        // 2.
        MatrixUtils.mapRectToQuad(matrix, (int) xmin, (int) ymin, (int) (xmax - xmin), (int) (ymax - ymin), c[0].x, c[0].y, c[1].x, c[1].y, c[3].x, c[3].y, c[2].x, c[2].y);
        // The image center is sent through the new matrix so the guide's center marker sits where
        // that center lands after warping.
        float[] p = new float[] {width / 2.0f, height / 2.0f};
        matrix.mapPoints(p);
        control.setCenter(p[0], p[1]);
    }

    @Override
    public BaseShape createOverlay(Context context) {
        return control;
    }

    @Override
    public String getHelpText() {
        return ResourceUtils.getString(getContext(), 599);
    }
}
