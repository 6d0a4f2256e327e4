/*
 * A full-screen transparent overlay, added to the activity's coordinator layout, that shows one
 * content view in a horizontal container anchored to its bottom-left. Layout changes of the host's
 * middle or bottom layout post message 0 with a 200 ms delay; the handler then aligns the
 * container with the middle layout's left edge and width and lifts its bottom to that layout's
 * bottom edge, or to the bottom layout's bottom when the photo is full width. A down-touch outside
 * the container dismisses the panel unless outsideTouchable is set. setVisible, setView and
 * dismiss all clear outsideTouchable, so setOutsideTouchable must be called after them to take
 * effect.
 */
package app.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.ArrayList;

import app.core.CoreActivity;
import lib.widget.ViewUtils;
import logging.Logger;
import app.resources.ThemeColors;
import app.storage2.WeakHandler;
import app.stringkeys.ResourceUtils;

public class PhotoTabFloatingPanel extends FrameLayout implements View.OnLayoutChangeListener, WeakHandler.MessageListener {

	private final EditorLayout host;
	private final FrameLayout.LayoutParams containerParams;
	private final CoordinatorLayout.LayoutParams rootParams;
	private final LinearLayout.LayoutParams contentParams;
	private final LinearLayout container;
	/**
	 * Created on the first addVisibilityListener call; null means no listeners, which
	 * notifyVisibility skips.
	 */
	private ArrayList visibilityListeners;
	private View content;
	private boolean outsideTouchable = false;
	/**
	 * Scratch buffer that each getLocationInWindow call overwrites, so every pair is read out
	 * before the next call.
	 */
	private final int[] location = {0, 0};
	/**
	 * The panel is also the message listener, so delayed geometry updates come back through
	 * onMessage2.
	 */
	private final WeakHandler handler = new WeakHandler(this);

	public interface VisibilityListener {
		void onVisibilityChanged(boolean visible);
	}

	public PhotoTabFloatingPanel(Context context, EditorLayout host) {
		super(context);
		this.host = host;
		setBackgroundColor(Color.TRANSPARENT);
		setVisibility(GONE);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setBackground(ResourceUtils.getDrawable(context, ThemeColors.floatingPanelBackground));
		containerParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		containerParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
		addView(container, containerParams);
		// The panel attaches itself to the activity's coordinator layout at MATCH_PARENT in both
		// directions; the constructor alone makes it part of the view tree, hidden as GONE.
		ViewGroup coordinatorLayout = CoreActivity.requireCoreActivity(context).getCoordinatorLayout2();
		rootParams = new CoordinatorLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		coordinatorLayout.addView(this, rootParams);
		contentParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Both layouts are watched because the bottom margin can depend on either, depending on
		// isPhotoFullWidth.
		host.getMiddleLayout().addOnLayoutChangeListener(this);
		host.getBottomLayout().addOnLayoutChangeListener(this);
	}

	private void notifyVisibility(boolean visible) {
		if (visibilityListeners != null) {
			int size = visibilityListeners.size();
			for (int i = 0; i < size; i++) {
				// Each listener's exception is logged and the loop goes on, so one failing
				// listener doesn't stop the rest from hearing the change.
				try {
					((VisibilityListener) visibilityListeners.get(i)).onVisibilityChanged(visible);
				} catch (Exception e) {
					Logger.error(e);
				}
			}
		}
	}

	private boolean isOutsideContainer(int x, int y) {
		// Coordinates are in this panel's space, where the container's x and y are measured;
		// points on the container's edge count as inside.
		return x < container.getX() || y < container.getY() ||
			x > container.getX() + container.getWidth() ||
			y > container.getY() + container.getHeight();
	}

