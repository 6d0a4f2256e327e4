package app.curve;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import java.util.ArrayList;

/**
 * Keeps the touch areas of a tool's points and hands them to the view as system gesture
 * exclusion rects, so dragging a point near the screen edge does not start a back gesture.
 */
public class CurveAccessHelper {

    private final ArrayList<Rect> rects = new ArrayList<>();

    public void clear() {
        rects.clear();
    }

    /**
     * Grows with empty rects or drops from the end, so the rects that stay keep their index and
     * bounds. Call setPointBounds for each new index.
     */
    public void setPointCount(int count) {
        while (rects.size() < count) {
            rects.add(new Rect());
        }
        while (rects.size() > count) {
            rects.remove(rects.size() - 1);
        }
    }

    public void setPointBounds(int index, int left, int top, int right, int bottom) {
        rects.get(index).set(left, top, right, bottom);
    }

    public void update(View view) {
        if (Build.VERSION.SDK_INT >= 29) {
            // setSystemGestureExclusionRects only exists from API 29, so older devices get no
            // exclusion. The view receives a new list on each call.
            view.setSystemGestureExclusionRects(new ArrayList<>(rects));
        }
    }
}
