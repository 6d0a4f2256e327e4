/*
 * Shows a short text bubble inside a CoordinatorLayout that fades in, hides itself after a timeout
 * and fades out. show sets the text, positions the bubble, starts a 500 ms fade-in and posts
 * message 0 on a WeakHandler; when that message arrives, onMessage2 calls hide. hide cancels any
 * pending message and fades out, setting the view to GONE at the end. The bubble is either
 * centered or placed beside an anchor view through layout margins. getOrCreate reuses the topmost
 * existing bubble in a root instead of adding another.
 */
package lib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.resources3.ColorIds;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import app.storage2.WeakHandler;

public class ToastView extends LinearLayout
implements WeakHandler.MessageListener {

///////////////////////////////Implementation////////////////////////////////

    @Override
    public void onMessage2(WeakHandler handler, Message msg) {
        // Only message 0 from this view's own handler hides it; anything else is ignored.
        if (handler == this.handler && msg.what == 0) {
            hide();
        }
    }

////////////////////////////Members and constants////////////////////////////

    private final WeakHandler handler = new WeakHandler(this);
    private TextView messageView;

    /**
     * The view starts GONE, so the fade-in makes it visible as soon as the animation starts.
     */
    private final AnimatorListenerAdapter showListener =
    new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
            setVisibility(View.VISIBLE);
        }
    };

    /**
     * Set to GONE only after the fade-out ends, so the text stays visible while it fades.
     */
    private final AnimatorListenerAdapter hideListener =
    new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            setVisibility(View.GONE);
        }
    };

////////////////////////////////Constructors/////////////////////////////////

    public ToastView(Context context) {
        super(context);
        init(context);
    }