	@Override
	public void onMessage2(WeakHandler handler, Message message) {
		if (handler == this.handler) {
			switch (message.what) {
				// Example: parent at window y 0 and 1000 high, photo layout at (16,100), 400 wide
				// and 600 high, gives leftMargin 16, width 400 and topMargin 700, the photo's
				// bottom edge relative to the parent.
				case 0: {
					View parent = (View) getParent();
					View photoLayout = host.getMiddleLayout();
					View bottomLayout = host.getBottomLayout();
					if (parent != null && photoLayout != null && bottomLayout != null) {
						// photoLayout horizontal margin
						parent.getLocationInWindow(location);
						int leftAnchor = location[0];
						int topAnchor = location[1];
						photoLayout.getLocationInWindow(location);
						int leftMargin = location[0] - leftAnchor;
						int topMargin = location[1] - topAnchor + photoLayout.getHeight();
						int width = photoLayout.getWidth();
						// bottom margin
						bottomLayout.getLocationInWindow(location);
						int bottomTopAnchor = location[0];
						int y2 = location[1];
						int bottomTopMargin = y2 - topAnchor + bottomLayout.getHeight();
						int bottomMargin = 0;
						// Full width anchors to the bottom layout's bottom, e.g. bottom layout at
						// y 850 and 150 high gives 1000 and a bottom margin of 0; otherwise 1000 -
						// 700 = 300 puts the container on the photo's bottom edge, and max(…, 0)
						// keeps the margin from going negative.
						if (host.isPhotoFullWidth()) {
							bottomMargin = Math.max(parent.getHeight() - bottomTopMargin, 0);
						} else {
                            bottomMargin = Math.max(parent.getHeight() - topMargin, 0);
                        }
						// apply
						if (containerParams.leftMargin != leftMargin ||
							containerParams.width != width ||
							containerParams.bottomMargin != bottomMargin) {
							// Reached only when left margin, width or bottom margin differs from
							// what the container already has, so no new layout is requested when
							// nothing moved.
							Logger.error(PhotoTabFloatingPanel.class,
								"PhotoTabFloatingPanel geometry changed: " +
								"leftMargin=" + leftMargin +
								",width=" + width +
								",bottomMargin=" + bottomMargin);
							containerParams.leftMargin = leftMargin;
							containerParams.width = width;
							containerParams.bottomMargin = bottomMargin;
							container.setLayoutParams(containerParams);
						}
					}
				}
					break;
			}
		}
	}

	public void addVisibilityListener(VisibilityListener listener) {
		if (visibilityListeners == null) {
			visibilityListeners = new ArrayList();
		}
		visibilityListeners.add(listener);
	}

	/**
	 * Clears the content, then hides; the return value tells whether visibility actually changed.
	 */
	public boolean dismiss() {
		setView(null);
		return setVisible(false);
	}

	public boolean isOutsideTouchable() {
		return outsideTouchable;
	}

	public boolean setVisible(boolean visible) {
		// Any visibility request resets outside touches to "dismiss"; listeners are told only on a
		// real change between VISIBLE and GONE.
		outsideTouchable = false;
		int visibility = visible ? VISIBLE : GONE;
		if (getVisibility() != visibility) {
			setVisibility(visibility);
			notifyVisibility(visible);
			return true;
		}
		return false;
	}

	public void show() {
		setVisible(true);
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Removing the pending message first turns a burst of layout changes into one recompute,
		// 200 ms after the last change.
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, 200);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A down-touch inside the container is always consumed; outside it dismisses and
				// consumes unless outsideTouchable, in which case it falls through to the check
				// below.
				if (isOutsideContainer((int) event.getX(), (int) event.getY())) {
					if (!outsideTouchable) {
						dismiss();
						return true;
					}
				} else {
					return true;
				}
				break;

			case MotionEvent.ACTION_UP:
				break;

			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_CANCEL:
				break;

			default:
				return super.onTouchEvent(event);
		}
		// Up, move and cancel, and an outside down when outsideTouchable is set, are consumed
		// unless outside touches are allowed, where they go to the default FrameLayout handling.
		if (!outsideTouchable) {
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

	public void setOutsideTouchable(boolean touchable) {
		this.outsideTouchable = touchable;
	}

	public void setView(View view) {
		content = view;
		container.removeAllViews();
		if (content != null) {
			// The view is detached from any earlier parent before being added; passing null just
			// empties the container.
			container.addView(ViewUtils.removeFromParent(content), contentParams);
		}
        outsideTouchable = false;
	}
}
