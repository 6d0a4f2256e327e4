/*
 * Shows a slide-out layer panel over the editor, with a list of the editor's objects and buttons
 * for alignment, multi-select, select-all, options, a lock and close. The view fills the
 * coordinator layout and starts hidden; toggle and hide attach and detach the object adapter and
 * report visibility and panel state through LayerCallback. Layout changes of the top and bottom
 * panels are debounced through the WeakHandler into onMessage2, which recomputes the panel's
 * width, base margin and bottom margin. A horizontal drag that starts inside the panel slides it
 * sideways. When the drag ends, the panel counts as shown or not depending on which side of the
 * top panel's center it rests.
 */
package app.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.CoreActivity;
import app.database.SettingsDatabase;
import logging.Logger;
import app.resources.ThemeColors;
import app.resources3.DrawableIds;
import app.shape.LayerManager;
import app.shape.ObjectAdapter;
import app.storage2.WeakHandler;
import app.stringkeys.ResourceUtils;
import lib.widget.DropdownPopup;
import lib.widget.GestureExclusionLayout;
import lib.widget.ViewUtils;
import ui.drawable.PatternDrawable;

public class LayerView extends FrameLayout
		implements View.OnLayoutChangeListener, WeakHandler.MessageListener {
	public interface LayerCallback {
		void onVisibilityChanged(boolean isEntered);
		void onPanelStateChanged(boolean isFlipped);
		void onOptionsClick(LayerView view);
	}
	
	/**
	 * Editor host; it supplies the photo view, the top and bottom panels and the preview-mode
	 * flag.
	 */
	private final EditorPanel a;
	private final LayerManager b;
	
	private final LayerCallback c;
	/**
	 * Scaled paging touch slop, in pixels; a move must exceed it before a drag starts or the
	 * gesture is dropped as vertical.
	 */
	private final int d;
	private final LinearLayout i;
	private final int j;
	private final FrameLayout.LayoutParams k;
	private final CoordinatorLayout.LayoutParams h;
	private final LinearLayoutManager l;
	private final RecyclerView m;
	private final ImageButton n;
	private final ImageButton o;
	private final ImageButton p;
	private final ImageButton q;
	private final ImageButton r;
	private final ImageButton s;
	
	/**
	 * Panel offset from the base left margin e, kept per mode: index 0 in preview mode, 1
	 * otherwise. Each mode keeps its own dragged position.
	 */
	private final int[] f = { 0, 0 };
	/**
	 * Last reported shown state per mode, same indexing as f, so the callback fires only when the
	 * state changes.
	 */
	private final boolean[] g = { true, true };
	private final WeakHandler v = new WeakHandler(this);
	/**
	 * Scratch buffer reused for getLocationInWindow so layout and drag code do not allocate.
	 */
	private final int[] u = { 0, 0 };
	/**
	 * Base left margin of the panel, set in onMessage2; the real margin is e plus the mode's
	 * offset in f.
	 */
	private int e;
	/**
	 * Layout-manager scroll state saved by detachAdapter and restored by attachAdapter.
	 */
	private Parcelable t;
	
	/**
	 * Values for one drag, all set by beginDrag: RTL flag, hardware-acceleration flag, mode index,
	 * start x, min and max margin, move threshold, start offset and centered margin.
	 */
	private boolean w, x;
	private int y, z, A, B, C, D, E;
	private float F, G, H, I;
	/**
	 * J is true while a drag is in progress; K marks the current gesture as one this view ignores.
	 */
	private boolean J, K;
	
	public LayerView(Context context, EditorPanel editorHost, LayerCallback layerCallback) {
		super(context);
		
		a = editorHost;
		b = a.getPhotoView().getObjectManager();
		
		c = layerCallback;
		d = ViewConfiguration.get(context).getScaledPagingTouchSlop();
		
		setBackgroundColor(Color.TRANSPARENT);
		setVisibility(View.GONE);
		
		//====================================================//
		
		i = new LinearLayout(context);
		i.setOrientation(LinearLayout.VERTICAL);
		i.setBackground(ResourceUtils.getDrawable(context, ThemeColors.layer_panel_background));
		
		// Total horizontal padding, added to the adapter's panel width wherever the panel width is
		// computed.
		j = i.getPaddingLeft() + i.getPaddingRight();
		
		k = new FrameLayout.LayoutParams(j + b.getInvalidator().getPanelWidth(context), ViewGroup.LayoutParams.MATCH_PARENT);
		k.gravity = Gravity.LEFT | Gravity.TOP;
		
		addView(i, k);
		
		//====================================================//
		
		ViewGroup coordinatorLayout2 = CoreActivity.requireCoreActivity(context).getCoordinatorLayout2();
		
		//====================================================//
		
		h = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// The view adds itself to the activity's coordinator layout at match_parent, so it
		// receives touches outside the panel too. onTouchEvent uses those to close the panel.
		coordinatorLayout2.addView(this, h); /* added into coordinator layout */
		
		//====================================================//
		
		l = new LinearLayoutManager(context);
		
		//====================================================//
		
		m = ViewUtils.createHorizontalRecyclerView(context);
		// Vertical weight 1 with zero height lets the list take all space left over by the button
		// rows.
		m.setBackground(PatternDrawable.create(context, 0));
		m.setScrollbarFadingEnabled(false);
		m.setItemAnimator(null);
		m.setLayoutManager(l);
		
		LinearLayout.LayoutParams m_LP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
		m_LP.topMargin = m_LP.bottomMargin = ResourceUtils.dpToPx(context, 4);
		
		i.addView(m, m_LP);
		
		//====================================================//
		
		GestureExclusionLayout gestureExclusionLayout = new GestureExclusionLayout(context);
		gestureExclusionLayout.setOrientation(LinearLayout.VERTICAL);
		i.addView(gestureExclusionLayout);
		
		LinearLayout.LayoutParams gestureExclusionLayout_LP1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		
		LinearLayout gestureExclusionLayout1 = new LinearLayout(context);
		gestureExclusionLayout1.setOrientation(LinearLayout.HORIZONTAL);
		gestureExclusionLayout.addView(gestureExclusionLayout1);
		
		n = ViewUtils.createImageButton(context);
		n.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_align_middle));
		n.setEnabled(false);
		ViewUtils.setTooltipText(n, ResourceUtils.getString(context, 108));
		n.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { showPopupMenu2(); }
		});
		gestureExclusionLayout1.addView(n, gestureExclusionLayout_LP1);
		
		o = ViewUtils.createImageButton(context);
		o.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_select_mode));
		o.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Clicks before the adapter is attached, or while it is detached, do nothing.
				RecyclerView.Adapter  adapter  = m.getAdapter();
				if (!(adapter instanceof ObjectAdapter)) return;
				
				ObjectAdapter adapter2 = (ObjectAdapter)adapter;
				adapter2.setMultiSelect(!adapter2.isMultiSelect());
				
				// The button's selected state mirrors the adapter's multi-select mode.
				o.setSelected(adapter2.isMultiSelect());
			}
		});
		gestureExclusionLayout1.addView(o, gestureExclusionLayout_LP1);
		
		p = ViewUtils.createImageButton(context);
		p.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_invert_selection));
		p.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				RecyclerView.Adapter adapter = m.getAdapter();
				if (!(adapter instanceof ObjectAdapter)) return;
				
				ObjectAdapter adapter2 = (ObjectAdapter)adapter;
				adapter2.toggleSelectAll();
				
				// o is synced again from the adapter after toggleSelectAll, so the multi-select
				// button matches the adapter's mode.
				o.setSelected(adapter2.isMultiSelect());
			}
		});
		gestureExclusionLayout1.addView(p, gestureExclusionLayout_LP1);
		
		//====================================================//
		
		LinearLayout gestureExclusionLayout2 = new LinearLayout(context);
		gestureExclusionLayout2.setOrientation(LinearLayout.HORIZONTAL);
		gestureExclusionLayout.addView(gestureExclusionLayout2);
		
		q = ViewUtils.createImageButton(context);
		q.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_layer_options));
		q.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A listener exception is logged and not thrown out of the click handler; the
				// other callback calls use the same pattern.
				try {
					c.onOptionsClick(LayerView.this);
				} catch (Exception e) {
					Logger.error(e);
				}
			}
		});
		gestureExclusionLayout2.addView(q, gestureExclusionLayout_LP1);
		
		// The lock state is kept in settings under this key, so it survives restarts; while
		// selected, a tap outside the panel does not hide it.
		final boolean locked = SettingsDatabase.getInstance().getBoolean("Object.LayerView.Lock", false);
		
		r = ViewUtils.createImageButton(context);
		r.setSelected(locked);
		r.setImageDrawable(ResourceUtils.getTintedDrawable(getContext(), DrawableIds.ic_lock));
		r.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean enabled = !r.isSelected();
				r.setSelected(enabled);
				SettingsDatabase.getInstance().putBoolean("Object.LayerView.Lock", enabled);
			}
		});
		gestureExclusionLayout2.addView(r, gestureExclusionLayout_LP1);
		
		s = ViewUtils.createImageButton(context);
		s.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_close));
		s.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { hide(); }
		});
		gestureExclusionLayout2.addView(s, gestureExclusionLayout_LP1);
		
		//====================================================//
		
		a.getTopPanel().addOnLayoutChangeListener(this);
		a.getBottomPanel().addOnLayoutChangeListener(this);
	}
	
	/**
	 * Passes the panel state to the callback. Errors from the callback are logged.
	 */
	private void notifyShown(boolean visible) {
		try {
			c.onPanelStateChanged(visible);
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	/**
	 * The bounds are inclusive. The arguments are view-relative event coordinates compared with
	 * the panel's position inside this view, despite the parameter names.
	 */
	private boolean isInsidePanel(int rawX, int rawY) {
		if (rawX < i.getX()) return false;
		if (rawY < i.getY()) return false;
		if (rawX > (i.getX() + i.getWidth())) return false;
		return rawY <= (i.getY() + i.getHeight());
	}
	
	/***************************** called by endDrag ******************************/
	
	private void updateShownState() {
		// Example in LTR with E = 390: a left margin of 300 is below E, so the panel counts as
		// shown; in RTL the result is inverted.
		final boolean reversed = w;
		boolean isShown = (k.leftMargin < E);
		if (reversed) isShown = !isShown;
		
		if (g[y] != isShown) {
			g[y] = isShown;
			notifyShown(isShown);
		}
		
		// Without hardware acceleration the photo view is redrawn at the end of a drag, as
		// beginDrag does at its start.
		if (!x) {
			a.getPhotoView().redraw(); /* re-render screen */
		}
	}
	
	/***************************** called by onTouchEvent/onInterceptTouchEvent ******************************/
	
	private void dragTo(float rawX) {
		// Example: e = 100, D = 50, z = 500 and rawX = 620 give movingX = 120 and margin1 = 270.
		// If leftMargin is 268 and C is 8, the gap of 2 is within C, so nothing moves.
		int movingX = (int)rawX - z;
		int margin1 = e + D + movingX;
		
		boolean moved = true;
		// The threshold is checked before clamping, so small jitters are ignored even near the
		// limits.
		if (Math.abs(k.leftMargin - margin1) <= C)
			moved = false;
		
		if (margin1 < A) margin1 = A; else
			if (margin1 > B) margin1 = B;
		
		if (moved && (margin1 != k.leftMargin)) {
			// The offset is stored relative to e, so a later base-margin change in onMessage2
			// keeps the dragged position.
			k.leftMargin = margin1; f[y] = margin1 - e;
			i.setLayoutParams(k);
		}
	}
	
	/**
	 * Returns false and prevents a drag when the view is detached or there is no top panel.
	 */
	private boolean beginDrag(float rawX) {
		View parent = ((View)getParent());
		View topPanel = a.getTopPanel();
		
		if ((parent == null) || (topPanel == null)) return false;
		
		final int width = j + b.getInvalidator().getPanelWidth(getContext());
		
		w = (parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
		x = a.getPhotoView().isHardwareAccelerated();
		y = a.isPreviewMode() ? 0 : 1;
		z = (int)rawX;
		// With a panel width of 300, A = -200 and B = parent width - 100, so at least a third of
		// the panel always stays on screen.
		A = (-width * 2 / 3);
		B = parent.getWidth() - (width / 3);
		C = ResourceUtils.dpToPx(getContext(), 4);
		D = f[y];
		
		parent.getLocationInWindow(u);
		final int rootX = u[0];
		topPanel.getLocationInWindow(u);
		// E is the left margin that centers the panel under the top panel, in the parent's
		// coordinates.
		E = (u[0] - rootX) + (topPanel.getWidth() / 2) - (width / 2); /* x of center */
		
		if (!x) a.getPhotoView().redraw(); /* clear and re-draw screen */
		
		return true;
	}
	
	private boolean endDrag() {
		// Returns whether a drag took place, so onTouchEvent reports an up or cancel as consumed
		// only after a drag.
		boolean dragged = J;
		
		if (dragged) updateShownState();
		
		J = K = false;
		
		return dragged;
	}
	
	/********************************** resources ***********************************/
	
	private void attachAdapter() {
		// The adapter comes from the object manager, so the list shows the manager's objects.
		final ObjectAdapter adapter2 = b.getInvalidator();
		adapter2.updateMultiSelect();
		
		o.setSelected(adapter2.isMultiSelect());
		
		m.setAdapter(adapter2);
		adapter2.attachToRecyclerView(m);
		// Restoring the saved state after setAdapter brings back the scroll position from the last
		// time the panel was shown.
		if (t != null) l.onRestoreInstanceState(t);
		
		// With exactly one object, the list scrolls to the current item when the adapter reports a
		// position of 0 or more.
		if (b.getObjectCount() == 1) {
			final int adapterPosition = adapter2.getCurrentPosition();
			if (adapterPosition >= 0) ViewUtils.scrollToPositionVisible(m, adapterPosition);
		}
	}
	
	private void detachAdapter() {
		// The scroll state is saved before the adapter is removed.
		t = l.onSaveInstanceState();
		m.setAdapter(null);
	}
	
	private void showPopupMenu2() {
		Context context = getContext();
		
		DropdownPopup dropdownPopup = new DropdownPopup(context);
		DropdownPopup.PopupItem[] items = {
				new DropdownPopup.PopupItem(0, ResourceUtils.getString(context, 109), ResourceUtils.toIcon(ResourceUtils.getDrawable(context, DrawableIds.ic_align_left))),
				new DropdownPopup.PopupItem(1, ResourceUtils.getString(context, 110), ResourceUtils.toIcon(ResourceUtils.getDrawable(context, DrawableIds.ic_align_center))),
				new DropdownPopup.PopupItem(2, ResourceUtils.getString(context, 111), ResourceUtils.toIcon(ResourceUtils.getDrawable(context, DrawableIds.ic_align_right))),
				new DropdownPopup.PopupItem(3, ResourceUtils.getString(context, 112), ResourceUtils.toIcon(ResourceUtils.getDrawable(context, DrawableIds.ic_align_top))),
				new DropdownPopup.PopupItem(4, ResourceUtils.getString(context, 113), ResourceUtils.toIcon(ResourceUtils.getDrawable(context, DrawableIds.ic_align_middle))),
				new DropdownPopup.PopupItem(5, ResourceUtils.getString(context, 114), ResourceUtils.toIcon(ResourceUtils.getDrawable(context, DrawableIds.ic_align_bottom)))
		};
		/* character codes: 'L', 'C', 'R', 'T', 'M', 'B' */
		final int[] pageSizes = { 76, 67, 82, 84, 77, 66 };
		// The popup item index is also the index into pageSizes, so the two arrays must stay in
		// the same order.
		dropdownPopup.setItems(items, new DropdownPopup.OnItemClickListener() {
			@Override
			public void onItemClick(DropdownPopup p1, int p2) {
				// The chosen item index maps to the character code in pageSizes, which is passed
				// to alignSelection.
				a.getPhotoView().alignSelection(pageSizes[p2]);
			}
		});
		dropdownPopup.showAbove(n);
	}
	
	/*************************** interfaces ***************************/
	
	@Override
	public void onMessage2(WeakHandler p1, Message p2) {
		if (p1 != v) return;
		final int msgCode = p2.what;
		if (msgCode != 0) return;
		
		final View parent = ((View)getParent());
		View topPanel = a.getTopPanel();
		View bottomPanel = a.getBottomPanel();
		
		if ((parent == null) || (topPanel == null) || (bottomPanel == null)) return;
		
		final boolean isAllow = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
		final boolean isError = a.isPreviewMode();
		final int width = j + b.getInvalidator().getPanelWidth(getContext());
		
		parent.getLocationInWindow(u);
		final int rootX = u[0];
		final int rootY = u[1];
		topPanel.getLocationInWindow(u);
		final int topX = u[0] - rootX;
		final int topY1 = u[1] - rootY;
		final int topY2 = topY1 + topPanel.getHeight();
		bottomPanel.getLocationInWindow(u);
		final int bottomX = u[0] - rootX;
		final int bottomY1 = u[1] - rootY;
		
		// Y is the left margin that centers the panel under the top panel; it decides the shown
		// state below.
		final int Y = topX + (topPanel.getWidth() / 2) - (width / 2);
		final int X;
		final int B;
		final int S;
		
		// Preview mode uses slot 0 and a bottom margin up to the bottom panel's top edge.
		// Otherwise slot 1 is used and the bottom margin runs up to the top panel's bottom edge.
		if (isError) {
			// X is the base left margin, never negative when isAllow is false.
			X = isAllow ? 0 : Math.max(bottomX + bottomPanel.getWidth() - width, 0);
			B = Math.max(parent.getHeight() - bottomY1, 0);
			S = 0;
		} else {
			X = isAllow ? bottomX : Math.max(bottomX + bottomPanel.getWidth() - width, 0);
			B = Math.max(parent.getHeight() - topY2, 0);
			S = 1;
		}
		
		if (h.bottomMargin != B) {
			Logger.error(LayerView.class, "LayerView geometry changed #1: bottomMargin=" + B);
			h.bottomMargin = B;
			setLayoutParams(h);
		}
		
		// Example: width 300 and parent width 1080 give the range -200 to 980. With X = 100 and
		// f[S] = -400, the state is -300, below -200, so f[S] becomes -300 and the margin becomes
		// -200.
		if ((k.width != width) || (e != X)) {
			Logger.error(LayerView.class, "LayerView geometry changed #2: width=" + width + ",leftMargin=" + X);
			e = X;
			
			int state = (X + f[S]);
			
			if (state < (-width * 2 / 3)) {
				f[S] = (-width * 2 / 3) - X;
				state = (-width * 2 / 3);
			} else if (state > (parent.getWidth() - (width / 3))) {
				state = parent.getWidth() - (width / 3);
				f[S] = state - e;
			}
			
			k.width = width;
			k.leftMargin = state;
			i.setLayoutParams(k);
		}
		
		boolean leftMargin = k.leftMargin < Y;
		if (isAllow) leftMargin = !leftMargin;
		// The callback fires only while the view is visible; while hidden, the state is only
		// recorded, and toggle reports it when the panel is shown.
		if (g[S] != leftMargin) {
			g[S] = leftMargin;
			if (getVisibility() == View.VISIBLE) {
				notifyShown(g[S]);
			}
		}
	}
	
	/**
	 * Does nothing when already hidden, so calling it twice is harmless.
	 */
	public void hide() {
		if (getVisibility() == View.VISIBLE) {
			detachAdapter();
			setVisibility(View.GONE);
			
			notifyShown(true);
			
			try {
				c.onVisibilityChanged(false);
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}
	
	/**
	 * The alignment button is enabled only when the count is above one; the checks avoid redundant
	 * setEnabled calls.
	 */
	public void updateUndoEnabled(int undoCount) {
		if (undoCount > 1) {
			if (!n.isEnabled()) n.setEnabled(true);
		} else {
			if (n.isEnabled()) n.setEnabled(false);
		}
	}
	
	/**
	 * Takes the gesture from the children only after a horizontal drag starts inside the panel. A
	 * down outside the panel sets K, so moves pass through.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_CANCEL) || (action == MotionEvent.ACTION_UP)) {
			endDrag(); return false;
		}
		
		if (action != MotionEvent.ACTION_DOWN) {
			if (J) return true; /* consumed event */
			if (K) return false; /* not-use event */
		}
		
		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				H = event.getX(); F = H;
				final float downY = event.getY(); I = downY; G = downY;
				J = false; K = !isInsidePanel((int)H, (int)downY);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				final float moveX = event.getX();
				final float distanceX = Math.abs(moveX - F);
				final float moveY = event.getY();
				final float distanceY = Math.abs(moveY - I);
				// The move must exceed the slop and be more than twice the vertical distance.
				// Example: with a slop of 16, dx = 40 and dy = 15 start a drag, while dx = 40 and
				// dy = 25 do not.
				if ((distanceX > d) && (distanceX * 0.5f > distanceY)) {
					F = moveX; G = moveY;
					// The down x is passed in, so the drag is measured from where the finger first
					// touched and not from where the slop was passed.
					if (beginDrag(H)) {
						J = true;
						ViewParent p = getParent();
						// Stops ancestors from taking over the gesture during the drag.
						if (p != null) p.requestDisallowInterceptTouchEvent(true);
					} else {
						J = false;
						K = true;
					}
				} else if (distanceY > d) {
					K = true;
				}
				break;
			}
		}
		
		return J;
	}
	
	/**
	 * Debounce: each change removes the pending message and schedules a new one, so a burst of
	 * changes causes one recompute.
	 */
	@Override
	public void onLayoutChange(View p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8, int p9) {
		v.removeMessages(0); v.sendEmptyMessageDelayed(0, 200);
	}
	
	/**
	 * A down with edge flags is refused. A down outside the panel hides it and is consumed unless
	 * the lock is selected; a down inside is passed to the children.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_DOWN) && (event.getEdgeFlags() != 0)) {
			return false;
		}
		
		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				H = event.getX(); F = H;
				final float downY = event.getY(); I = downY; G = downY;
				if (isInsidePanel((int)H, (int)downY)) return false;
				if (r.isSelected()) {
					return false;
				}
				hide();
				return true;
			}
			case MotionEvent.ACTION_MOVE:
				// Moves change the panel only while a drag is active.
				if (J) { dragTo(event.getX()); return true; }
				return false;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				return endDrag();
		}
		
		return super.onTouchEvent(event);
	}
	
	/**
	 * Showing makes the view visible before attaching the adapter. It then reports the stored
	 * state for the current mode, since onMessage2 skips the callback while hidden.
	 */
	public void toggle() {
		if (getVisibility() == View.VISIBLE) {
			detachAdapter();
			setVisibility(View.GONE);
			
			notifyShown(true);
			
			try {
				c.onVisibilityChanged(false);
			} catch (Exception e) {
				Logger.error(e);
			}
		} else {
			setVisibility(View.VISIBLE);
			attachAdapter();
			
			final boolean isPreviewMode = a.isPreviewMode();
			
			notifyShown(g[isPreviewMode ? 0 : 1]);
			
			try {
				c.onVisibilityChanged(true);
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}
	
	/** Shows the layer list after layers were loaded from a file. */
	public void onLayersLoaded() {
		if (getVisibility() != View.VISIBLE) toggle();
	}
	
	/**
	 * Does nothing with one object or none, or when no adapter is attached.
	 */
	public void selectAll() {
		if (b.getObjectCount() <= 1) return;
		
		final RecyclerView.Adapter adapter = m.getAdapter();
		if (!(adapter instanceof ObjectAdapter)) return;
		
		((ObjectAdapter)adapter).setMultiSelect(true);
		o.setSelected(true); /* checked */
	}
}