///////////////////////////////Implementation////////////////////////////////

    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundResource(DrawableIds.toastBackground);

        messageView = ViewUtils.createStartAlignedTextView(context);
        messageView.setTextColor(
            ResourceUtils.getColor(context, ColorIds.toastText));

        messageView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        ViewUtils.setTextSizePx(messageView,
            ResourceUtils.spToPx(context, 14));
        messageView.setLineSpacing(0f, 1.2f);

        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = messageParams.bottomMargin =
        ResourceUtils.dpToPx(context, 15);
        messageParams.leftMargin = messageParams.rightMargin =
        ResourceUtils.dpToPx(context, 24);

        addView(messageView, messageParams);

        // Starts hidden and fully transparent, the state show fades in from.
        setVisibility(View.GONE);
        setAlpha(0f);
    }

    public void hide() {
        // Removes the pending timeout so an earlier show cannot trigger a second hide.
        handler.removeMessages(0);
        animate()
        .alpha(0f)
        .setDuration(500)
        .setListener(hideListener);
    }

    /**
     * Places the bubble by margins relative to an anchor, or centers it when the anchor is null.
     * It does nothing unless the parent is a CoordinatorLayout and the view holds its layout
     * params. anchorGravity picks a point on the anchor and ownGravity picks how the bubble sits
     * against that point.
     */
    private void positionNear(
    View anchor, int ownGravity, int anchorGravity) {
        ViewParent parent = getParent();
        if (!(parent instanceof CoordinatorLayout)) return;

        CoordinatorLayout coordinator = (CoordinatorLayout) parent;
        ViewGroup.LayoutParams rawParams = getLayoutParams();
        if (!(rawParams instanceof CoordinatorLayout.LayoutParams)) return;
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) rawParams;

        if (anchor != null) {
            int[] pLoc = {0, 0};
            coordinator.getLocationInWindow(pLoc);

            int[] aLoc = {0, 0};
            anchor.getLocationInWindow(aLoc);

            // Subtracting the coordinator's window location turns the anchor's position into
            // coordinates inside the coordinator.
            int targetX = aLoc[0] - pLoc[0];
            int targetY = aLoc[1] - pLoc[1];
            int aWidth  = anchor.getWidth();
            int aHeight = anchor.getHeight();

            // Force the view to measure itself
            int widthSpec  = MeasureSpec.makeMeasureSpec(
                coordinator.getWidth(),  MeasureSpec.AT_MOST);
            int heightSpec = MeasureSpec.makeMeasureSpec(
                coordinator.getHeight(), MeasureSpec.AT_MOST);
            // Measures now, bounded by the coordinator's size, because the bubble may be GONE and
            // not yet measured.
            measure(widthSpec, heightSpec);

            int modWidth  = getMeasuredWidth();
            int modHeight = getMeasuredHeight();

            int myAnchor    = ownGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            int myAnchorV   = ownGravity & Gravity.VERTICAL_GRAVITY_MASK;
            int onWhich     = anchorGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            int onWhichV    = anchorGravity & Gravity.VERTICAL_GRAVITY_MASK;
            // Left or unset gravity keeps the anchor's left edge; for an anchor at x 100 and 40
            // wide, centering gives 120.
            switch (onWhich) {
                case Gravity.CENTER_HORIZONTAL:
                    targetX += aWidth / 2;
                    break;
                case Gravity.RIGHT:
                    targetX += aWidth;
                    break;
            }
            switch (onWhichV) {
                case Gravity.CENTER_VERTICAL:
                    targetY += aHeight / 2;
                    break;
                case Gravity.BOTTOM:
                    targetY += aHeight;
                    break;
            }

            // Centering subtracts half the bubble's width: 60 wide at 120 gives 90. RIGHT leaves
            // the bubble starting at the point, and any other value ends it there.
            switch (myAnchor) {
                case Gravity.CENTER_HORIZONTAL:
                    targetX -= modWidth / 2;
                    break;
                case Gravity.RIGHT:
                    break;
                default:
                    targetX -= modWidth;
            }
            // Vertically, BOTTOM puts the bubble's top at the point, centering straddles it, and
            // any other value puts the bubble's bottom edge at the point.
            switch (myAnchorV) {
                case Gravity.CENTER_VERTICAL:
                    targetY -= modHeight / 2;
                    break;
                case Gravity.BOTTOM:
                    break;
                default:
                    targetY -= modHeight;
            }

            // TOP|LEFT makes the margins offsets from the coordinator's top-left corner.
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.leftMargin = targetX;
            params.topMargin  = targetY;
        } else {
            params.gravity = Gravity.CENTER;
            params.leftMargin = 0;
            params.topMargin  = 0;
        }

        setLayoutParams(params);
    }

    /**
     * timeout is the delay in milliseconds before hide runs; calling show again removes the
     * pending message and starts a new delay.
     */
    public void show(
    CharSequence message, int timeout,
    View anchor, int ownGravity, int anchorGravity) {
        messageView.setText(message);
        positionNear(anchor, ownGravity, anchorGravity);
        handler.removeMessages(0);
        animate()
        .alpha(1f)
        .setDuration(500)
        .setListener(showListener);
        handler.sendEmptyMessageDelayed(0, timeout);
    }

    public void setTextColor(int ARGBColor) {
        messageView.setTextColor(ARGBColor);
    }

    /**
     * Scans from the last child backward and returns the first ToastView it finds, or adds a new
     * centered one.
     */
    public static ToastView getOrCreate(CoordinatorLayout root) {
        int last = root.getChildCount() - 1;
        // Find existing ToastView for reuse
        for (int i = last; i >= 0; --i) {
            View child = root.getChildAt(i);
            if (!(child instanceof ToastView)) {
                continue;
            }
            // Moved to the end of the child order so it draws above siblings added later.
            if (i < last) {
                root.bringChildToFront(child);
            }
            return (ToastView) child;
        }
        // None exists, create one
        Context context = root.getContext();
        ToastView view = new ToastView(context);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centered by default; positionNear replaces these params on each show.
        params.gravity = Gravity.CENTER;
        root.addView(view, params);

        return view;
    }
}
