/*
 * Warps the image freely so that its full rectangle maps onto a four-corner guide the user drags,
 * and keeps an undo and redo history of guide positions. Each syncParams call rebuilds the matrix
 * from the guide corners, pushes a deep-copied Snapshot and clears redo. Undo and redo move
 * snapshots between the two stacks and restore the guide corners, center and matrix from them.
 * apply draws the source through the current matrix into the preview, with a faded unwarped copy
 * underneath when not in realtime mode.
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

import app.resources3.DrawableIds;

import java.util.ArrayList;

public class QuadWarpFilter extends ImageFilter {

    /**
     * The top of undoStack mirrors the current state, and its bottom entry is a base that undo
     * never removes; redoStack holds states undone since the last syncParams.
     */
    private final ArrayList<Snapshot> undoStack = new ArrayList<Snapshot>();
    private final ArrayList<Snapshot> redoStack = new ArrayList<Snapshot>();

    private final Matrix matrix = new Matrix();

    private final PerspectiveGuide control;
    private final Paint paint = createPaint();

    public QuadWarpFilter(Context context, String name, String folder) {
        super(context, name, folder);
        control = new PerspectiveGuide(context, 0);
    }

    @Override
    public int getFlags() {
        return 0x341;
    }

    @Override
    public int getButtonCount() {
        return 2;
    }

    @Override
    public int getButtonIcon(int index) {
        if (index == 0) {
            return DrawableIds.ic_undo;
        } else if (index == 1) {
            return DrawableIds.ic_redo;
        } else {
            return 0;
        }
    }

    @Override
    public String getButtonText(Context context, int index) {
        if (index == 0) {
            // The base snapshot is not counted, so with three snapshots stacked the undo button
            // shows 2.
            return "" + (undoStack.size() - 1);
        } else if (index == 1) {
            return "" + redoStack.size();
        } else {
            return "";
        }
    }

    @Override
    public boolean isButtonEnabled(int index) {
        if (index == 0) {
            return (undoStack.size() > 1);
        } else if (index == 1) {
            return (redoStack.size() > 0);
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
        // The effect is judged by the matrix alone and not by the history stacks.
        return !matrix.isIdentity();
    }

    @Override
    public int onButtonClick(int index) {
        if (index == 0) {
            if (undoStack.size() > 1) {
                // The current state moves to redo and the one beneath becomes current; the guide
                // and the matrix are both restored from it so the overlay and the drawing agree.
                redoStack.add(undoStack.remove(undoStack.size() - 1));
                Snapshot snapshot = undoStack.get(undoStack.size() - 1);
                control.setCorners(snapshot.points);
                control.setCenter(snapshot.center.x, snapshot.center.y);
                matrix.set(snapshot.matrix);
                return 2;
            }
        } else if (index == 1) {
            if (redoStack.size() > 0) {
                Snapshot snapshot = redoStack.remove(redoStack.size() - 1);
                // Pushing the redone snapshot back onto undoStack makes it the top again, which
                // keeps the top-is-current rule.
                undoStack.add(snapshot);
                control.setCorners(snapshot.points);
                control.setCenter(snapshot.center.x, snapshot.center.y);
                matrix.set(snapshot.matrix);
                return 2;
            }
        }
        return 0;
    }

    @Override
    public int syncParams(int w, int h) {
        updateMatrix(w, h);
        undoStack.add(new Snapshot(control.getCorners(), control.getCenter(), matrix));
        // A fresh edit discards every state that could still have been redone.
        redoStack.clear();
        return 2;
    }

    @Override
    protected void onReset() {
        matrix.reset();
        undoStack.clear();
        redoStack.clear();
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap preview, boolean is_preview) {
        final boolean is_realtime = isRealtime();
        // On the first non-realtime pass, an empty history gets the starting state, which becomes
        // the base entry that undo stops at.
        if (!is_realtime && undoStack.size() <= 0) {
            undoStack.add(new Snapshot(control.getCorners(), control.getCenter(), matrix));
        }
        Canvas canvas = new Canvas(preview);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        if (!is_realtime) {
            // Outside realtime mode, a faint copy at alpha 96 of 255 is drawn first, and alpha
            // goes back to full before the warped draw because the same paint is reused.
            paint.setAlpha(96);
            BitmapUtils.drawBitmapAntiAlias(canvas, bitmap, 0.0f, 0.0f, paint, false);
            paint.setAlpha(0xff);
        }
        // The canvas matrix affects only the draw after it, so the faint copy above stays
        // untransformed.
        canvas.setMatrix(matrix);
        // The last flag is true whenever the matrix does not keep rectangles as axis-aligned
        // rectangles, as with skew or perspective.
        BitmapUtils.drawBitmapAntiAlias(canvas, bitmap, 0.0f, 0.0f, paint, !matrix.rectStaysRect());
        BitmapUtils.releaseCanvas(canvas);
        return null;
    }

    private void updateMatrix(int width, int height) {
        matrix.reset();
        PointF[] c = control.getCorners();
        // The source here is the whole width by height image, with the corners passed in the order
        // 0, 1, 3, 2.
        MatrixUtils.mapRectToQuad(matrix, 0.0f, 0.0f, width, height, c[0].x, c[0].y, c[1].x, c[1].y, c[3].x, c[3].y, c[2].x, c[2].y);
        float[] p = new float[] {width / 2.0f, height / 2.0f};
        // The warped image center becomes the guide's center marker.
        matrix.mapPoints(p);
        control.setCenter(p[0], p[1]);
    }

    @Override
    public BaseShape createOverlay(Context context) {
        return control;
    }

    private static class Snapshot {

        public final PointF[] points;
        public final PointF   center;
        public final Matrix   matrix;

        /**
         * Points, center and matrix are copied into new objects so that later changes to the guide
         * or to the filter's matrix leave the stored history untouched.
         */
        public Snapshot(PointF[] points, PointF center, Matrix matrix) {
            int size = points.length;
            this.points = new PointF[size];
            for (int i = 0; i < size; i++) {
                this.points[i] = new PointF(points[i].x, points[i].y);
            }
            this.center = new PointF(center.x, center.y);
            this.matrix = new Matrix(matrix);
        }
    }
}
