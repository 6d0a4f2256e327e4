/*
 * Builds a freehand closed outline from touches as a stroke with two ends. The first drag grows
 * one path from its start handle, a later drag on either handle grows that side, and a release
 * with the two handles within one handle radius of each other joins them into one closed path. For
 * each gesture, onDown, onMove and onUp must be called in that order. They share the state field,
 * both handle points, the drag offset and pointList, which holds the end-side points until
 * closing. An optional SvgPathBuilder mirrors the start point and each curve segment added to the
 * main path.
 */
package app.curve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import app.resources3.ColorIds;
import app.resources3.DimenIds;
import app.shape.SvgPathBuilder;
import app.stringkeys.ResourceUtils;

import java.util.ArrayList;

public class CurveTool {
    private final int handleRadius;
    private final int handleFillColor;
    private final int handleStrokeColor;
    private final int lineColor;
    private final int lineShadowColor;
    private final int lineWidth;
    private final int shadowWidth;
    private final PointF startPoint;
    private final PointF endPoint;
    private final Path path;
    private final Path endPath;
    /**
     * Flat list of boxed Float values, x then y for each end-side drag point; onUp replays it
     * backwards when closing and then clears it.
     */
    private final ArrayList pointList;
    private SvgPathBuilder recorder;
    /**
     * Set by a start-side drag. Together with tapPending it lets onUp tell a bare tap on an idle
     * tool, which is discarded, from a short loop, which should close.
     */
    private boolean moved;
    private boolean tapPending;
    /**
     * Handle position minus touch position at onDown. It is added to later move coordinates so a
     * grabbed handle keeps its distance to the finger instead of jumping under it.
     */
    private float offsetX;
    private float offsetY;
    // 0: idle, 1: open curve, 2: extending from the start point, 3: extending from the end point
    private int state = 0;
    private final Paint strokePaint;
    private final Paint fillPaint;

