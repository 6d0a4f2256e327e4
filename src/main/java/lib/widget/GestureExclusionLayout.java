/*
 * Keeps the system gesture exclusion area on Android 10 (API 29) and later equal to the whole
 * layout, so edge swipes inside it reach the view rather than system navigation.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class GestureExclusionLayout extends LinearLayout {
    /**
     * A list of one Rect, created on the first layout and reused after that.
     */
    private ArrayList exclusionRects;

    public GestureExclusionLayout(Context context) {
        super(context);
    }

    // Excludes the whole view from system gestures, updating the rect only when the size changes
    @Override // android.view.ViewGroup
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // setSystemGestureExclusionRects exists only from API 29; older versions skip the whole
        // step.
        if (Build.VERSION.SDK_INT >= 29) {
            ArrayList arrayList = this.exclusionRects;
            if (arrayList == null) {
                this.exclusionRects = new ArrayList();
                // The rect is in the view's own coordinates; for example l=10, t=20, r=110, b=220
                // gives (0, 0, 100, 200).
                Rect exclusion = new Rect();
                exclusion.left = 0;
                exclusion.top = 0;
                exclusion.right = r - l;
                exclusion.bottom = b - t;
                this.exclusionRects.add(exclusion);
                setSystemGestureExclusionRects(this.exclusionRects);
                return;
            }
            Rect exclusion2 = (Rect) arrayList.get(0);
            // Edits the same Rect in place and passes the same list again.
            if (exclusion2.left != 0 || exclusion2.top != 0 || exclusion2.right != r - l || exclusion2.bottom != b - t) {
                exclusion2.left = 0;
                exclusion2.top = 0;
                exclusion2.right = r - l;
                exclusion2.bottom = b - t;
                setSystemGestureExclusionRects(this.exclusionRects);
            }
        }
    }
}
