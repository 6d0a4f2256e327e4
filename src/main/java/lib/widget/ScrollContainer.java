/*
 * Horizontal pager that lays its children side by side, one padded view width per page, and moves
 * between pages by drag, fling or programmatic selection. Touch flows from onInterceptTouchEvent
 * and onTouchEvent into performDrag, which scrolls the view and pulls the edge glows. On release,
 * determineTargetPage picks a page and setCurrentItemWithVelocity/scrollToItem either jumps there
 * or starts the Scroller, which computeScroll advances each frame until completeScroll settles the
 * state. Every scroll change is reported through handleScrollPosition and onPageScrolled to the
 * registered OnPageChangeListeners, along with selection and scroll-state changes. In
 * right-to-left layouts page indexes are mirrored against scroll offsets.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.EdgeEffect;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Scroller;

import androidx.core.view.ViewCompat;
import androidx.core.widget.EdgeEffectCompat;
import androidx.customview.view.AbsSavedState;

import java.util.ArrayList;
import java.util.List;

public class ScrollContainer extends FrameLayout {
    /**
     * Quintic ease-out: with t = input - 1 it returns t^5 + 1, so 0 maps to 0, 1 maps to 1 and 0.5
     * maps to 0.96875, meaning most of the distance is covered early in the animation.
     */
    private static final Interpolator scrollInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float input) {
            float value = input - 1.0F;
            return value * value * value * value * value + 1.0F;
        }
    };
    private final Rect tempRect = new Rect();
    private Scroller scroller;
    private boolean scrollingCacheEnabled;
    /**
     * Set when computeScroll or a down event advances the scroller, and cleared when a new scroll
     * starts; smoothScrollTo uses it to choose between the running animation's current X and its
     * start X.
     */
    private boolean computeScrollCalled;
    private boolean isBeingDragged;
    /**
     * Latched for the rest of a gesture once interception hands it to a child, either because a
     * child can scroll that way or because the motion went vertical first; later events pass
     * through until up or cancel resets it.
     */
    private boolean isUnableToDrag;
    private int defaultGutterSize;
    /**
     * Minimum horizontal travel in pixels before a gesture becomes a page drag; init makes it at
     * least 32 dp.
     */
    private int touchSlop;
    /**
     * Position of the down event, used for the slop checks and the fling-distance test; the
     * lastMotion fields instead track the point consumed by the previous drag step.
     */
    private float initialMotionX;
    private float lastMotionX;
    private float initialMotionY;
    private float lastMotionY;
    private boolean dragInGutterEnabled = true;
    private VelocityTracker velocityTracker;
    private int minimumVelocity;
    private int maximumVelocity;
    /**
     * Travel in pixels (25 dp) that a release must exceed, together with minimumVelocity, to count
     * as a fling in determineTargetPage.
     */
    private int flingDistance;
    /**
     * If an animation is within this many pixels (2 dp) of its target when a finger goes down, the
     * down does not catch the page mid-flight.
     */
    private int closeEnough;
    public EdgeEffect leftEdge;
    public EdgeEffect rightEdge;
    /**
     * True until the first onLayout after attach; while set, selection changes only record
     * currentItem and request a layout, because no page width is known yet.
     */
    private boolean firstLayout = true;
    private List listeners;
    /**
     * Returns the scroll state to idle; completeScroll runs it directly or posts it to the next
     * animation frame.
     */
    private final Runnable endScrollRunnable = new Runnable() {
        @Override
        public void run() {
            setScrollState(0);
        }
    };
    /**
     * In this class 0 is idle, 1 is a finger drag, and 2 is the scroller animating toward a page.
     */
    private int scrollState = 0;
    private boolean isRtl = false;
    /**
     * Index of the selected child in logical order; in RTL its scroll offset comes from childCount
     * - 1 - currentItem.
     */
    int currentItem;
    /**
     * Width of the side strips tested by isGutterDrag, recomputed in onMeasure.
     */
    private int gutterSize;

    public ScrollContainer(Context context) {
        super(context);
        init(context);
    }

    /**
     * Ends an animated scroll (state 2): aborts the scroller, jumps to the point it had reached
     * and reports that position, then returns to idle, either at once or on the next animation
     * frame when postEvents is true. In any other state it changes nothing.
     */
    private void completeScroll(boolean postEvents) {
        boolean overScrolling = false;
        if (scrollState == 2) {
            overScrolling = true;
        }

        if (overScrolling) {
            setScrollingCacheEnabled(false);
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
                int oldX = this.getScrollX();
                int oldY = this.getScrollY();
                int newX = this.scroller.getCurrX();
                int newY = this.scroller.getCurrY();
                // Scrolls and reports only when the position actually moved, so listeners get no
                // duplicate onPageScrolled.
                if (oldX != newX || oldY != newY) {
                    this.scrollTo(newX, newY);
                    if (newX != oldX) {
                        this.handleScrollPosition(newX);
                    }
                }
            }
        }

        if (overScrolling) {
            if (postEvents) {
                // When called from computeScroll, the idle notification is deferred to the next
                // animation frame rather than fired inside the draw pass.
                ViewCompat.postOnAnimation(this, endScrollRunnable);
            } else {
                endScrollRunnable.run();
            }
        }
    }

    /**
     * Chooses the page to settle on after a release. A fling needs travel over flingDistance,
     * speed over minimumVelocity and no pulled edge glow; then a non-positive velocity advances to
     * pos + 1 and a positive one stays on pos. Otherwise the offset is rounded: pos 2 with
     * currentItem 2 and offset 0.65 gives 2 + (int) 1.05 = 3, while offset 0.55 gives (int) 0.95,
     * staying on 2. The result is clamped to the child range.
     */
    private int determineTargetPage(int pos, float pageOffset, int velocity, int deltaX) {
        if (isRtl) {
            // Flips the velocity in RTL so the same sign test applies to the mirrored page order.
            velocity = -velocity;
        }

        if (Math.abs(deltaX) > flingDistance && Math.abs(velocity) > minimumVelocity && EdgeEffectCompat.getDistance(leftEdge) == 0.0F && EdgeEffectCompat.getDistance(rightEdge) == 0.0F) {
            if (velocity <= 0) {
                ++pos;
            }
        } else {
            // Round towards the page the user has dragged past
            pos += (int) (pageOffset + (pos >= currentItem ? 0.4F : 0.6F));
        }

        // With no children the clamp is skipped and pos is returned unchanged.
        if (getChildCount() > 0) {
            pos = Math.max(0, Math.min(pos, getChildCount() - 1));
        }

        return pos;
    }

    /**
     * Notifies each registered listener in registration order, skipping null entries; the size is
     * read once before the loop.
     */
    private void dispatchOnPageScrolled(int position, float offset, int offsetPixels) {
        int size;
        if (listeners != null) {
            size = listeners.size();

            for (int i = 0; i < size; ++i) {
                OnPageChangeListener listener = (OnPageChangeListener) listeners.get(i);
                if (listener != null) {
                    listener.onPageScrolled(position, offset, offsetPixels);
                }
            }
        }
    }

    /**
     * Same pattern as dispatchOnPageScrolled, for a change of the selected index.
     */
    private void dispatchOnPageSelected(int position) {
        int size;
        if (listeners != null) {
            size = listeners.size();

            for (int i = 0; i < size; ++i) {
                OnPageChangeListener listener = (OnPageChangeListener) listeners.get(i);
                if (listener != null) {
                    listener.onPageSelected(position);
                }
            }
        }
    }

    /**
     * Called only from setScrollState, after it has checked that the state really changed.
     */
    private void dispatchOnScrollStateChanged(int state) {
        int size;
        if (listeners != null) {
            size = listeners.size();

            for (int i = 0; i < size; ++i) {
                OnPageChangeListener listener = (OnPageChangeListener) listeners.get(i);
                if (listener != null) {
                    listener.onPageScrollStateChanged(state);
                }
            }
        }
    }

    /**
     * Width of one page: the measured width inside the horizontal padding. Pages and scroll
     * offsets are multiples of it, and it is 0 before measurement.
     */
    private int getClientWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    /**
     * Index of the page whose left edge is at or left of the scroll position, found by truncating
     * scrollX / page width: scrollX 1500 with width 1000 gives 1. In RTL it is mirrored, so with 4
     * children the same scroll gives (int)(3 - 1.5) = 1. With zero width the result is page 0 in
     * LTR or the last page in RTL.
     */
    private int getCurrentScrollPosition() {
        int clientWidth = getClientWidth();
        float scroll = 0.0F;
        if (clientWidth > 0) {
            scroll = (float) getScrollX() / (float) clientWidth;
        }

        if (isRtl) {
            return (int) ((float) (getChildCount() - 1) - scroll);
        }
        return (int) scroll;
    }

    /**
     * Clears the drag flags and returns the velocity tracker to its pool; a new one is obtained
     * lazily on the next event.
     */
    private void resetTouch() {
        isBeingDragged = false;
        isUnableToDrag = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }

    }

    /**
     * Fraction of a page that the scroll is past pos. In LTR, scrollX 1500, width 1000 and pos 1
     * give 0.5. In RTL the scroll is measured back from the last page's offset, so with 4
     * children, scrollX 1500 and pos 1 the result is (3000 - 1500) / 1000 - 1 = 0.5.
     */
    private float getPageOffset(int scrollX, int clientWidth, int pos) {
        return (float) (isRtl ? (getChildCount() - 1) * clientWidth - scrollX : scrollX) / (float) clientWidth - (float) pos;
    }

    /**
     * Applies only when gutter dragging is disabled. It is true for a rightward move starting in
     * the left gutter or a leftward move starting in the right gutter. Such moves skip the
     * child-scroll check in onInterceptTouchEvent, so the pager can claim them.
     */
    private boolean isGutterDrag(float x, float dx) {
        return !dragInGutterEnabled && (x < (float) gutterSize && dx > 0.0F || x > (float) (getWidth() - gutterSize) && dx < 0.0F);
    }

    /**
     * When the lifted pointer is the one driving the drag, tracking moves to the other of the
     * first two pointers (index 0 or 1). lastMotionX is re-based on that pointer so the page does
     * not jump, and the velocity tracker is cleared so the old pointer's motion does not enter the
     * fling speed.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        int index = ev.getActionIndex();
        if (ev.getPointerId(index) == activePointerId) {
            if (index == 0) {
                index = 1;
            } else {
                index = 0;
            }
            lastMotionX = ev.getX(index);
            activePointerId = ev.getPointerId(index);
            if (velocityTracker != null) {
                velocityTracker.clear();
            }
        }

    }

    /**
     * Turns the scroll position into a page index and fraction and reports it through
     * onPageScrolled, then checks superCalled so that an override skipping super throws. The page
     * comes from getScrollX, so callers scroll first. It returns false only with no children, and
     * it reports nothing in that case during first layout; computeScroll treats false as a reason
     * to stop the animation.
     */
    private boolean handleScrollPosition(int scrollX) {
        if (getChildCount() == 0) {
            if (firstLayout) {
                return false;
            } else {
                superCalled = false;
                onPageScrolled(0, 0.0F, 0);
                if (superCalled) {
                    return false;
                } else {
                    throw new IllegalStateException("onPageScrolled did not call superclass implementation");
                }
            }
        } else {
            int clientWidth = getClientWidth();
            int currentPos = getCurrentScrollPosition();
            float pageOffset = getPageOffset(scrollX, clientWidth, currentPos);


            superCalled = false;
            // The pixel offset is the fraction times the page width, truncated: offset 0.25 on a
            // 1000 px page gives 250.
            onPageScrolled(currentPos, pageOffset, (int) ((float) clientWidth * pageOffset));
            if (superCalled) {
                return true;
            } else {
                throw new IllegalStateException("onPageScrolled did not call superclass implementation");
            }
        }
    }

    /**
     * Applies one move step. The finger delta since the last step is first offered to an already
     * pulled glow (edgeEffectDelta), and only the remainder scrolls. The new scroll is clamped to
     * [0, (childCount - 1) * pageWidth], and any overshoot pulls the left or right glow. It
     * returns true when a glow changed, so the caller requests another frame.
     */
    private boolean performDrag(float x, float y) {
        float deltaX = lastMotionX - x;
        lastMotionX = x;
        float edgeDelta = edgeEffectDelta(deltaX, y);
        deltaX -= edgeDelta;
        boolean trigger = true;
        boolean edgeConsumed = edgeDelta != 0.0F;
        // A remainder below 0.0001 px means the glow absorbed the whole move, so nothing scrolls.
        if (Math.abs(deltaX) < 0.0001F) {
            return edgeConsumed;
        }

        float dest = getScrollX() + deltaX;
        int clientWidth = getClientWidth();

        float minDest = 0;

        float maxDest = (float) Math.max(0, getChildCount() - 1) * (float) clientWidth;
        if (dest < minDest) {
            // The pull amount is the overshoot in pages: dest -300 on a 1000 px page pulls 0.3.
            // The second argument places the pull along the edge by touch height, measured from
            // the bottom for the left glow and from the top for the right glow.
            EdgeEffectCompat.onPullDistance(leftEdge, (minDest - dest) / clientWidth, 1.0F - y / (float) getHeight());
            dest = minDest;
        } else if (dest > maxDest) {
            EdgeEffectCompat.onPullDistance(rightEdge, (dest - maxDest) / (float) clientWidth, y / (float) getHeight());
            dest = maxDest;
        } else {
            trigger = edgeConsumed;
        }

        // Carries the fractional pixel dropped by the int scroll into lastMotionX, so slow drags
        // accumulate sub-pixel movement: dest 120.7 scrolls to 120 and adds 0.7 to the next delta.
        lastMotionX += dest - (float) ((int) dest);
        scrollTo((int) dest, getScrollY());
        handleScrollPosition((int) dest);
        return trigger;
    }

    /**
     * invoked by onSizeChanged
     */
    private void recomputeScrollPosition(int width, int oldWidth, int margin, int oldMargin) {
        // After a width change with children present, a running animation is retargeted to the
        // current item's new offset. Otherwise the scroll is scaled proportionally: scrollX 1000
        // at an old page width of 500 becomes 2000 at 1000, so the same page stays in view.
        if (oldWidth > 0 && getChildCount() > 0) {
            int pos = isRtl ? getChildCount() - 1 - currentItem : currentItem;
            if (!scroller.isFinished()) {
                scroller.setFinalX(pos * getClientWidth());
            } else {
                int widthWithMargin = width - getPaddingLeft() - getPaddingRight() + margin;
                int oldWidthWithMargin = oldWidth - getPaddingLeft() - getPaddingRight() + oldMargin;
                int newPos = (int) (getScrollX() / (float) oldWidthWithMargin * widthWithMargin);
                scrollTo(newPos, getScrollY());
            }

        } else {
            // On the first size (oldWidth 0) or with no children, it jumps straight to the current
            // item clamped to the child range, ending any running animation without posting.
            int pos = isRtl ? getChildCount() - 1 - currentItem : currentItem;

            int scrollPos = (int) ((float) Math.min(Math.max(pos, 0), Math.max(0, getChildCount() - 1)) * (float) (width - getPaddingLeft() - getPaddingRight()));
            if (scrollPos != getScrollX()) {
                completeScroll(false);
                scrollTo(scrollPos, getScrollY());
            }

        }
    }

    /**
     * When a glow is already pulled, the move goes into it first, and a move back toward the
     * content relaxes the pull. onPullDistance returns the amount actually consumed as a fraction
     * of the width. The result converts this back to pixels with the sign of deltaX so performDrag
     * can subtract it; with no glow pulled it returns 0.
     */
    private float edgeEffectDelta(float deltaX, float y) {
        float scrollFraction = y / (float) getHeight();
        float deltaFraction = deltaX / (float) getWidth();

        float delta = 0.0F;
        if (EdgeEffectCompat.getDistance(leftEdge) != 0.0F) {
            delta = -EdgeEffectCompat.onPullDistance(leftEdge, -deltaFraction, 1.0F - scrollFraction);
        } else if (EdgeEffectCompat.getDistance(rightEdge) != 0.0F) {
            delta = EdgeEffectCompat.onPullDistance(rightEdge, deltaFraction, scrollFraction);
        }

        return delta * (float) getWidth();
    }

    private void setScrollingCacheEnabled(boolean enabled) {
        if (scrollingCacheEnabled != enabled) {
            scrollingCacheEnabled = enabled;
        }

    }

    /**
     * Asks the parent chain to stop intercepting once this view owns a horizontal drag.
     */
    private void requestParentDisallow(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }

    }

    /**
     * Ends the gesture: it forgets the active pointer, resets the drag state and releases both
     * glows so they animate back. It returns true while either glow still has animation left,
     * telling callers to request another frame.
     */
    private boolean endDrag() {
        activePointerId = -1;
        resetTouch();
        leftEdge.onRelease();
        rightEdge.onRelease();

        return !leftEdge.isFinished() || !rightEdge.isFinished();
    }

    /**
     * Scrolls to the page for item, mirrored in RTL and clamped; in RTL, item 1 of 4 on a 1000 px
     * page targets 2000. Animated moves start the scroller and report the selection at once.
     * Immediate moves report the selection first, end any running animation, jump, and then report
     * the new position.
     */
    private void scrollToItem(int item, boolean animate, int velocity, boolean dispatchSelected) {
        int currentPos = getClientWidth() * Math.max(0, Math.min(isRtl ? getChildCount() - 1 - item : item, getChildCount() - 1));
        if (animate) {
            smoothScrollTo(currentPos, 0, velocity);
            if (dispatchSelected) {
                dispatchOnPageSelected(item);
            }
        } else {
            if (dispatchSelected) {
                dispatchOnPageSelected(item);
            }

            completeScroll(false);
            scrollTo(currentPos, 0);
            handleScrollPosition(currentPos);
        }
    }

    /**
     * The list is created on first registration. Duplicates are allowed, and each registration
     * receives every event.
     */
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        if (listeners == null) {
            listeners = new ArrayList();
        }

        listeners.add(listener);
    }

    @Override
    public void addFocusables(ArrayList views, int direction, int focusableMode) {
        int size = views.size();
        int focusability = this.getDescendantFocusability();
        if (focusability != 393216) {
            for (int i = 0; i < this.getChildCount(); ++i) {
                View child = this.getChildAt(i);
                if (child.getVisibility() == 0 && i == currentItem) {
                    child.addFocusables(views, direction, focusableMode);
                }
            }
        }

        if (focusability != 262144 || size == views.size()) {
            if (this.isFocusable()) {
                if ((focusableMode & 1) != 1 || !this.isInTouchMode() || this.isFocusableInTouchMode()) {
                    views.add(this);
                }

            }
        }
    }

    /**
     * Likewise, only the visible current page contributes touchables.
     */
    @Override
    public void addTouchables(ArrayList views) {
        for (int i = 0; i < this.getChildCount(); ++i) {
            View child = this.getChildAt(i);
            if (child.getVisibility() == 0 && i == currentItem) {
                child.addTouchables(views);
            }
        }
    }

    /**
     * Hit-tests children from top to bottom to find whether a view under the point should keep a
     * horizontal move of dx. Buttons, ImageButtons and the listed picker types never claim it,
     * EditText and LabeledSlider always do, and other views claim it when
     * canScrollHorizontally(-dx) holds. checkView is false for the root call, so the container's
     * own scrollability is not consulted.
     */
    protected boolean canScroll(View view, boolean checkView, int dx, int x, int y) {
        boolean canScrollThis = false;
        if (view instanceof ViewGroup) {
            ViewGroup parentGroup = (ViewGroup) view;
            int scrollX = view.getScrollX();
            int scrollY = view.getScrollY();

            for (int i = parentGroup.getChildCount() - 1; i >= 0; --i) {
                View child = parentGroup.getChildAt(i);
                // Child bounds are in the parent's content coordinates, hence the added scroll
                // offsets; the point passed down is relative to the child's top-left corner.
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()) {
                    canScrollThis = canScroll(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop());
                    if (canScrollThis) {
                        return true;
                    }
                }
            }
        }

        if (checkView) {
            if (view.getVisibility() != 0) {
                return false;
            }
            if (view instanceof Button || view instanceof ImageButton || view instanceof ColorChip || view instanceof ColorPickerView2 || view instanceof StepperView) {
                return false;
            }
            if (view instanceof EditText || view instanceof LabeledSlider) {
                return true;
            }
        }

        // dx is the finger delta, so a rightward finger move (dx > 0) asks whether the view can
        // scroll toward its left (-1).
        return checkView && view.canScrollHorizontally(-dx);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        boolean canScroll = false;
        int count = this.getChildCount();
        if (count <= 0) {
            return false;
        }
        int clientWidth = this.getClientWidth();
        int scrollX = this.getScrollX();
        if (direction < 0) {
            canScroll = scrollX > 0;
        } else if (direction > 0) {
            canScroll = scrollX < clientWidth * Math.max(0, this.getChildCount() - 1);
        }

        return canScroll;
    }

    @Override
    public void computeScroll() {
        computeScrollCalled = true;
        if (!this.scroller.isFinished() && this.scroller.computeScrollOffset()) {
            int oldX = this.getScrollX();
            int oldY = this.getScrollY();
            int newX = this.scroller.getCurrX();
            int newY = this.scroller.getCurrY();
            if (oldX != newX || oldY != newY) {
                this.scrollTo(newX, newY);
                if (!this.handleScrollPosition(newX)) {
                    this.scroller.abortAnimation();
                    this.scrollTo(0, newY);
                }
            }

            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            this.completeScroll(true);
        }

    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);


        int overScrollMode = getOverScrollMode();
        boolean needsInvalidate = false;
        if (overScrollMode == 0 || overScrollMode == 1 && getChildCount() > 1) {
            if (!leftEdge.isFinished()) {
                int restoreCount = canvas.save();
                int height = getHeight() - getPaddingTop() - getPaddingBottom();
                int width = getWidth();
                canvas.rotate(270.0F);
                canvas.translate(-height + getPaddingTop(), 0);
                leftEdge.setSize(height, width);
                needsInvalidate = leftEdge.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }

            if (!rightEdge.isFinished()) {

                int restoreCount = canvas.save();
                int width = getWidth();
                int height = getHeight() - getPaddingTop() - getPaddingBottom();

                canvas.rotate(90.0F);
                canvas.translate(-getPaddingTop(), -getChildCount() * width);
                rightEdge.setSize(height, width);
                needsInvalidate |= rightEdge.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
        } else {
            leftEdge.finish();
            rightEdge.finish();
        }

        // Keeps redrawing while either glow reports more animation.
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }

    }



    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Eases the distance ratio for smoothScrollTo: it is 0 at value 0.5 and about ±0.233 at 1 and
     * 0, so the eased distance stays near half a page.
     */
    float distortInterpolation(float value) {
        return (float) Math.sin((double) ((value - 0.5F) * 0.47123894F));
    }

    /**
     * Runs once from the constructor. It enables drawing for the glows, offers focus to
     * descendants first, creates the quintic scroller and sets density-scaled thresholds. At
     * density 2.0 the slop is at least 64 px, the minimum fling speed 800 px/s, the fling distance
     * 50 px, closeEnough 4 px and the default gutter 32 px.
     */
    void init(Context context) {
        setWillNotDraw(false);
        setDescendantFocusability(262144);
        setFocusable(true);
        scroller = new Scroller(context, scrollInterpolator);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = configuration.getScaledPagingTouchSlop();
        touchSlop = Math.max((int) (density * 32.0F), this.touchSlop);
        minimumVelocity = (int) (density * 400.0F);
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
        leftEdge = new EdgeEffect(context);
        rightEdge = new EdgeEffect(context);
        flingDistance = (int) (density * 25.0F);
        closeEnough = (int) (density * 2.0F);
        defaultGutterSize = (int) (density * 16.0F);
    }

    /**
     * Overridable hook for scroll progress. An override must call super, because the superCalled
     * flag set here is what handleScrollPosition checks after the call.
     */
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        dispatchOnPageScrolled(position, offset, offsetPixels);
        superCalled = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reattaching repeats the first-layout path, so the next layout jumps to currentItem
        // without animation.
        firstLayout = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes a pending idle notification and stops the animation, so neither outlives the
        // window.
        removeCallbacks(endScrollRunnable);
        if (this.scroller != null && !this.scroller.isFinished()) {
            this.scroller.abortAnimation();
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == 3 || action == 1) {
            endDrag();
            return false;
        }
        if (action != 0) {
            if (isBeingDragged) {
                return true;
            }

            if (isUnableToDrag) {
                return false;
            }

        }

        switch (action) {
            case 0:


                // A down resets tracking to the touch point; computeScrollOffset runs first so the
                // scroller's current X is up to date for the test below.
                lastMotionX = initialMotionX = ev.getX();
                lastMotionY = initialMotionY = ev.getY();
                activePointerId = ev.getPointerId(0);
                isUnableToDrag = false;

                computeScrollCalled = true;
                scroller.computeScrollOffset();
                // A down on a page still animating more than closeEnough from its target catches
                // it: the animation stops and the drag starts at once, intercepting the down
                // itself.
                if (scrollState == 2 && Math.abs(scroller.getFinalX() - scroller.getCurrX()) > closeEnough) {
                    scroller.abortAnimation();
                    isBeingDragged = true;
                    requestParentDisallow(true);
                    setScrollState(1);
                } else {
                    // A down while a glow is pulled catches the glow: a pull of 0 re-anchors its
                    // displacement to the new touch height without changing its distance, so the
                    // following moves can relax it.
                    if (EdgeEffectCompat.getDistance(leftEdge) != 0.0F || EdgeEffectCompat.getDistance(rightEdge) != 0.0F) {
                        isBeingDragged = true;
                        setScrollState(1);
                        if (EdgeEffectCompat.getDistance(leftEdge) != 0.0F) {
                            EdgeEffectCompat.onPullDistance(leftEdge, 0.0F, 1.0F - lastMotionY / (float) getHeight());
                        }

                        if (EdgeEffectCompat.getDistance(rightEdge) != 0.0F) {
                            EdgeEffectCompat.onPullDistance(rightEdge, 0.0F, lastMotionY / (float) getHeight());
                        }
                    } else {
                        // Otherwise a nearly finished animation is snapped to its end, so the down
                        // starts from a still page.
                        completeScroll(false);
                        isBeingDragged = false;
                    }
                }
                break;
            case 2:
                if (activePointerId != -1) {
                    int pointerIndex = ev.findPointerIndex(activePointerId);
                    if (pointerIndex >= 0) {
                        float x = ev.getX(pointerIndex);
                        float deltaX = x - lastMotionX;
                        float xDiff = Math.abs(deltaX);
                        float y = ev.getY(pointerIndex);

                        float yDiff = Math.abs(y - initialMotionY);
                        // If a child under the finger can scroll in the move direction, the whole
                        // gesture is left to the children: isUnableToDrag stays latched until up
                        // or cancel. Moves that start in a gutter skip this check.
                        if (deltaX != 0.0F && !isGutterDrag(lastMotionX, deltaX) && canScroll(this, false, (int) deltaX, (int) x, (int) y)) {
                            lastMotionX = x;
                            lastMotionY = y;
                            isUnableToDrag = true;
                            return false;
                        }
                        // Starting a drag places lastMotionX exactly one slop from the down point
                        // in the move direction, so the first performDrag scrolls only the travel
                        // beyond the slop: a down at 100 with slop 64 and the finger at 180
                        // scrolls 16 px.
                        if (xDiff > touchSlop && 0.5F * xDiff > yDiff) {
                            isBeingDragged = true;
                            requestParentDisallow(true);
                            setScrollState(1);
                            lastMotionX = deltaX > 0.0F ? initialMotionX + touchSlop : initialMotionX - touchSlop;
                            lastMotionY = y;
                            setScrollingCacheEnabled(true);
                        } else if (yDiff > touchSlop) {
                            isUnableToDrag = true;
                        }

                        if (isBeingDragged && performDrag(x, y)) {
                            ViewCompat.postInvalidateOnAnimation(this);
                        }
                    }
                }
                break;
            case 6:
                onSecondaryPointerUp(ev);
                break;
            default:
                break;
        }

        // Every intercepted event feeds the tracker, so the fling speed includes motion from
        // before the drag began.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(ev);
        return isBeingDragged;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = this.getChildCount();
        int paddingLeft = this.getPaddingLeft();
        int paddingTop = this.getPaddingTop();
        int paddingRight = this.getPaddingRight();
        this.getPaddingBottom();
        this.getScrollX();
        int childWidth = r - l - paddingLeft - paddingRight;

        isRtl = this.getLayoutDirection() == 1;
        for (int i = 0; i < childCount; ++i) {
            View child = this.getChildAt(isRtl ? childCount - 1 - i : i);
            if (child.getVisibility() == 8) {
                continue;
            }

            int left = paddingLeft + childWidth * i;
            child.layout(left, paddingTop, left + child.getMeasuredWidth(), paddingTop + child.getMeasuredHeight());
        }

        // On the first layout after attach, the pending currentItem is applied by jumping straight
        // to its page without a selection event.
        if (firstLayout) {
            scrollToItem(currentItem, false, 0, false);
        }

        firstLayout = false;
    }

    @Override
    protected void onMeasure(int width, int height) {
        super.onMeasure(width, height);
        int measuredWidth = this.getMeasuredWidth();
        gutterSize = Math.min(measuredWidth / 10, defaultGutterSize);
        int childWidth = measuredWidth - this.getPaddingLeft() - this.getPaddingRight();
        int childHeight = this.getMeasuredHeight() - this.getPaddingTop() - this.getPaddingBottom();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        int count = this.getChildCount();

        for (int i = 0; i < count; ++i) {
            View child = this.getChildAt(i);
            if (child.getVisibility() == 8) {
                continue;
            }

            child.measure(childWidthSpec, childHeightSpec);
        }

    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect rect) {
        int index;
        int count = this.getChildCount();
        int increment;
        if ((direction & 2) != 0) {
            index = 0;
            increment = 1;
        } else {
            index = count - 1;
            increment = -1;
            count = -1;
        }

        int sign;
        for (sign = index; sign != count; sign += increment) {
            View child = this.getChildAt(sign);
            if (child.getVisibility() == 0 && sign == currentItem && child.requestFocus(direction, rect)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            setCurrentItemInternal(savedState.currentPosition, false, true);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.currentPosition = currentItem;
        return savedState;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width != oldWidth) {
            recomputeScrollPosition(width, oldWidth, 0, 0);
        }

    }

    /**
     * Handshake flag between handleScrollPosition and onPageScrolled: it is cleared before each
     * call and set by the base implementation.
     */
    private boolean superCalled;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (blockTouch) {
            return true;
        }
        if (event.getAction() == 0 && event.getEdgeFlags() != 0) {
            return false;
        }
        if (getChildCount() == 0) {
            return false;
        }

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(event);
        int action = event.getActionMasked();
        switch (action) {
            case 0:
                // A new touch stops any page animation where it is, so the finger grabs the page
                // mid-flight.
                scroller.abortAnimation();
                lastMotionX = initialMotionX = event.getX();
                lastMotionY = initialMotionY = event.getY();
                activePointerId = event.getPointerId(0);
                break;
            case 1:
                if (isBeingDragged) {
                    VelocityTracker tracker = velocityTracker;
                    // Velocity in pixels per second, capped at the system maximum fling speed.
                    tracker.computeCurrentVelocity(1000, maximumVelocity);
                    int initialVelocity = (int) tracker.getXVelocity(activePointerId);
                    int clientWidth = getClientWidth();
                    int scrollX = getScrollX();
                    int currentPage = getCurrentScrollPosition();
                    float pageOffset = getPageOffset(scrollX, clientWidth, currentPage);
                    // Total travel since the down, used for the fling-distance test; the page and
                    // offset come from the current scroll, not from the finger.
                    int deltaX = (int) (event.getX(event.findPointerIndex(activePointerId)) - initialMotionX);
                    int page = determineTargetPage(currentPage, pageOffset, initialVelocity, deltaX);
                    // Always forced, so a release that lands back on the same page still animates
                    // back into alignment.
                    setCurrentItemWithVelocity(page, true, true, initialVelocity);
                    boolean needsInvalidate = endDrag();
                    // When the release stays on the same page while a glow was pulled, that glow
                    // absorbs the fling speed. The right glow gets the negated velocity, since a
                    // leftward (negative) fling pushes into it.
                    if (page == currentPage && needsInvalidate) {
                        if (EdgeEffectCompat.getDistance(rightEdge) != 0.0F) {
                            rightEdge.onAbsorb(-initialVelocity);
                        } else if (EdgeEffectCompat.getDistance(leftEdge) != 0.0F) {
                            leftEdge.onAbsorb(initialVelocity);
                        }
                    }
                    if (needsInvalidate) {
                        ViewCompat.postInvalidateOnAnimation(this);
                    }
                } else {
                    return true;
                }
                break;
            case 2:
                // Reached when no drag has started yet. The slop test here is measured from the
                // last point and only needs the horizontal travel to exceed the vertical.
                if (!isBeingDragged) {
                    int byIndex = event.findPointerIndex(activePointerId);
                    // The tracked pointer is missing from this event, so the gesture is ended.
                    if (byIndex == -1) {
                        if (endDrag()) {
                            ViewCompat.postInvalidateOnAnimation(this);
                        }
                    } else {
                        float x = event.getX(byIndex);
                        float xDiff = Math.abs(x - lastMotionX);
                        float y = event.getY(byIndex);
                        float yDiff = Math.abs(y - lastMotionY);
                        if (xDiff > touchSlop && xDiff > yDiff) {
                            isBeingDragged = true;
                            requestParentDisallow(true);

                            float moveDir = x - initialMotionX > 0.0F ? initialMotionX + touchSlop : initialMotionX - touchSlop;
                            lastMotionX = moveDir;

                            lastMotionY = y;
                            setScrollState(1);
                            setScrollingCacheEnabled(true);
                            ViewParent parent = getParent();
                            if (parent != null) {
                                parent.requestDisallowInterceptTouchEvent(true);
                            }
                        }
                    }
                }


                if (isBeingDragged) {
                    int index = event.findPointerIndex(activePointerId);
                    float x = event.getX(index);
                    if (performDrag(x, event.getY(index))) {
                        ViewCompat.postInvalidateOnAnimation(this);
                    }
                }
                break;
            case 3:
                if (isBeingDragged) {
                    // Cancel animates back to the current item with no fling speed and no
                    // selection event.
                    scrollToItem(currentItem, true, 0, false);
                    if (endDrag()) {
                        ViewCompat.postInvalidateOnAnimation(this);
                    }
                } else {
                    return true;

                }
                break;
            case 5:
                // A new pointer takes over the drag; re-basing lastMotionX on it avoids a jump by
                // the distance between the fingers.
                int pointerIndex = event.getActionIndex();
                lastMotionX = event.getX(pointerIndex);
                activePointerId = event.getPointerId(pointerIndex);
                break;
            case 6:
                onSecondaryPointerUp(event);
                // Re-reads the position of whichever pointer is active after the handover.
                lastMotionX = event.getX(event.findPointerIndex(activePointerId));
                break;

        }

        return true;
    }

    /**
     * Removes one registration of the listener, if present.
     */
    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    private boolean blockTouch;

    /**
     * Selects a page, animating only after the first layout; an unchanged index does nothing.
     */
    public void setCurrentItem(int item) {
        setCurrentItemInternal(item, !firstLayout, false);
    }

    /**
     * When false, horizontal moves that start in a side gutter and head toward the content are
     * claimed by the pager, even over scrollable children.
     */
    public void setDragInGutterEnabled(boolean enabled) {
        dragInGutterEnabled = enabled;
    }

    /**
     * Dispatches only on a real change, so repeated calls with the same state notify no one.
     */
    void setScrollState(int newState) {
        if (scrollState == newState) {
            return;
        }

        scrollState = newState;
        dispatchOnScrollStateChanged(newState);
    }

    public void setCurrentItemSmooth(int item, boolean animate) {
        setCurrentItemInternal(item, animate, false);
    }

    void setCurrentItemInternal(int item, boolean animate, boolean force) {
        setCurrentItemWithVelocity(item, animate, force, 0);
    }

    /**
     * Set the current item, clamped to the range of children.
     *
     * @param velocity Velocity at which page change is animated
     */
    void setCurrentItemWithVelocity(int item, boolean animate, boolean force, int velocity) {
        // With no children, or with an unchanged index when not forced, nothing happens.
        // Out-of-range items are clamped, so 7 with 5 children becomes 4. Before the first layout
        // the index is only recorded and a layout requested, and onLayout then jumps to it;
        // afterwards scrollToItem moves there. Selection listeners hear only a real change of
        // index.
        if (getChildCount() <= 0) {
            setScrollingCacheEnabled(false);
            return;
        }

        if (!force && currentItem == item) {
            setScrollingCacheEnabled(false);
            return;
        }
        if (item < 0) {
            item = 0;
        } else if (item >= getChildCount()) {
            item = getChildCount() - 1;
        }

        boolean dispatchSelected = currentItem != item;
        if (firstLayout) {
            currentItem = item;
            if (dispatchSelected) {
                dispatchOnPageSelected(item);
            }

            requestLayout();
        } else {
            currentItem = item;
            scrollToItem(item, animate, velocity, dispatchSelected);
        }
    }

    /**
     * Id of the pointer driving the drag, or -1 when there is none; each move event looks up its
     * index by this id.
     */
    private int activePointerId = -1;

    /**
     * Starts an animated scroll to (x, y). A running animation is replaced, starting from its
     * current X if computeScroll has advanced it since it began, and from its start X otherwise. A
     * zero move just settles to idle.
     */
    void smoothScrollTo(int x, int y, int velocity) {
        if (getChildCount() == 0) {
            setScrollingCacheEnabled(false);
            return;
        }

        int startX;
        int startY;
        if (scroller != null && !scroller.isFinished()) {
            if (computeScrollCalled) {
                startX = scroller.getCurrX();
            } else {
                startX = scroller.getStartX();
            }
            scroller.abortAnimation();
            setScrollingCacheEnabled(false);
        } else {
            startX = getScrollX();
        }

        startY = getScrollY();
        int dx = x - startX;
        int dy = y - startY;
        if (dx == 0 && dy == 0) {
            completeScroll(false);
            setScrollState(0);
            return;
        }
        setScrollingCacheEnabled(true);
        setScrollState(2);

        int clientWidth = getClientWidth();
        int halfWidth = clientWidth / 2;
        float distRatio = Math.min(1.0F, (float) Math.abs(dx) * 1.0F / (float) clientWidth);

        float distance = (float) halfWidth + (float) halfWidth * distortInterpolation(distRatio);

        // Duration grows with distance or shrinks with fling speed, capped at 600 ms. For dx 500
        // on a 1000 px page the eased distance is 500 + 500 * 0 = 500. At 2000 px/s that gives
        // round(1000 * 0.25) * 4 = 1000 ms, capped to 600; with no velocity it is (int)(100 * 1.5)
        // = 150 ms.
        int duration;
        velocity = Math.abs(velocity);
        if (velocity > 0) {
            duration = Math.round(1000.0F * Math.abs(distance / (float) velocity)) * 4;
        } else {
            float pageDelta = (float) Math.abs(dx) / (float) clientWidth;
            duration = (int) (100.0F * (pageDelta + 1.0F));
        }

        duration = Math.min(duration, 600);
        // Cleared so that a scroll started again before the next computeScroll begins from this
        // animation's start X.
        computeScrollCalled = false;
        scroller.startScroll(startX, startY, dx, dy, duration);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Callbacks the pager dispatches: scroll progress as page index, fraction and pixel offset;
     * scroll-state changes (0 idle, 1 dragging, 2 animating); and page selection.
     */
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageScrollStateChanged(int state);

        void onPageSelected(int position);
    }

    /**
     * Parcelable wrapper that adds the current page to the view's saved state. writeToParcel and
     * the Parcel constructor must keep the same order: the super state first, then the int.
     */
    public static class SavedState extends AbsSavedState {
        /**
         * The loader-aware method is used when the framework supplies a class loader; the plain
         * one passes null, which the constructor replaces with this class's own loader.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.ClassLoaderCreator() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source, null);
            }

            @Override
            public SavedState createFromParcel(Parcel source, ClassLoader loader) {
                return new SavedState(source, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int currentPosition;
        ClassLoader loader;

        SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);

            if (loader == null) {
                loader = getClass().getClassLoader();
            }

            this.currentPosition = in.readInt();
            this.loader = loader;
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public String toString() {
            return "LPageLayout.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " position=" + this.currentPosition + "}";
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.currentPosition);
        }
    }
}