    /**
     * The shadow pass runs before the line pass so the narrower line sits on a wider shadow.
     * Widths are divided by scale, so at scale 2 a 4 px width is drawn as 2 canvas units.
     */
    public void draw(Canvas canvas, float scale) {
        if (!path.isEmpty() || !endPath.isEmpty()) {
            strokePaint.setColor(lineShadowColor);
            strokePaint.setStrokeWidth(shadowWidth / scale);
            if (!path.isEmpty()) {
                canvas.drawPath(path, strokePaint);
            }
            if (!endPath.isEmpty()) {
                canvas.drawPath(endPath, strokePaint);
            }
            strokePaint.setColor(lineColor);
            strokePaint.setStrokeWidth(lineWidth / scale);
            if (!path.isEmpty()) {
                canvas.drawPath(path, strokePaint);
            }
            if (!endPath.isEmpty()) {
                canvas.drawPath(endPath, strokePaint);
            }
            // fillPaint is set back to FILL here because the loop below leaves it in stroke style.
            // The first pass draws filled handle discs, then switches to stroke style and the
            // stroke color so the second pass outlines them.
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setStrokeWidth(0);
            fillPaint.setColor(handleFillColor);
            for (int i = 0; i < 2; i++) {
                canvas.drawCircle(startPoint.x, startPoint.y, handleRadius / scale, fillPaint);
                canvas.drawCircle(endPoint.x, endPoint.y, handleRadius / scale, fillPaint);
                fillPaint.setStyle(Paint.Style.STROKE);
                fillPaint.setStrokeWidth(lineWidth / scale);
                fillPaint.setColor(handleStrokeColor);
            }
        }
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public Path getPath() {
        return path;
    }

    public String getRecord() {
        return recorder != null ? recorder.toString() : "";
    }

    /**
     * From idle, a down anywhere starts a new curve with both handles and both paths at the touch
     * point, and enters state 2. In state 1 it grabs a handle if the touch lies within
     * handleRadius/scale of it on both axes. The start handle is checked first, so it wins when
     * both are in reach. States 2 and 3, and a miss, return false.
     */
    public boolean onDown(float x, float y, float scale) {
        float threshold;
        int i = state;
        if (i == 0) {
            startPoint.set(x, y);
            endPoint.set(x, y);
            path.reset();
            path.moveTo(x, y);
            endPath.reset();
            endPath.moveTo(x, y);
            if (recorder != null) {
                recorder.clear();
                recorder.moveTo(x, y);
            }
            offsetX = 0.0f;
            offsetY = 0.0f;
            tapPending = true;
            moved = false;
            state = 2;
            return true;
        } else if (i != 1) {
            return false;
        } else {
            threshold = handleRadius / scale;
            if (Math.abs(startPoint.x - x) < threshold && Math.abs(startPoint.y - y) < threshold) {
                offsetX = startPoint.x - x;
                offsetY = startPoint.y - y;
                state = 2;
                return true;
            } else if (Math.abs(endPoint.x - x) >= threshold || Math.abs(endPoint.y - y) >= threshold) {
                return false;
            } else {
                offsetX = endPoint.x - x;
                offsetY = endPoint.y - y;
                state = 3;
                return true;
            }
        }
    }

    /**
     * Each move adds a quadratic segment whose control point is the previous handle position and
     * whose end is the midpoint to the new one, which smooths the stroke. A handle at (0,0) moved
     * to (10,0) adds quadTo(0,0, 5,0) and leaves the handle at (10,0). End-side moves go only to
     * endPath and pointList, not to the recorder; other states ignore moves.
     */
    public void onMove(float x, float y, float scale) {
        int i = state;
        if (i == 2) {
            x += offsetX;
            y += offsetY;
            path.quadTo(startPoint.x, startPoint.y, (startPoint.x + x) / 2.0f, (startPoint.y + y) / 2.0f);
            if (recorder != null) {
                recorder.quadTo(startPoint.x, startPoint.y, (startPoint.x + x) / 2.0f, (startPoint.y + y) / 2.0f);
            }
            startPoint.set(x, y);
            moved = true;
        } else if (i == 3) {
            x += offsetX;
            y += offsetY;
            endPath.quadTo(endPoint.x, endPoint.y, (endPoint.x + x) / 2.0f, (endPoint.y + y) / 2.0f);
            endPoint.set(x, y);
            pointList.add(Float.valueOf(x));
            pointList.add(Float.valueOf(y));
        }
    }

    /**
     * Returns true only when the curve closes. Handles more than handleRadius/scale apart on
     * either axis leave an open curve in state 1. A release after a bare tap on an idle tool
     * (tapPending and never moved) discards everything.
     */
    public boolean onUp(float scale, boolean aux) {
        if (state == 0) {
            return false;
        }
        if (state == 1) {
            return false;
        }
        float threshold = handleRadius / scale;
        if (Math.abs(startPoint.x - endPoint.x) >= threshold || Math.abs(startPoint.y - endPoint.y) >= threshold) {
            tapPending = false;
            state = 1;
            return false;
        } else if (tapPending && !moved) {
            reset();
            return false;
        } else {
            // Closing walks the end side backwards from the current start handle, so the main path
            // runs out along one side and back along the other toward the first touch; close()
            // then joins it. With pointList [x1,y1,x2,y2], i=3 reads (x2,y2) and i=1 reads
            // (x1,y1).
            tapPending = false;
            state = 0;
            // append the end-side points in reverse order to close the curve
            for (int i = pointList.size() - 1; i >= 1; i -= 2) {
                float pointX = ((Float) pointList.get(i - 1)).floatValue();
                float pointY = ((Float) pointList.get(i)).floatValue();
                path.quadTo(startPoint.x, startPoint.y, (startPoint.x + pointX) / 2.0f, (startPoint.y + pointY) / 2.0f);
                if (recorder != null) {
                    recorder.quadTo(startPoint.x, startPoint.y, (startPoint.x + pointX) / 2.0f, (startPoint.y + pointY) / 2.0f);
                }
                startPoint.set(pointX, pointY);
            }
            path.close();
            pointList.clear();
            return true;
        }
    }

    /**
     * Returns to idle and empties both paths, the buffered points and any recording; the handle
     * points and offsets keep their last values until the next onDown.
     */
    public void reset() {
        state = 0;
        tapPending = false;
        moved = false;
        path.reset();
        endPath.reset();
        pointList.clear();
        if (recorder != null) {
            recorder.clear();
        }
    }

    /**
     * Each call with true installs a fresh, empty builder, dropping what was recorded before.
     */
    public void setRecording(boolean record) {
        recorder = record ? new SvgPathBuilder() : null;
    }

    public CurveTool(Context context) {
        this.handleRadius = ResourceUtils.getDimensionPixelSize(context, DimenIds.handleRadius);
        this.handleFillColor = ResourceUtils.getColor(context, ColorIds.handleFill);
        this.handleStrokeColor = ResourceUtils.getColor(context, ColorIds.handleStroke);
        this.lineColor = ResourceUtils.getColor(context, ColorIds.lineLight);
        this.lineShadowColor = ResourceUtils.getColor(context, ColorIds.lineDark);
        this.lineWidth = ResourceUtils.getStrokeWidth(context);
        this.shadowWidth = ResourceUtils.getOuterStrokeWidth(context);
        this.startPoint = new PointF();
        this.endPoint = new PointF();
        this.path = new Path();
        this.endPath = new Path();
        this.pointList = new ArrayList();
        Paint strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(false);
        strokePaint.setFilterBitmap(true);
        strokePaint.setColor(-1);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(0.0f);
        // SRC transfer mode makes stroke pixels replace the destination, alpha included, instead
        // of blending with it.
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        this.strokePaint = strokePaint;
        Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(false);
        fillPaint.setFilterBitmap(true);
        fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint = fillPaint;
    }
}
