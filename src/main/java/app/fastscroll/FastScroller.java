/*
 * Draws a vertical scrollbar track and thumb over a RecyclerView and lets the user drag the thumb
 * to jump through the list. The class registers itself on the view as item decoration, item touch
 * listener and scroll listener. Scrolling reveals the bar, onDrawOver recomputes the thumb
 * position from the first laid-out child on every frame, and a drag turns the finger's place on
 * the track into a fraction that scrollToFraction maps to a row and pixel offset. Two fields work
 * together: state (inactive, visible, dragging) drives the hide timers, while animationState and
 * the shared fade animator drive alpha.
 */
package app.fastscroll;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources3.ColorIds;
import app.stringkeys.ResourceUtils;

public class FastScroller
        extends RecyclerView.ItemDecoration
        implements RecyclerView.OnItemTouchListener {
    /**
     * One animator serves both fades: fadeIn and fadeOut restart it from its current value, so
     * reversing a half-finished fade continues from the present alpha instead of jumping.
     */
    private final ValueAnimator fadeAnimator = ValueAnimator.ofFloat(0, 1);
    private RecyclerView recyclerView;
    private int thumbWidth, thumbHeight, touchWidth, trackWidth, touchInset, touchSlop,
            activeColor, inactiveColor, trackColor;
    /**
     * Holds one of the ANIMATION_* constants; while it is ANIMATION_INACTIVE, onDrawOver draws
     * nothing.
     */
    private int animationState = 0;
    /**
     * Range 0 to 255, written by FadeUpdateListener and applied to both the track and the thumb
     * colour when drawing.
     */
    private int alpha = 255;
    final private Rect touchRect = new Rect();
    /**
     * Top-left corner of the touch column that holds the thumb; (-1, -1) means no thumb, which
     * also makes isTouchOnThumb reject every touch.
     */
    final private Point thumbPosition = new Point(-1, -1);
    /**
     * Only y is used: the distance from the thumb's top to the finger at ACTION_DOWN, so the thumb
     * keeps its grip point instead of snapping its top to the finger.
     */
    final private Point dragOffset = new Point(0, 0);
    private int state = STATE_INACTIVE;
    private int dragState = STATE_INACTIVE;
    /**
     * Zero means no move has been handled yet in this drag, which forces the first ACTION_MOVE
     * through the slop check.
     */
    private int lastTouchY;
    private Paint thumbPaint;
    private Paint trackPaint;
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            fadeOut();
        }
    };
    private final RecyclerView.OnScrollListener scrollListener =
            new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Each scroll while not dragging restarts the 1500 ms hide timer through
                    // setState; during a drag the call is skipped so the drag state survives
                    // programmatic scrolling.
                    if (state == STATE_INACTIVE || state == STATE_VISIBLE)
                        setState(STATE_VISIBLE);
                }
            };
    private final ScrollInfo scrollInfo = new ScrollInfo();

    public FastScroller(RecyclerView recyclerView) {
        Context context = recyclerView.getContext();
        thumbWidth = ResourceUtils.dpToPx(context, 8);
        thumbHeight = ResourceUtils.dpToPx(context, 48);
        trackWidth = ResourceUtils.dpToPx(context, 8);
        // The touch column is as wide as the wider of track and thumb, and both are centred in it
        // when drawn.
        touchWidth = Math.max(trackWidth, thumbWidth);
        // Negative on purpose: Rect.inset with a negative value grows the rectangle, so the hit
        // area reaches 24 dp beyond the thumb on every side.
        touchInset = ResourceUtils.dpToPx(context, -24);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        activeColor = ResourceUtils.getColor(context, ColorIds.activeColor);
        inactiveColor = ResourceUtils.getColor(context, ColorIds.inactiveColor);
        // Scales the inactive colour's own alpha by 57/255, roughly a fifth, for a faint track.
        trackColor = withAlpha(inactiveColor, 57);

        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        thumbPaint.setDither(false);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(inactiveColor);

        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setDither(false);
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(trackColor);

        fadeAnimator.addListener(new FadeEndListener());
        fadeAnimator.addUpdateListener(new FadeUpdateListener());

        setRecyclerView(recyclerView);
    }

    /**
     * Scales the colour's existing alpha channel rather than replacing it, e.g. an opaque colour
     * with alpha 128 gives 255 * 128 / 255 = 128 (0x80); 0 clears the channel and 255 returns the
     * colour unchanged.
     */
    private int withAlpha(int color, int alpha) {
        if (alpha == 0)
            return color & 0xffffff;
        else if (alpha < 255)
            return (color & 0xffffff) | ((((color >>> 24) & 0xff) * alpha / 255) << 24);
        else
            return color;
    }

    private boolean isReverseLayout() {
        // Only a LinearLayoutManager (including its subclass GridLayoutManager) can report a
        // reversed layout; any other manager counts as not reversed.
        return (recyclerView.getLayoutManager() instanceof LinearLayoutManager) && ((LinearLayoutManager) recyclerView.getLayoutManager()).getReverseLayout();
    }

    private boolean isRtl() {
        return (ViewCompat.getLayoutDirection(recyclerView) == View.LAYOUT_DIRECTION_RTL);
    }

    private boolean isTouchOnThumb(int x, int y) {
        if (thumbPosition.x < 0 || thumbPosition.y < 0)
            return false;

        // The shared rectangle is rebuilt on each call from the current thumb corner and column
        // size.
        touchRect.set(thumbPosition.x, thumbPosition.y, thumbPosition.x + touchWidth, thumbPosition.y + thumbHeight);
        touchRect.inset(touchInset, touchInset);
        return touchRect.contains(x, y);
    }

    private void scheduleHide(int delay) {
        // Removing first keeps at most one pending hide, so the newest delay always wins.
        cancelHide();
        recyclerView.postDelayed(hideRunnable, delay);
    }

    /**
     * Compares the old state with the target before storing it: entering a drag redraws and
     * cancels any hide, any target other than inactive fades in, leaving a drag schedules a hide
     * after 1200 ms, and becoming visible otherwise schedules one after 1500 ms.
     */
    private void setState(int targetState) {
        if (targetState == STATE_DRAGGING && state != STATE_DRAGGING) {
            invalidateView();
            cancelHide();
        }
        // Going inactive only redraws; the bar disappears because FadeEndListener has already set
        // animationState to inactive.
        if (targetState == STATE_INACTIVE)
            invalidateView();
        else
            fadeIn();
        if (state == STATE_DRAGGING && targetState != STATE_DRAGGING) {
            invalidateView();
            scheduleHide(1200);
        } else if (targetState == STATE_VISIBLE)
            scheduleHide(1500);
        state = targetState;
    }

    private void attachListeners() {
        recyclerView.addItemDecoration(this);
        recyclerView.addOnItemTouchListener(this);
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Starts only from a fading-out or fully hidden bar; when already showing or visible it
     * returns, so the repeated calls from move events do not restart the fade.
     */
    private void fadeIn() {
        switch (animationState) {
            case ANIMATION_PENDING_HIDE:
                // The cancel is flagged by FadeEndListener, so the interrupted fade-out does not
                // finish as if the bar were hidden.
                fadeAnimator.cancel();
                break;
            case ANIMATION_INACTIVE:
                break;
            default:
                return;
        }
        animationState = ANIMATION_PENDING_SHOW;
        fadeAnimator.setFloatValues((float) fadeAnimator.getAnimatedValue(), 1);
        fadeAnimator.setDuration(500);
        fadeAnimator.setStartDelay(0);
        fadeAnimator.start();
    }

    private void cancelHide() {
        recyclerView.removeCallbacks(hideRunnable);
    }

    /**
     * Also drops any pending hide so the runnable cannot fire on a view this scroller has left.
     */
    private void detachListeners() {
        recyclerView.removeItemDecoration(this);
        recyclerView.removeOnItemTouchListener(this);
        recyclerView.removeOnScrollListener(scrollListener);
        cancelHide();
    }

    private void updateScrollInfo(ScrollInfo scrollInfo) {
        // Everything starts at -1 so an empty adapter or a view with no children leaves
        // firstPosition negative, which callers read as no thumb.
        scrollInfo.firstPosition = scrollInfo.childTop = scrollInfo.childSpan = -1;

        if (recyclerView.getAdapter().getItemCount() == 0 || recyclerView.getChildCount() == 0)
            return;

        View firstVisibleChild = recyclerView.getChildAt(0);

        scrollInfo.firstPosition = recyclerView.getChildAdapterPosition(firstVisibleChild);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Turns an adapter position into a row index, e.g. position 7 with 3 spans gives row 2.
        if (layoutManager instanceof GridLayoutManager)
            scrollInfo.firstPosition /= ((GridLayoutManager) layoutManager).getSpanCount();

        // The decorated top of the first child, negative when that row is partly scrolled off.
        scrollInfo.childTop = layoutManager.getDecoratedTop(firstVisibleChild);
        // Height plus top and bottom decorations; every row is assumed to match this one when
        // estimating the content height.
        scrollInfo.childSpan = firstVisibleChild.getHeight() +
                layoutManager.getTopDecorationHeight(firstVisibleChild) + layoutManager.getBottomDecorationHeight(firstVisibleChild);
    }

    private void invalidateView() {
        recyclerView.invalidate();
    }

    /**
     * Mirror of fadeIn: it runs only from the visible or fading-in states.
     */
    private void fadeOut() {
        switch (animationState) {
            case ANIMATION_VISIBLE:
                break;
            case ANIMATION_PENDING_SHOW:
                fadeAnimator.cancel();
                break;
            default:
                return;
        }
        animationState = ANIMATION_PENDING_HIDE;
        fadeAnimator.setFloatValues((float) fadeAnimator.getAnimatedValue(), 0);
        fadeAnimator.setDuration(500);
        fadeAnimator.start();
    }

    public void updateThumbPosition() {
        if (recyclerView.getAdapter() == null)
            return;

        int itemCount = recyclerView.getAdapter().getItemCount();

        if (recyclerView.getLayoutManager() instanceof GridLayoutManager)
            itemCount = (int) Math.ceil((double) itemCount / ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());

        if (itemCount == 0) {
            thumbPosition.set(-1, -1);
            return;
        }

        updateScrollInfo(scrollInfo);
        if (scrollInfo.firstPosition < 0) {
            thumbPosition.set(-1, -1);
            return;
        }

        computeThumbPosition(scrollInfo, itemCount);
    }

    /**
     * Example with spanCount 1, row span 100 px, 50 rows, view height 1000 px and no padding:
     * contentHeight is 4000, fraction 0.5125 gives 2050, so row 20 is placed 50 px above the top.
     */
    public void scrollToFraction(float fraction) {
        if (recyclerView.getAdapter() == null)
            return;
        int itemCount = recyclerView.getAdapter().getItemCount();
        if (itemCount == 0)
            return;

        int spanCount = 1;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
            itemCount = (int) Math.ceil((double) itemCount / spanCount);
        }

        // Stops any fling first so it cannot override the jump.
        recyclerView.stopScroll();

        updateScrollInfo(scrollInfo);
        int contentHeight = computeRange(scrollInfo.childSpan * itemCount, 0);
        int offsetScrollPosition = (int) (fraction * contentHeight);

        int firstVisibleItem = spanCount * offsetScrollPosition / scrollInfo.childSpan;
        // Negative so the target row starts above the top edge by the remainder into that row.
        int itemOffset = -(offsetScrollPosition % scrollInfo.childSpan);
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(firstVisibleItem, itemOffset);
    }

    @Override
    public boolean onInterceptTouchEvent(
            RecyclerView recyclerView, MotionEvent motionEvent) {
        // Claims the gesture when a down lands on the visible thumb, and keeps claiming every
        // event while dragging so they all reach onTouchEvent instead of scrolling the list.
        if (state == STATE_VISIBLE) {
            int action = motionEvent.getActionMasked();
            int x = (int) motionEvent.getX();
            int y = (int) motionEvent.getY();
            if (action == MotionEvent.ACTION_DOWN && isTouchOnThumb(x, y)) {
                dragOffset.set(0, y - thumbPosition.y);
                dragState = STATE_DRAGGING;
                setState(STATE_DRAGGING);
                return true;
            }
        } else if (state == STATE_DRAGGING)
            return true;
        return false;
    }

    @Override
    public void onTouchEvent(
            RecyclerView view, MotionEvent motionEvent) {
        if (state == STATE_INACTIVE)
            return;

        int action = motionEvent.getActionMasked();
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            if (isTouchOnThumb(x, y)) {
                dragOffset.set(0, y - thumbPosition.y);
                dragState = STATE_DRAGGING;
                // Cleared so the first move of this drag is always handled.
                lastTouchY = 0;
                setState(STATE_DRAGGING);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (state == STATE_DRAGGING) {
                dragOffset.set(0, 0);
                dragState = STATE_INACTIVE;
                lastTouchY = 0;
                setState(STATE_VISIBLE);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (state == STATE_DRAGGING) {
                fadeIn();

                // Moves smaller than the touch slop since the last handled y are ignored to limit
                // how often the list is repositioned.
                if (lastTouchY == 0 || Math.abs(lastTouchY - y) >= touchSlop) {
                    lastTouchY = y;

                    // Distance the thumb's top can travel; at least 1 so the division below never
                    // divides by zero.
                    int pixelRange = Math.max(recyclerView.getHeight() - recyclerView.getPaddingTop() - recyclerView.getPaddingBottom() - thumbHeight, 1);
                    // Example: height 1000 px, no padding, thumb 48 px gives a range of 952;
                    // finger at y 500 with dragOffset 20 gives 480, a fraction of about 0.504.
                    int positionY = Math.max(0, Math.min(pixelRange, y - dragOffset.y - recyclerView.getPaddingTop()));
                    float targetScrollFraction = (float) positionY / pixelRange;
                    // In a reversed layout the top of the track is the end of the list, so the
                    // fraction is flipped.
                    if (isReverseLayout())
                        targetScrollFraction = 1 - targetScrollFraction;
                    scrollToFraction(targetScrollFraction);
                }
            }
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView view, RecyclerView.State viewState) {
        if (animationState == ANIMATION_INACTIVE)
            return;

        // Recomputed every frame so the thumb follows any scroll or data change without extra
        // bookkeeping.
        updateThumbPosition();
        if (thumbPosition.x >= 0 && thumbPosition.y >= 0) {
            trackPaint.setColor(withAlpha(trackColor, alpha));

            // Half the width difference centres the track in the touch column; the thumb below
            // uses the same shift.
            final int trackInset = (touchWidth - trackWidth) >> 1;
            canvas.drawRect(thumbPosition.x + trackInset, recyclerView.getPaddingTop(),
                    thumbPosition.x + trackInset + trackWidth, recyclerView.getHeight() - recyclerView.getPaddingBottom(), trackPaint);

            // The thumb shows the active colour only while dragging, faded with the same alpha as
            // the track.
            int thumbColor = withAlpha(STATE_DRAGGING == state ? activeColor : inactiveColor, alpha);

            thumbPaint.setColor(thumbColor);
            final int thumbInset = (touchWidth - thumbWidth) >> 1;
            final float radius = (float) thumbWidth * 0.5f;
            canvas.drawRoundRect(thumbPosition.x + thumbInset, thumbPosition.y,
                    thumbPosition.x + thumbInset + thumbWidth, thumbPosition.y + thumbHeight, radius, radius, thumbPaint);
        }
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        // Passing the same view again does nothing, which prevents double registration; passing
        // null just detaches from the old view.
        if (this.recyclerView == recyclerView)
            return;
        if (this.recyclerView != null)
            detachListeners();
        this.recyclerView = recyclerView;
        if (recyclerView != null)
            attachListeners();
    }

    /**
     * Padded view height minus the thumb: how far the thumb's top can move.
     */
    protected int getTrackLength() {
        return recyclerView.getHeight() - recyclerView.getPaddingTop() - recyclerView.getPaddingBottom() - thumbHeight;
    }

    /**
     * Estimated content height plus padding minus the view height, i.e. the furthest the list can
     * scroll; the given scroll position is added as is, and callers here pass 0.
     */
    protected int computeRange(int childSpanSum, int scrollPosition) {
        int verticalScrollRange = recyclerView.getHeight();
        return scrollPosition + childSpanSum + recyclerView.getPaddingTop() + recyclerView.getPaddingBottom() - verticalScrollRange;
    }

    /**
     * Estimates the scroll offset as rows above times row span, corrects it by the first child's
     * top, and scales that share of the scroll range onto the track.
     */
    protected void computeThumbPosition(ScrollInfo scrollInfo, int itemCount) {
        int childSpan = scrollInfo.childSpan;
        int childSpanSum = childSpan * itemCount;
        int verticalScrollRange = computeRange(childSpanSum, 0);
        int verticalScrollPosition = childSpan * scrollInfo.firstPosition;
        int availableScrollHeight = getTrackLength();

        // The thumb only appears when the scroll range exceeds three view heights, e.g. a 1000 px
        // view needs a range over 3000 px.
        if (verticalScrollRange <= recyclerView.getHeight() * 3) {
            thumbPosition.set(-1, -1);
            return;
        }

        // Example with row span 100, first row 20, childTop -30, no padding, range 4000 and track
        // 952: (2000 + 30) / 4000 * 952 gives ty 483.
        int scrollPosition = Math.min(verticalScrollRange, verticalScrollPosition + recyclerView.getPaddingTop());
        int ty;
        if (isReverseLayout())
            ty = (int) ((float) (scrollPosition + scrollInfo.childTop - availableScrollHeight) / verticalScrollRange * availableScrollHeight);
        else
            ty = (int) ((float) (scrollPosition - scrollInfo.childTop) / verticalScrollRange * availableScrollHeight);

        int tx;
        // Right-to-left layouts put the column on the left edge, others on the right.
        if (isRtl())
            tx = 0;
        else
            tx = recyclerView.getWidth() - touchWidth;

        int scrollBarY;
        // A reversed layout measures the thumb up from the bottom of the track.
        if (isReverseLayout())
            scrollBarY = availableScrollHeight - ty + recyclerView.getPaddingBottom();
        else
            scrollBarY = ty + recyclerView.getPaddingTop();

        thumbPosition.set(tx, scrollBarY);
    }

    /**
     * Scratch result of updateScrollInfo: firstPosition is a row index for grids, and all three
     * fields are -1 when nothing is laid out.
     */
    public static class ScrollInfo {
        int firstPosition, childTop, childSpan;
    }

    private static final int STATE_INACTIVE = 0;
    private static final int STATE_VISIBLE = 1;
    private static final int STATE_DRAGGING = 2;

    /**
     * These are compared only for equality, so their numeric order carries no meaning.
     */
    private static final int ANIMATION_INACTIVE = 0;
    private static final int ANIMATION_VISIBLE = 2;
    private static final int ANIMATION_PENDING_SHOW = 1;
    private static final int ANIMATION_PENDING_HIDE = 3;

    /**
     * Animator calls onAnimationEnd after onAnimationCancel too; the flag makes that end call a
     * no-op so only a fade that ran to its target updates the state.
     */
    private class FadeEndListener extends AnimatorListenerAdapter {
        private boolean cancelled = false;

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (cancelled) {
                cancelled = false;
                return;
            }
            // Finishing at 0 means the fade-out completed, so both animation and scroller go
            // inactive; otherwise the bar is fully shown.
            if (((float) fadeAnimator.getAnimatedValue()) == 0) {
                animationState = ANIMATION_INACTIVE;
                setState(STATE_INACTIVE);
            } else {
                animationState = ANIMATION_VISIBLE;
                invalidateView();
            }
        }
    }

    private class FadeUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Maps the animated 0 to 1 onto 0 to 255, e.g. 0.5 gives 127.
            alpha = (int) ((float) animation.getAnimatedValue() * 255);
            invalidateView();
        }
    }
}
