/*
 * Keeps an ordered list of shape objects for a canvas: index 0 is drawn first and the last entry
 * is drawn on top. Touches go through onTouchDown, onTouchMove and onTouchUp either to one touched
 * object or to the nested SelectionBox, which moves and resizes several selected objects together.
 * Each edit pushes a Snapshot of list membership and canvas size, while every shape stores its own
 * state under a rotating slot number that undo and redo later restore. Loading parses an INI-like
 * text into pendingObjects under the object lock, and commitPendingObjects moves them into the
 * live list. writeLayers produces the same text format for backups and zip export.
 */
package app.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.compat2.UriStreams;
import app.fs.StreamUtils;
import logging.Logger;
import lib.exception.LErrnoException;
import lib.exception.LException;
import lib.exception.LFileFormatException;
import lib.exception.LOutOfMemoryException;
import util.zip.ZipWriter;

// 図形オブジェクト群の集合を管理
public class LayerManager extends SnapGuide {
	/**
	 * Written as the "version=" header line; loadLayers rejects any header version above 1, so
	 * raising this value also needs a loader that accepts it.
	 */
	private static final int LAYER_FILE_VERSION = 1;

	/**
	 * Values for loadMode. loadFromUri passes 0 (LOAD_NONE), so objects read from a URI are
	 * neither rescaled in commitPendingObjects nor given a restored focus object.
	 */
	private static final int LOAD_NONE = 0;
	/**
	 * Only this mode makes loadLayers pass a holder to createObject, so the object marked
	 * "_editing=1" becomes the focused object again.
	 */
	private static final int LOAD_FILE = 1;
	private static final int LOAD_STORAGE = 2;

	/**
	 * Callbacks into the owner; onLoaded receives the load mode and whether any objects were
	 * committed, and onHistoryChanged receives the counts from historySize.
	 */
	public interface LayerListener {
		void onSelectionChanged();
		void onEditStarted();
		void onLoaded(int mode, boolean added);
		void onHistoryChanged(int undoCount, int redoCount);
		void onEditFinished();
		void onSizeChanged(int width, int height);
		void onContentChanged();
	}

	/**
	 * Z-ordered shape list. The same list instance is handed to SelectionBox, so the box reads
	 * selection flags and bounds straight from it.
	 */
	private final ArrayList objects = new ArrayList();
	private final SelectionBox selectionBox;
	/**
	 * The object written with "_editing=1" when flag bit 4 is passed to writeObject.
	 */
	private BaseShape focusedObject = null;
	private final EmbedCache storage;
	private String tag = "";
	private String options = "";
	private int canvasWidth;
	private int canvasHeight;
	private boolean allowSimultaneousSelect = true;
	/**
	 * Set by onTouchDown and read by onTouchMove and onTouchUp; onTouchUp resets it to 0.
	 */
	private int touchState = 0; // 0:なし 1:単体の操作 2:複数選択の操作
	private BaseShape touchedObject = null;
	/**
	 * Slot number, 0 to 10, under which shapes save their state for the next snapshot; it advances
	 * modulo 11, for example 10 becomes 0.
	 */
	private int historyCursor = 0;
	/**
	 * Holds at most 11 snapshots because pushHistory trims it to 10 before adding. The last entry
	 * describes the current state, so the undo count is size minus one.
	 */
	private final ArrayList undoStack = new ArrayList(11);
	/**
	 * The most recently undone snapshot sits at index 0; any new pushHistory clears this list.
	 */
	private final ArrayList redoStack = new ArrayList(11);
	/**
	 * Scratch list used only inside restoreSnapshot and emptied before that method returns.
	 */
	private final ArrayList previousObjects = new ArrayList();
	private int loadMode = 0; // 未設定
	/**
	 * Filled by loadLayers and drained by commitPendingObjects, both while holding this object's
	 * lock.
	 */
	private final ArrayList pendingObjects = new ArrayList();
	/**
	 * Canvas size from the loaded file header; 0 when the header had none, which disables
	 * rescaling on commit.
	 */
	private int loadedWidth;
	private int loadedHeight;
	private BitmapEffect changeListener;
	private BaseShape.LabelListener itemListener;
	private ExtraStore gestureListener;
	private TemplateValues textTool;
	/**
	 * Object that had "_editing=1" in a LOAD_FILE load; it becomes focusedObject on commit.
	 */
	private BaseShape pendingFocus = null;
	private LayerListener layerListener;
	/**
	 * Number of backup banks handed to the storage calls; kept between 1 and 10 by setPageSize and
	 * limitBackups.
	 */
	private int pageSize = 3;

	// フィールド的に使い回す
	private final RectF objectBounds = new RectF();
	/**
	 * Also reused as scratch for each other object's bounds while guides are collected, so its
	 * value is only meaningful inside one call.
	 */
	private final RectF canvasBounds = new RectF();

	/**
	 * SelectionBox gets the live objects list rather than a copy, so later adds and removals are
	 * visible to it.
	 */
	public LayerManager(Context context) {
		super(context);
		selectionBox = new SelectionBox(context, objects);
		storage = EmbedCache.getInstance();
	}

	/**
	 * Field initializer that runs before the constructor body; bringToFront notifies it with a
	 * mirrored index.
	 */
	private final ObjectAdapter invalidator = new ObjectAdapter(this);

	public void invalidateCanvas() {
		invalidator.notifyDataSetChanged();
	}

	public ObjectAdapter getInvalidator() {
		return invalidator;
	}

	public void setLayerListener(LayerListener listener) {
		layerListener = listener;
	}

	public void setItemListener(BaseShape.LabelListener listener) {
		itemListener = listener;
	}

	/**
	 * Records the current list and canvas size as a new undo entry, after each shape saves its
	 * state under the current slot.
	 */
	public void pushHistory() {
		// Drops the oldest entries so that, after the add below, the stack holds at most 11
		// snapshots.
		while(undoStack.size() > 10) {
			undoStack.remove(0);
		}
		Snapshot v = new Snapshot();
		v.cursor = historyCursor;
		v.width = canvasWidth;
		v.height = canvasHeight;
		// The snapshot keeps references to the shape objects; their properties live in the
		// per-shape slot written by saveState.
		v.objects = new ArrayList(objects.size());
		int n = objects.size();
		for(int i=0; i<n; ++i) {
			BaseShape bs = (BaseShape) objects.get(i);
			// restoreFromKey in applySnapshot reads this same slot later, so the slot stored in
			// v.cursor must match.
			bs.saveState(historyCursor);
			v.objects.add(bs);
		}
		undoStack.add(v);
		// A new edit makes the undone states unreachable.
		redoStack.clear();
		historyCursor = (historyCursor + 1) % 11;
		if(layerListener != null) {
			// Undo count is size minus one, so the first snapshot after a reset reports 0 undo
			// steps.
			layerListener.onHistoryChanged(historySize(true), historySize(false));
		}
	}

	/**
	 * Restores every shape in the snapshot from the snapshot's slot. Only properties change here;
	 * list membership and canvas size are set by restoreSnapshot.
	 */
	public void applySnapshot(Object obj) {
		if(obj instanceof Snapshot) {
			Snapshot snap = (Snapshot) obj;
			int n = snap.objects.size();
			for(int i=0; i<n; ++i) {
				BaseShape bs = (BaseShape) snap.objects.get(i);
				bs.restoreFromKey(snap.cursor);
			}
		}
	}

	// undo=true で一つ戻し、false で一つ進める
	public synchronized Object stepHistory(boolean undo) {
		// The last undo entry is the current state, so at least two entries are needed to go back.
		// Example: with [A, B, C], C moves to the front of the redo list and B is returned, with
		// historyCursor set to B's slot plus one.
		if(undo) {
			if(undoStack.size() <= 1) {
				return null;
			}
			int n = undoStack.size();
			// Inserting at index 0 keeps the most recently undone snapshot first for the next
			// redo.
			redoStack.add(0, (Snapshot) undoStack.remove(n - 1));
			Snapshot v = (Snapshot) undoStack.get(n - 2);
			// The next pushHistory writes into the slot after the restored one, overwriting the
			// slot of the snapshot just moved to redo.
			historyCursor = (v.cursor + 1) % 11;
			return v;
		}
		if(redoStack.size() <= 0) {
			return null;
		}
		// Redo takes the front entry, makes it the current state again, and points the cursor past
		// its slot.
		Snapshot v = (Snapshot) redoStack.remove(0);
		undoStack.add(v);
		historyCursor = (v.cursor + 1) % 11;
		return v;
	}

	public int historySize(boolean undo) {
		if(undo) {
			// Clamped so an empty undo stack reports 0 rather than -1.
			return Math.max(undoStack.size() - 1, 0);
		}
		return redoStack.size();
	}

	/**
	 * Clears history and the object list, releasing each shape's custom properties, then clears
	 * the embed storage and the shared bitmap and renderer caches. No listener is notified here.
	 */
	public void reset() {
		historyCursor = 0;
		undoStack.clear();
		redoStack.clear();

		for(int i = 0, n = objects.size(); i < n; ++i) {
			BaseShape bs = (BaseShape) objects.get(i);
			bs.clearCustomProperties();
		}
		objects.clear();
		selectionBox.markDirty();
		invalidateCanvas();
		storage.reset();

		BitmapCache2.getInstance().clear();
		MultiLayerRenderer.getInstance().release();
	}

	/**
	 * Replaces the list contents with the snapshot's objects and releases shapes that left the
	 * list. An exception is shapes still reachable as children of a group in the restored list or
	 * as the children of a dropped group that are back in the list.
	 */
	public synchronized void restoreSnapshot(Object obj) {
		if(obj instanceof Snapshot) {
			Snapshot v = (Snapshot) obj;
			// previousObjects starts with every current object; each one that stays in the
			// snapshot is removed again below, leaving only the departing objects.
			previousObjects.addAll(objects);
			objects.clear();
			for(int i = 0, n = v.objects.size(); i < n; ++i) {
				BaseShape bs = (BaseShape) v.objects.get(i);
				objects.add(bs);
				previousObjects.remove(bs);
			}
			// Children of restored groups are not in the top-level list, so they are collected
			// here to keep them from being released.
			ArrayList items = new ArrayList();
			for(int i = 0, n = objects.size(); i < n; ++i) {
				BaseShape bs = (BaseShape) objects.get(i);
				if(bs instanceof GroupObject) {
					items.addAll(((GroupObject) bs).arrangeChildren(false));
				}
			}
			for(int i = 0, n = previousObjects.size(); i < n; ++i) {
				BaseShape bs = (BaseShape) previousObjects.get(i);
				if(!items.contains(bs)) {
					if(bs instanceof GroupObject) {
						// A dropped group whose first child is back in the list, as after an
						// ungroup, is left as it is because its children are still in use.
						ArrayList children = ((GroupObject) bs).arrangeChildren(false);
						if(children.size() > 0 && objects.contains(children.get(0))) {
							continue;
						}
					}
					bs.clearCustomProperties();
				}
			}
			previousObjects.clear();
			selectionBox.markDirty();
			invalidateCanvas();
			notifyContentChanged();
			if(layerListener != null) {
				layerListener.onHistoryChanged(historySize(true), historySize(false));
				// When the snapshot's canvas size differs, each object gets the new size through
				// setOffset before the listener is told about it.
				if(v.width != canvasWidth || v.height != canvasHeight) {
					// レイヤーデータのスクリーンサイズが復帰したときは更新通知
					canvasWidth = v.width;
					canvasHeight = v.height;
					for(int i = 0, n = objects.size(); i < n; ++i) {
						BaseShape bs = (BaseShape) objects.get(i);
						bs.setOffset(canvasWidth, canvasHeight);
					}
					layerListener.onSizeChanged(canvasWidth, canvasHeight);
					notifyContentChanged();
				}
			}
		}
	}

	/**
	 * Appends the object on top, sizes it to screenRect through onBoundsChanged, makes it the only
	 * selection and records history.
	 */
	public void addObjectAndSelect(BaseShape a0, Rect screenRect) {
		addObject(-1, a0, false, screenRect);
		selectOnly(a0, false);
		pushHistory();
		selectionBox.markDirty();
		invalidateCanvas();
	}

	/**
	 * One undo entry: the slot the shapes saved into, the list of shapes, and the canvas size.
	 */
	private static class Snapshot {
		public int cursor;
		public ArrayList objects;
		public int width;
		public int height;
	}

	/**
	 * Puts obj at prev's index, so z-order stays the same, and carries over prev's selection flag.
	 * Returns false without changes when prev is not in the list.
	 */
	public boolean replaceObject(BaseShape prev, BaseShape obj, boolean dirty) {
		int i = objects.indexOf(prev);
		if(i < 0) {
			return false;
		}
		initObject(obj);
		objects.set(i, obj);
		if(prev != null && prev.isSelected()) {
			obj.setSelected(true);
		} else {
			obj.setSelected(false);
		}
		if(prev != null) {
			prev.clearCustomProperties();
		}
		if(dirty) {
			// prev is no longer in the list, so pushHistory would not save it; stampHistory saves
			// its state under the same slot the new snapshot uses.
			stampHistory(prev);
			pushHistory();
		}
		selectionBox.markDirty();
		// bringToFront only notifies the adapter; it does not move obj in the list.
		bringToFront(obj);
		return true;
	}

	private void stampHistory(BaseShape a0) {
		if(a0 != null) {
			a0.saveState(historyCursor);
		}
	}

	/**
	 * Reports whether stepping would change anything. Undo checks the second-to-last undo entry,
	 * the one stepHistory(true) returns, and redo checks the first redo entry; each is true only
	 * if some shape reports hasChangedStateRich against that snapshot's slot.
	 */
	public boolean canStep(boolean undo) {
		if(undo) {
			if(undoStack.size() <= 1) {
				return false;
			}
			Snapshot v = (Snapshot) undoStack.get(undoStack.size() - 2);
			for(int i = 0, n = v.objects.size(); i < n; ++i) {
				BaseShape bs = (BaseShape) v.objects.get(i);
				if(bs.hasChangedStateRich(v.cursor)) {
					return true;
				}
			}
			return false;
		} else {
			if(redoStack.size() <= 0) {
				return false;
			}
			Snapshot v = (Snapshot) redoStack.get(0);
			for(int i = 0, n = v.objects.size(); i < n; ++i) {
				BaseShape bs = (BaseShape) v.objects.get(i);
				if(bs.hasChangedStateRich(v.cursor)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Adds an undo entry only when the given object differs from its state in the latest snapshot.
	 * Does nothing for null or before any history exists.
	 */
	public void pushHistoryFor(BaseShape a0) {
		if(a0 == null) {
			return;
		}
		if(undoStack.size() < 1) {
			return;
		}
		Snapshot v = (Snapshot) undoStack.get(undoStack.size() - 1);
		if(a0.hasChangedState(v.cursor)) {
			pushHistory();
		}
	}

	public void commitEditing() {
		if(touchedObject != null) {
			touchedObject.finishInteraction();
		}
	}

	/**
	 * Gives the options string to every object, then parses it as a comma-separated list. The flag
	 * is reset to true first, so dropping "NoSimultaneousSelectMove" from the list restores
	 * simultaneous select.
	 */
	public void setOptions(String options) {
		this.options = options;
		for(int i = 0, n = objects.size(); i < n; ++i) {
			BaseShape bs = (BaseShape) objects.get(i);
			bs.setTag(this.options);
		}
		allowSimultaneousSelect = true;
		// With null options the objects still receive the null through setTag, and the flag stays
		// true.
		if(options == null) {
			return;
		}
		String[] items = options.split(",");
		for(int i=0; i<items.length; ++i) {
			String opt = items[i];
			if(opt.equals("NoSimultaneousSelectMove")) {
				allowSimultaneousSelect = false;
			}
		}
	}

	/**
	 * Never returns null; a null option string reads as "".
	 */
	public String getOptions() {
		String opts = this.options;
		return (opts != null) ? opts : "";
	}

	/**
	 * Draws every visible object except a0, each inside its own canvas save and restore.
	 */
	public void drawOtherObjects(Canvas canvas, BaseShape a0, boolean simple) {
		for(int i=0, n=objects.size(); i<n; ++i) {
			BaseShape obj = (BaseShape) objects.get(i);
			if(obj != a0 && obj.isVisible()) {
				canvas.save();
				if(simple) {
					// In simple mode onScale(1.0f) runs before the draw, and the finally makes
					// onDragStart run even when draw throws.
					obj.onScale(1.0f);
					try {
						obj.draw(canvas, true, false);
					} finally {
						obj.onDragStart();
					}
				} else {
					obj.draw(canvas, true, false);
				}
				canvas.restore();
			}
		}
	}

	/**
	 * Inserts obj at zorder, or appends it on top when zorder is negative, after wiring it up
	 * through initObject.
	 */
	private void addObject(int zorder, BaseShape obj, boolean start, Rect screenRect) {
		initObject(obj);
		if(zorder < 0) {
			objects.add(obj);
		} else {
			objects.add(zorder, obj);
		}
		if(start) {
			// Offsets a new copy by 5% of the screen size, at least 10 pixels: a 1080x1920 screen
			// gives 54 and 96, a 100x100 screen gives 10 and 10.
			obj.translate(
				Math.max(screenRect.width() * 5 / 100, 10),
				Math.max(screenRect.height() * 5 / 100, 10));
		} else {
			obj.onBoundsChanged(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom);
		}
	}

	/**
	 * Wires an object to this manager's listeners, style, handle tag, options and canvas size.
	 * createObject calls it before loadState, so the state is loaded into an object that already
	 * knows the canvas size.
	 */
	public void initObject(BaseShape obj) {
		obj.setLabelListener(itemListener);
		obj.setHandler(this);
		obj.setStyle(changeListener);
		obj.parseHandles(tag);
		obj.setTag(options);
		obj.setOffset(canvasWidth, canvasHeight);
	}

	public void setTag(String tag) {
		// Null becomes "", so parseHandles always receives a string.
		this.tag = (tag != null) ? tag : "";
		for(int i = 0, n = objects.size(); i < n; ++i) {
			BaseShape bs = (BaseShape) objects.get(i);
			bs.parseHandles(this.tag);
		}
		selectionBox.parseHandles(this.tag);
	}

	/**
	 * Only stores the size; unlike resizeCanvas it neither moves objects nor records history.
	 */
	public void setCanvasSize(int width, int height) {
		canvasWidth = width;
		canvasHeight = height;
	}

	// キャンバスサイズを変更し、オブジェクトを中央基準で移動する
	public void resizeCanvas(int width, int height) {
		// Integer halves of the growth keep content centred; width 1000 to 1200 gives dx 100, and
		// 1000 to 1001 gives 0.
		int dx = (width - canvasWidth) / 2;
		int dy = (height - canvasHeight) / 2;
		canvasWidth = width;
		canvasHeight = height;
		for(int i = 0, n = objects.size(); i < n; ++i) {
			BaseShape bs = (BaseShape) objects.get(i);
			bs.setOffset(canvasWidth, canvasHeight);
			bs.translate(dx, dy);
		}
		// The snapshot stores the new canvas size, so undo can bring back the old size through
		// restoreSnapshot.
		pushHistory();
		selectionBox.markDirty();
		notifyContentChanged();
	}

	// 矩形に収まるよう縮小して中央に配置する
	public void fitToRect(BaseShape obj, Rect screenRect) {
		float w = obj.getWidth();
		float h = obj.getBoundsHeight();
		float rw = screenRect.width();
		float rh = screenRect.height();
		if(w > rw || h > rh) {
			obj.scale(Math.min(rw / w, rh / h));
		}
		obj.translate(screenRect.centerX() - obj.getCenterX(), screenRect.centerY() - obj.getCenterY());
	}

	/**
	 * Wraps the bitmap in a locked BitmapObject that covers the whole canvas and appends it at the
	 * end of the list, then records history.
	 */
	public void addBackgroundBitmap(Context context, Bitmap bitmap) {
		BitmapObject bg = new BitmapObject(context);
		bg.setBitmap(bitmap);
		bg.setLocked(true);
		bg.setHandler(this);
		bg.setStyle(changeListener);
		bg.parseHandles(tag);
		bg.setTag(options);
		bg.setOffset(canvasWidth, canvasHeight);
		bg.setBounds(0.0f, 0.0f, canvasWidth, canvasHeight);
		objects.add(bg);
		pushHistory();
		selectionBox.markDirty();
		invalidateCanvas();
	}

	/**
	 * Clears every other selection and selects obj; passing null deselects everything. dirty only
	 * decides whether a redraw is requested.
	 */
	public void selectOnly(BaseShape obj, boolean dirty) {
		for(int i = 0, n = objects.size(); i < n; ++i) {
			BaseShape a0 = (BaseShape) objects.get(i);
			if(a0 != obj && a0.isSelected()) {
				a0.setSelected(false);
			}
		}
		if(obj != null) {
			obj.setSelected(true);
		}
		selectionBox.markDirty();
		if(dirty) {
			invalidateCanvas();
		}
	}

	/**
	 * Selects every object, including locked ones, and marks the selection bounds for
	 * recomputation.
	 */
	public void selectAll(boolean dirty) {
		for(int i=0, n=objects.size(); i<n; ++i) {
			BaseShape obj = (BaseShape) objects.get(i);
			obj.setSelected(true);
		}
		selectionBox.markDirty();
		if(dirty) {
			invalidateCanvas();
		}
	}

	public int countSelected() {
		int n0 = 0;
		for(Iterator itr = objects.iterator(); itr.hasNext();) {
			BaseShape obj = (BaseShape) itr.next();
			if(obj.isSelected()) {
				n0++;
			}
		}
		return n0;
	}

	// 複数削除を前提とするので降順
	public void deleteSelected() {
		for(int i = objects.size() - 1; i >= 0; --i) {
			BaseShape obj = (BaseShape) objects.get(i);
			if(obj.isSelected()) {
				objects.remove(i);
				obj.clearCustomProperties();
				stampHistory(obj);
			}
		}
		pushHistory();
		selectionBox.markDirty();
		invalidateCanvas();
	}

	/**
	 * Replaces each selected group, in place, with its children, all of them selected. The index
	 * runs downward so that inserted children, which land at indices i and above, are not visited
	 * again.
	 */
	public void ungroupSelected() {
		for(int i = objects.size() - 1; i >= 0; --i) {
			BaseShape obj = (BaseShape) objects.get(i);
			if(obj.isSelected() && obj instanceof GroupObject) {
				GroupObject grp = (GroupObject) obj;
				// The argument true is passed here, while the read-only calls elsewhere pass
				// false.
				ArrayList children = grp.arrangeChildren(true);
				objects.remove(i);
				stampHistory(obj);
				// Inserting from the last child down to the first at index i leaves them in their
				// original order: children a, b, c end up as a, b, c.
				for(int j = children.size() - 1; j >= 0; --j) {
					BaseShape child = (BaseShape) children.get(j);
					child.setSelected(true);
					objects.add(i, child);
				}
			}
		}
		pushHistory();
		selectionBox.markDirty();
		invalidateCanvas();
	}

	/**
	 * Moves the selected objects into a new group placed at the lowest selected index. Example: in
	 * [A, B, C, D] with B and D selected, D and then B are removed, btm ends at 1, items reversed
	 * to [B, D], and the list becomes [A, group, C].
	 */
	public void groupSelected(Context context, Rect screenRect) {
		int btm = 0;
		ArrayList items = new ArrayList();
		for(int i = objects.size() - 1; i >= 0; --i) {
			BaseShape obj = (BaseShape) objects.get(i);
			if(obj.isSelected()) {
				objects.remove(i);
				obj.setSelected(false);
				items.add(obj);
				btm = i;
			}
		}
		// The scan ran from top to bottom, so reversing restores bottom-to-top order inside the
		// group.
		Collections.reverse(items);
		// With zero or one selected item nothing is grouped, and a single item is put back
		// selected.
		if(items.size() <= 1) {
			for(int i = 0, n = items.size(); i < n; ++i) {
				BaseShape a0 = (BaseShape) items.get(i);
				a0.setSelected(true);
				objects.add(btm, a0);
			}
			return;
		}
		GroupObject grp = new GroupObject(context);
		grp.setChildren(items, true);
		addObject(btm, grp, false, screenRect);
		selectOnly(grp, false);
		pushHistory();
		selectionBox.markDirty();
		invalidateCanvas();
	}

	public void bringToFront(BaseShape obj) {
		for(int i=0, n=objects.size(); i<n; ++i) {
			int j = n - 1 - i;
			BaseShape a0 = (BaseShape) objects.get(i);
			if(a0 == obj) {
				invalidator.notifyItemChanged(j);
				return;
			}
		}
	}

	public void notifyContentChanged() {
		if(layerListener != null) {
			layerListener.onContentChanged();
		}
	}

	public void notifySelectionChanged() {
		if(layerListener != null) {
			layerListener.onSelectionChanged();
		}
	}

	public void notifyEditStarted() {
		if(layerListener != null) {
			layerListener.onEditStarted();
		}
	}

	public void notifyEditFinished() {
		if(layerListener != null) {
			layerListener.onEditFinished();
		}
	}

	/**
	 * An empty list returns without touching the selection or history; otherwise the current
	 * selection is cleared and the new items are appended on top, selected.
	 */
	public void addObjects(ArrayList items, Rect screenRect) {
		if(items.size() <= 0) {
			return;
		}
		selectOnly(null, false);
		for(int i = 0, n = items.size(); i < n; ++i) {
			BaseShape a0 = (BaseShape) items.get(i);
			addObject(-1, a0, false, screenRect);
			a0.setSelected(true);
		}
		pushHistory();
		selectionBox.markDirty();
		invalidateCanvas();
	}

	/**
	 * A null from createInstance is reported as LOutOfMemoryException. The copy is offset by
	 * addObject's start path and becomes the only selection.
	 */
	public BaseShape cloneObject(Context context, BaseShape obj, Rect screenRect) throws LOutOfMemoryException {
		BaseShape item = obj.createInstance(context);
		if(item == null) {
			throw new LOutOfMemoryException();
		}
		addObject(-1, item, true, screenRect);
		selectOnly(item, false);
		pushHistory();
		selectionBox.markDirty();
		invalidateCanvas();
		return item;
	}

	/**
	 * Creates every copy before changing the list, so a failed createInstance leaves the list as
	 * it was; copies already made are released before the exception is thrown.
	 */
	public void cloneSelected(Context context, Rect screenRect) throws LOutOfMemoryException {
		ArrayList items = new ArrayList();
		for(int i = 0, n = objects.size(); i < n; ++i) {
			BaseShape obj = (BaseShape) objects.get(i);
			if(obj.isSelected()) {
				BaseShape item = obj.createInstance(context);
				if(item == null) {
					for(int j=0, m = items.size(); j<m; ++j) {
						BaseShape a0 = (BaseShape) items.get(j);
						a0.clearCustomProperties();
					}
					items.clear();
					throw new LOutOfMemoryException();
				}
				items.add(item);
			}
		}
		if(items.size() <= 0) {
			return;
		}
		// Originals are deselected before the copies are appended on top and offset by addObject's
		// start path.
		for(int i = 0, n = objects.size(); i < n; ++i) {
			BaseShape obj = (BaseShape) objects.get(i);
			if(obj.isSelected()) {
				obj.setSelected(false);
			}
		}
		for(int i = 0, n = items.size(); i < n; ++i) {
			BaseShape a0 = (BaseShape) items.get(i);
			addObject(-1, a0, true, screenRect);
		}
		items.clear();
		pushHistory();
		selectionBox.markDirty();
		invalidateCanvas();
	}

	/**
	 * True only when at least two objects are selected, no unselected object lies between the
	 * lowest and highest selected index, and no BitmapObject is in that range. Examples: [s, s, u]
	 * gives true, [s, u, s] gives false, and a single selection gives false.
	 */
	public boolean isSelectionContiguous() {
		int n0, n1; // first and last
		for(n0 = 0; n0 < this.objects.size(); ++n0) {
			BaseShape a0 = (BaseShape) objects.get(n0);
			if(a0.isSelected()) {
				break;
			}
		}
		if(n0 >= this.objects.size()) {
			return false;
		}
		for(n1 = this.objects.size() - 1; n1 > n0; --n1) {
			BaseShape a0 = (BaseShape) objects.get(n1);
			if(a0.isSelected()) {
				break;
			}
		}
		// The backward scan stops at n0, so equal indices mean exactly one selected object.
		if(n0 == n1) {
			return false;
		}
		for(int i = n0 + 1; i < n1; ++i) {
			BaseShape a0 = (BaseShape) objects.get(i);
			if(!a0.isSelected()) {
				return false;
			}
		}
		for(int i = n0; i <= n1; ++i) {
			BaseShape a0 = (BaseShape) objects.get(i);
			if(a0 instanceof BitmapObject) {
				return false;
			}
		}
		return true;
	}

	public void toggleSelection(BaseShape obj, boolean dirty) {
		if(obj != null) {
			obj.setSelected(!obj.isSelected());
			selectionBox.markDirty();
			if(dirty) {
				invalidateCanvas();
			}
		}
	}

	/**
	 * The shapes have already moved when alignSelected returns true, so history is pushed only for
	 * an alignment that changed something.
	 */
	public void alignSelection(int keyCode) {
		if(selectionBox.alignSelected(keyCode)) {
			pushHistory();
		}
	}

	/**
	 * The adapter is notified only when setName returns true.
	 */
	public void setObjectName(BaseShape a0, String name) {
		if(a0 != null && a0.setName(name)) {
			bringToFront(a0);
			notifySelectionChanged();
		}
	}

	/**
	 * Resolves a touch into one of three states: a multi-selection drag through SelectionBox
	 * (state 2), a single object handling the touch (state 1), or a change of selection. Returns
	 * false when a multi-selection drag starts or when the selection is unchanged.
	 */
	public boolean onTouchDown(float screenScale, float tx, float ty, float hitPadding, float minSelectionSize) {
		touchState = 0;
		BaseShape hit = null;
		touchedObject = null;
		int selectedCount = 0;
		BaseShape selected = null;
		for(Iterator itr = objects.iterator(); itr.hasNext();) {
			BaseShape obj = (BaseShape) itr.next();
			if(obj.isSelected()) {
				selectedCount++;
				selected = obj;
			}
		}
		// With several objects selected, a touch outside the selection box's handles and body
		// clears the whole selection instead.
		if(selectedCount > 1) {
			if(selectionBox.startDrag(screenScale, tx, ty, hitPadding, minSelectionSize)) {
				touchState = 2;
				return false;
			}
			selectOnly(null, true);
			return true;
		}
		// In this mode the selected object gets the first chance with handleDown mode 1; otherwise
		// objects are tried from the top down with mode 2, and the first one that accepts becomes
		// the touched object.
		if(allowSimultaneousSelect) {
			if(selected != null && !selected.isLockedInput()
					&& selected.handleDown(screenScale, tx, ty, hitPadding, minSelectionSize, 1)) {
				touchState = 1;
				touchedObject = selected;
				return true;
			}
			for(int i = objects.size() - 1; i >= 0; --i) {
				BaseShape obj = (BaseShape) objects.get(i);
				if(obj.isVisible() && !obj.isLockedInput()
						&& obj.handleDown(screenScale, tx, ty, hitPadding, minSelectionSize, 2)) {
					touchState = 1;
					touchedObject = obj;
					hit = obj;
					break;
				}
			}
			// Equal values mean either no hit with nothing selected or a hit on the already
			// selected object, so nothing is redrawn.
			if(hit != selected) {
				if(selected != null) {
					selected.setSelected(false);
				}
				if(hit != null) {
					hit.setSelected(true);
				}
				selectionBox.markDirty();
				invalidateCanvas();
				return true;
			}
			return false;
		}
		// 選択中のオブジェクトより上にあるものを優先する
		boolean passedSelected = false;
		// passedSelected becomes true when the scan reaches the selected object before any hit,
		// which means any later hit lies below it; handleDown then gets mode 3 instead of 1.
		for(int i = objects.size() - 1; i >= 0; --i) {
			BaseShape obj = (BaseShape) objects.get(i);
			if(obj.isVisible() && !obj.isLockedInput()) {
				if(obj == selected) {
					passedSelected = true;
				} else if(obj.contains(screenScale, tx, ty)) {
					hit = obj;
					break;
				}
			}
		}
		if(selected != null && !selected.isLockedInput()
				&& selected.handleDown(screenScale, tx, ty, hitPadding, minSelectionSize, passedSelected ? 3 : 1)) {
			touchState = 1;
			touchedObject = selected;
			return true;
		}
		if(hit != selected) {
			if(selected != null) {
				selected.setSelected(false);
			}
			if(hit != null) {
				hit.setSelected(true);
			}
			selectionBox.markDirty();
			invalidateCanvas();
			return true;
		}
		return false;
	}

	/**
	 * State 1 forwards the move to the touched object and state 2 to the selection box; with no
	 * active touch it returns false.
	 */
	public boolean onTouchMove(float screenScale, float tx, float ty) {
		int state = this.touchState;
		if(state == 1) {
			BaseShape obj = this.touchedObject;
			return obj != null && obj.handleDrag(screenScale, tx, ty);
		}
		if(state == 2) {
			return selectionBox.onDrag(screenScale, tx, ty, this);
		}
		return false;
	}

	/**
	 * clearSegments runs before the state check, so it also runs when no drag was active.
	 */
	public boolean onTouchUp(float screenScale, float tx, float ty, boolean cancel) {
		clearSegments();
		int state = this.touchState;
		if(state == 1) {
			this.touchState = 0;
			BaseShape obj = this.touchedObject;
			if(obj != null) {
				boolean result = obj.handleUp(screenScale, tx, ty);
				// A history entry is added only if the touched object changed since the latest
				// snapshot.
				pushHistoryFor(this.touchedObject);
				return result;
			}
		} else if(state == 2) {
			this.touchState = 0;
			// finishScale applies a pending resize to the shapes and reports whether the bounds
			// changed, so an unchanged tap on the box adds no history entry.
			if(selectionBox.finishScale()) {
				pushHistory();
			}
			return true;
		}
		return false;
	}

	@Override
	protected void collectGuides(BaseShape target, float screenScale) {
		if(target instanceof SelectionBox) {
			target.getRotatedBounds(objectBounds);
			canvasBounds.set(0.0f, 0.0f, canvasWidth, canvasHeight);
			snapRectToRect(objectBounds, canvasBounds, screenScale);
			for(int i = 0, n = objects.size(); i < n; ++i) {
				BaseShape obj = (BaseShape) objects.get(i);
				if(obj.isVisible() && !obj.isSelected()) {
					obj.getRotatedBounds(canvasBounds);
					snapRectToRect(objectBounds, canvasBounds, screenScale);
				}
			}
			return;
		}
		target.getRotatedBounds(objectBounds);
		canvasBounds.set(0.0f, 0.0f, canvasWidth, canvasHeight);
		snapRectToRect(objectBounds, canvasBounds, screenScale);
		for(int i = 0, n = objects.size(); i < n; ++i) {
			BaseShape obj = (BaseShape) objects.get(i);
			if(obj.isVisible() && obj != target) {
				obj.getRotatedBounds(canvasBounds);
				snapRectToRect(objectBounds, canvasBounds, screenScale);
			}
		}
	}

	@Override
	protected void collectPointGuides(BaseShape target, PointF point, float screenScale) {
		canvasBounds.set(0.0f, 0.0f, canvasWidth, canvasHeight);
		snapRectToLines(point.x, point.y, canvasBounds, screenScale);
		for(int i = 0, n = objects.size(); i < n; ++i) {
			BaseShape obj = (BaseShape) objects.get(i);
			if(obj.isVisible() && obj != target) {
				obj.getRotatedBounds(canvasBounds);
				snapRectToLines(point.x, point.y, canvasBounds, screenScale);
			}
		}
	}

	/**
	 * Invisible helper shape that computes the union of the selected objects' bounds, draws it
	 * with handles, and moves or resizes every selected object together.
	 */
	private static class SelectionBox extends BaseShape {
		// ハンドルのビット: 1=左上 2=右上 4=右下 8=左下 0x10=左 0x20=上 0x40=右 0x80=下
		private static final int MODE_ANY_RESIZE = 0xff;
		/**
		 * 0x19 is top-left, bottom-left and left (1, 8 and 0x10); right is 0x46 (2, 4, 0x40), top
		 * is 0x23 (1, 2, 0x20), and bottom is 0x8c (4, 8, 0x80).
		 */
		private static final int MODE_LEFT_FLAG = 0x19;
		private static final int MODE_RIGHT_FLAG = 0x46;
		private static final int MODE_TOP_FLAG = 0x23;
		private static final int MODE_BOTTOM_FLAG = 0x8c;
		/**
		 * Lies outside 0xff, so a move never passes the resize test in dragHandle and finishScale.
		 */
		private static final int MODE_MOVE = 1024;

		/**
		 * The manager's live objects list, not a copy.
		 */
		private final ArrayList groupObjects;
		private boolean multiSelected;
		/**
		 * Set by markDirty; the bounds are recomputed lazily at the next drawSelectionBox or
		 * startDrag.
		 */
		private boolean needsRecompute;
		private float touchStartX;
		private float touchStartY;
		/**
		 * Total offset since startDrag; appliedDx and appliedDy hold the part already applied to
		 * the shapes, so each update moves them only by the difference.
		 */
		private float dragDx;
		private float dragDy;
		private float appliedDx;
		private float appliedDy;
		/**
		 * 0 when idle, a combination of handle bits while resizing, or MODE_MOVE while moving.
		 */
		private int handleMode = 0;

		private final RectF tmpObjectBounds = new RectF();
		private final RectF hitArea = new RectF();
		private final RectF groupBounds = new RectF();
		private final RectF unionBounds = new RectF();
		private final Path boundsPath = new Path();
		/**
		 * Group edges relative to the touch-down point, so a dragged edge equals the current touch
		 * plus this offset and keeps the grab offset.
		 */
		private final RectF tmpBounds3 = new RectF();
		/**
		 * Group bounds at startDrag, used as the fixed reference while dragging and in
		 * finishScale.
		 */
		private final RectF originalBounds = new RectF();
		private final RectF targetBounds = new RectF();

		public SelectionBox(Context context, ArrayList items) {
			super(context);
			groupObjects = items;
		}

		@Override
		public BaseShape createInstance(Context context) {
			return new SelectionBox(context, groupObjects);
		}

		public void markDirty() {
			needsRecompute = true;
		}

		/**
		 * Takes the union of the selected objects' rotated bounds, or (0, 0, 0, 0) when nothing is
		 * selected. multiSelected is true only when two or more objects are selected.
		 */
		private void recomputeBounds() {
			if(!needsRecompute) {
				return;
			}
			needsRecompute = false;
			groupBounds.set(0, 0, 0, 0);
			int n = 0;
			int i = 0, m = groupObjects.size();
			while(i < m) {
				BaseShape obj = (BaseShape) groupObjects.get(i);
				if(obj.isSelected()) {
					obj.getRotatedBounds(tmpObjectBounds);
					if(n == 0) {
						groupBounds.set(tmpObjectBounds);
					} else {
						if(tmpObjectBounds.left < groupBounds.left) {
							groupBounds.left = tmpObjectBounds.left;
						}
						if(tmpObjectBounds.top < groupBounds.top) {
							groupBounds.top = tmpObjectBounds.top;
						}
						if(tmpObjectBounds.right > groupBounds.right) {
							groupBounds.right = tmpObjectBounds.right;
						}
						if(tmpObjectBounds.bottom > groupBounds.bottom) {
							groupBounds.bottom = tmpObjectBounds.bottom;
						}
					}
					n++;
				}
				i++;
			}
			// unionBounds keeps the size at recompute time; dragHandle uses it to skip an axis
			// with zero extent.
			unionBounds.set(groupBounds);
			multiSelected = (n > 1);
		}

		@Override
		public void getRotatedBounds(RectF r0) {
			r0.set(groupBounds);
		}

		@Override
		public void translate(float dx, float dy) {
			// Adds to the accumulated drag and moves the shapes by the part not yet applied.
			if(dx != 0.0f || dy != 0.0f) {
				dragDx += dx;
				dragDy += dy;
				applyGroupMove();
			}
		}

		// 移動量の差分を選択中のオブジェクトへ反映する
		private void applyGroupMove() {
			ArrayList items = groupObjects;
			if(items != null) {
				// Example: dragDx 30 with appliedDx 20 moves each selected shape by 10.
				// groupBounds is then rebuilt from originalBounds, so startDrag must have run
				// first.
				float dx = dragDx - appliedDx;
				float dy = dragDy - appliedDy;
				appliedDx = dragDx;
				appliedDy = dragDy;
				for(int i = 0, n = items.size(); i < n; ++i) {
					BaseShape obj = (BaseShape) items.get(i);
					if(obj.isSelected()) {
						obj.translate(dx, dy);
					}
				}
				groupBounds.set(originalBounds.left + dragDx, originalBounds.top + dragDy,
					originalBounds.right + dragDx, originalBounds.bottom + dragDy);
			}
		}

		/**
		 * Aligns each selected object to an edge or centre of the group bounds. 'L', 'R' and 'C'
		 * act horizontally, 'T', 'B' and 'M' vertically; for example, with group left 10 and
		 * object left 40, 'L' moves the object by -30. Other codes and single selections return
		 * false.
		 */
		public boolean alignSelected(int keyCode) {
			if(!multiSelected) {
				return false;
			}
			boolean iterating = false;
			RectF objectBounds = new RectF();
			int i = 0, m = groupObjects.size();
			while(i < m) {
				BaseShape obj = (BaseShape) groupObjects.get(i);
				if(obj.isSelected()) {
					obj.getRotatedBounds(objectBounds);
					float dx = 0.0f;
					float dy = 0.0f;
					if(keyCode == 'L') {
						dx = groupBounds.left - objectBounds.left;
					} else if(keyCode == 'R') {
						dx = groupBounds.right - objectBounds.right;
					} else if(keyCode == 'C') {
						dx = groupBounds.centerX() - objectBounds.centerX();
					} else if(keyCode == 'T') {
						dy = groupBounds.top - objectBounds.top;
					} else if(keyCode == 'B') {
						dy = groupBounds.bottom - objectBounds.bottom;
					} else if(keyCode == 'M') {
						dy = groupBounds.centerY() - objectBounds.centerY();
					}
					if(dx != 0.0f || dy != 0.0f) {
						obj.translate(dx, dy);
						iterating = true;
					}
				}
				i++;
			}
			if(iterating) {
				// Aligning can shrink the union, so the bounds are recomputed at the next use.
				markDirty();
			}
			return iterating;
		}

		/**
		 * Draws only for a multi-selection. Canvas coordinates become screen coordinates as value
		 * times screenScale plus offset; for example, left 100 at scale 2 with offset 10 draws at
		 * 210.
		 */
		public void drawSelectionBox(Canvas canvas, float screenScale, float screenDx, float screenDy) {
			recomputeBounds();
			if(!multiSelected) {
				return;
			}
			float left = groupBounds.left * screenScale + screenDx;
			float top = screenDy + groupBounds.top * screenScale;
			float right = screenDx + groupBounds.right * screenScale;
			float bottom = groupBounds.bottom * screenScale + screenDy;
			boundsPath.reset();
			boundsPath.addRect(left, top, right, bottom, Path.Direction.CW);
			drawOutlinePath(canvas, boundsPath);

			// Each bit in the handle mask draws one handle: the four corners first, then the four
			// edge midpoints.
			int handles = getHandleMask();
			if((handles & 0x01) != 0) {
				drawResizeHandle(canvas, left, top);
			}
			if((handles & 0x02) != 0) {
				drawResizeHandle(canvas, right, top);
			}
			if((handles & 0x04) != 0) {
				drawResizeHandle(canvas, right, bottom);
			}
			if((handles & 0x08) != 0) {
				drawResizeHandle(canvas, left, bottom);
			}
			if((handles & 0x10) != 0) {
				drawResizeHandle(canvas, left, (top + bottom) / 2.0f);
			}
			if((handles & 0x20) != 0) {
				drawResizeHandle(canvas, (left + right) / 2.0f, top);
			}
			if((handles & 0x40) != 0) {
				drawResizeHandle(canvas, right, (top + bottom) / 2.0f);
			}
			if((handles & 0x80) != 0) {
				drawResizeHandle(canvas, (left + right) / 2.0f, bottom);
			}

			// When idle, each selected object's outline is drawn. During a resize the group's size
			// label is drawn, and during a move neither is drawn.
			if(handleMode == 0) {
				int i = 0, n = groupObjects.size();
				while(i < n) {
					BaseShape obj = (BaseShape) groupObjects.get(i);
					if(obj.isSelected()) {
						obj.drawShape(canvas, screenScale, screenDx, screenDy, true);
					}
					i++;
				}
			} else if(handleMode != MODE_MOVE) {
				drawSizeLabel(canvas, groupBounds.width(), groupBounds.height(), true);
			}
		}

		/**
		 * Resets the drag, remembers the group bounds and decides whether the touch grabbed a
		 * handle or the body. Returns false when it grabbed neither, and onTouchDown then clears
		 * the selection.
		 */
		public boolean startDrag(float screenScale, float tx, float ty, float hitPadding, float minSelectionSize) {
			touchStartX = tx;
			touchStartY = ty;
			dragDx = 0.0f;
			dragDy = 0.0f;
			appliedDx = 0.0f;
			appliedDy = 0.0f;
			handleMode = 0;

			recomputeBounds();
			originalBounds.set(groupBounds);

			float hw = getScaledRadius(screenScale);

			hitArea.set(groupBounds);
			float bw = groupBounds.width();
			// A thin group gets a body hit area at least two handle radii wide around its centre;
			// with radius 12 and width 10 the area becomes 24 wide.
			float minSize = hw * 2;
			if(bw < minSize) {
				float bcx = hitArea.centerX();
				hitArea.left = bcx - hw;
				hitArea.right = bcx + hw;
			}
			if(groupBounds.height() < minSize) {
				float bcy = hitArea.centerY();
				hitArea.top = bcy - hw;
				hitArea.bottom = bcy + hw;
			}

			tmpBounds3.set(groupBounds.left - tx, groupBounds.top - ty,
						  groupBounds.right - tx, groupBounds.bottom - ty);

			// A handle hit takes priority over a body hit.
			handleMode = computeHitFlags(tmpBounds3, groupBounds.centerX() - tx, groupBounds.centerY() - ty, hw);
			if(handleMode != 0) {
				return true;
			}

			if(hitArea.contains(tx, ty)) {
				handleMode = MODE_MOVE;
				return true;
			}
			return false;
		}

		/**
		 * A resize handle takes the drag first. A move uses the total offset from the touch-down
		 * point, applies it only when it changed, and then lets the snap guide adjust the box when
		 * snapping is on.
		 */
		public boolean onDrag(float screenScale, float tx, float ty, SnapGuide guide) {
			if(dragHandle(tx, ty)) {
				return true;
			}
			if(handleMode == MODE_MOVE) {
				float dx = tx - touchStartX;
				float dy = ty - touchStartY;
				if(dx != dragDx || dy != dragDy) {
					dragDx = dx;
					dragDy = dy;
					applyGroupMove();
					if(guide.isEnabled()) {
						guide.snapPoint(this, screenScale, null);
					}
				}
				return true;
			}
			return false;
		}

		/**
		 * Computes the resized bounds into groupBounds only; the shapes are scaled later in
		 * finishScale. Example: original left 100, right 300, touch at 105 gives an offset of -5,
		 * so a touch at 155 puts the left edge at 150.
		 */
		private boolean dragHandle(float tx, float ty) {
			if((handleMode & MODE_ANY_RESIZE) == 0) {
				return false;
			}

			float bw = unionBounds.width();
			float bh = unionBounds.height();

			targetBounds.set(originalBounds);
			if(bw > 0.0f) {
				// Left is tested before right and top before bottom, so a corner changes one
				// horizontal and one vertical edge; the min and max stop an edge from crossing the
				// opposite one.
				if((handleMode & MODE_LEFT_FLAG) != 0) {
					targetBounds.left = Math.min(tx + tmpBounds3.left, targetBounds.right);
				} else if((handleMode & MODE_RIGHT_FLAG) != 0) {
					targetBounds.right = Math.max(tx + tmpBounds3.right, targetBounds.left);
				}
			}
			if(bh > 0.0f) {
				if((handleMode & MODE_TOP_FLAG) != 0) {
					targetBounds.top = Math.min(ty + tmpBounds3.top, targetBounds.bottom);
				} else if((handleMode & MODE_BOTTOM_FLAG) != 0) {
					targetBounds.bottom = Math.max(ty + tmpBounds3.bottom, targetBounds.top);
				}
			}

			// applyAspectRatio runs only when both axes have extent, which avoids a division by a
			// zero width or height.
			if(bw > 0.0f && bh > 0.0f) {
				applyAspectRatio(originalBounds, targetBounds, 0, bw, bh);
			}

			// After the aspect adjustment the box is shifted so the edge opposite the dragged
			// handle stays where it was at startDrag.
			if((handleMode & MODE_LEFT_FLAG) != 0) {
				targetBounds.offset(originalBounds.right - targetBounds.right, 0.0f);
			} else if((handleMode & MODE_RIGHT_FLAG) != 0) {
				targetBounds.offset(originalBounds.left - targetBounds.left, 0.0f);
			}
			if((handleMode & MODE_TOP_FLAG) != 0) {
				targetBounds.offset(0.0f, originalBounds.bottom - targetBounds.bottom);
			} else if((handleMode & MODE_BOTTOM_FLAG) != 0) {
				targetBounds.offset(0.0f, originalBounds.top - targetBounds.top);
			}

			if(targetBounds.left != groupBounds.left || targetBounds.top != groupBounds.top
					|| targetBounds.right != groupBounds.right || targetBounds.bottom != groupBounds.bottom) {
				groupBounds.set(targetBounds);
			}
			// Returns true for any resize drag, even when the bounds did not change.
			return true;
		}

		/**
		 * Ends a drag and reports whether the group bounds changed, which tells onTouchUp to push
		 * history. A move has already moved the shapes during the drag, so only the comparison
		 * remains.
		 */
		public boolean finishScale() {
			if((handleMode & MODE_ANY_RESIZE) != 0) {
				handleMode = 0;
				if(originalBounds.left == groupBounds.left && originalBounds.top == groupBounds.top
					&& originalBounds.right == groupBounds.right && originalBounds.bottom == groupBounds.bottom) {
					return false;
				}
				float combinedScale;
				// One factor taken from the longer side keeps proportions: an original 200x100
				// resized to width 150 gives 0.75.
				if(originalBounds.width() > originalBounds.height()) {
					combinedScale = groupBounds.width() / originalBounds.width();
				} else {
					combinedScale = groupBounds.height() / originalBounds.height();
				}
				int i = 0, n = groupObjects.size();
				while(i < n) {
					BaseShape obj = (BaseShape) groupObjects.get(i);
					if(obj.isSelected()) {
						obj.getRotatedBounds(tmpObjectBounds);
						obj.scale(combinedScale);
						obj.getRotatedBounds(hitArea);
						// compute relative offset within the group
						float newLeft = groupBounds.left + (tmpObjectBounds.left - originalBounds.left) * combinedScale;
						float newTop = groupBounds.top + (tmpObjectBounds.top - originalBounds.top) * combinedScale;
						obj.translate(newLeft - hitArea.left, newTop - hitArea.top);
					}
					i++;
				}
				return true;
			} else if(handleMode == MODE_MOVE) {
				handleMode = 0;
				if(originalBounds.left == groupBounds.left && originalBounds.top == groupBounds.top
					&& originalBounds.right == groupBounds.right && originalBounds.bottom == groupBounds.bottom) {
					return false;
				}
				return true;
			}
			return false;
		}

	}

	/**
	 * Returns null both when nothing is selected and when more than one object is selected.
	 */
	public BaseShape getSingleSelected() {
		BaseShape single = null;
		int n = 0;
		for(int i=0; i<objects.size(); ++i) {
			BaseShape obj = (BaseShape) objects.get(i);
			if(obj.isSelected()) {
				n++;
				single = obj;
			}
		}
		return (n > 1) ? null : single;
	}

	/**
	 * Highest selected index, which is the topmost selected object, or -1 when none is selected.
	 */
	public int lastSelectedIndex() {
		for(int i = objects.size() - 1; i >= 0; --i) {
			if(((BaseShape) objects.get(i)).isSelected()) {
				return i;
			}
		}
		return -1;
	}

	public boolean hasSelectedGroup() {
		int selectedCount = 0;
		for(Iterator itr = objects.iterator(); itr.hasNext();) {
			BaseShape obj = (BaseShape) itr.next();
			if(obj.isSelected() && obj instanceof GroupObject) {
				selectedCount++;
			}
		}
		return (selectedCount >= 1);
	}

	public int getObjectCount() {
		return objects.size();
	}

	/**
	 * False only when the first object is a visible BitmapObject that does not need a layer and is
	 * the only object. Examples: an empty list gives true, [bitmap] gives false, [bitmap, text]
	 * gives true.
	 */
	public boolean hasEditableContent() {
		int n = objects.size();
		if(n <= 0) {
			return true;
		}
		BaseShape first = (BaseShape) objects.get(0);
		if(!(first instanceof BitmapObject)) {
			return true;
		}
		BitmapObject bg = (BitmapObject) first;
		if(bg.isVisible() && !bg.needsLayer()) {
			return n > 1;
		}
		return true;
	}

	/**
	 * Counts only the listed classes, optionally only selected ones; objects of other classes are
	 * never counted.
	 */
	public int countEditableObjects(boolean selected) {
		int n = 0;
		for(Iterator itr = objects.iterator(); itr.hasNext();) {
			BaseShape obj = (BaseShape) itr.next();
			if((selected && !obj.isSelected())) {
				continue;
			}
			if(obj instanceof GraphicTextObject || obj instanceof GraphicBitmapObject
				|| obj instanceof GraphicShape || obj instanceof GraphicEmojiObject
				|| obj instanceof MaskObject || obj instanceof GroupObject) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Draws every visible object, each inside its own save and restore with the scale, clip and
	 * translate applied. Then the selection is drawn: the box for several selected objects, or the
	 * outline of the single selected one. Finally the snap guide's own draw runs over everything.
	 */
	public void drawAll(Canvas canvas, boolean simple, boolean hideLockedControl, BaseShape a0, float screenScale,
						RectF screenRect) {
		BaseShape obj0 = null;
		int n = 0;
		for(Iterator itr = objects.iterator(); itr.hasNext();) {
			BaseShape obj = (BaseShape) itr.next();
			if(obj.isSelected()) {
				obj0 = obj;
				n++;
			}
			if(obj.isVisible()) {
				canvas.save();
				canvas.scale(screenScale, screenScale, 0, 0);
				canvas.clipRect(screenRect);
				canvas.translate(screenRect.left, screenRect.top);
				// Simple drawing is used when requested, or for resizable objects when the compat
				// flag is set. Controls are hidden for every object except a0 when
				// hideLockedControl is true.
				obj.draw(canvas, (PaintCompat.isAndroid11Plus && obj.isResizable()) || simple,
					(obj != a0 && hideLockedControl));
				canvas.restore();
			}
		}
		if(n > 1) {
			// The offsets are scaled here because drawSelectionBox and drawShape work in screen
			// pixels rather than in the scaled canvas.
			selectionBox.drawSelectionBox(canvas, screenScale, screenRect.left * screenScale, screenRect.top * screenScale);
		} else if(n == 1) {
			obj0.drawShape(canvas, screenScale, screenRect.left * screenScale, screenRect.top * screenScale,
				(obj0.isLockedInput() || !obj0.isVisible()));
		}
		this.draw(canvas, screenScale, screenRect.left, screenRect.top);
	}

	/**
	 * First reads the URI as a zip and parses its "layers.ini" entry. If the stream yields no
	 * entries at all, it falls back to the older plain format: a fixed 18-byte signature, one
	 * version digit, then the same text. Both paths use mode 0; only the zip path passes the URI
	 * as landmark and extracts the embedded files.
	 */
	public int loadFromUri(Context context, Uri uri) throws LException {
		if(uri == null) {
			throw new LFileFormatException("PPL", null);
		}
		int n0 = 0, zipEntryCount = 0;
		String text = null;
		InputStream is = null;
		ZipInputStream zis = null;
		try {
			is = UriStreams.openInputStream2(context, uri);
			zis = new ZipInputStream(is);
			ZipEntry ze = null;
			while((ze = zis.getNextEntry()) != null) {
				zipEntryCount++;
				if("layers.ini".equals(ze.getName())) {
					text = StreamUtils.readStreamToString(zis);
					break;
				}
				zis.closeEntry();
			}
		} catch(LException e) {
			Logger.error(e);
			e.addExtra("uri", uri.toString());
			throw e;
		} catch(Exception | OutOfMemoryError e) {
			Logger.error(e);
			if(zipEntryCount > 0) {
				LException ex = LException.wrap(e);
				ex.addExtra("uri", uri.toString());
				throw ex;
			}
		} finally {
			if(zis != null) {
				StreamUtils.closeQuietly(zis);
			}
			if(is != null) {
				StreamUtils.closeQuietly(is);
			}
		}
		if(text != null) {
			storage.extractEntry(context, uri, null, "layers.ini");
			return loadLayers(context, text, uri.toString(), 0, false);
		} else {
			// A readable zip without "layers.ini" is rejected rather than read as the older
			// format.
			if(zipEntryCount > 0) {
				throw new LFileFormatException("PPL", uri.toString());
			}
		}
		// 以前の形式を読み込みを試みる
		byte[] signature = new byte[] {
			0x50, 0x68, 0x6f, 0x74, 0x6f, 0x45, 0x64, 0x69, 0x74, 0x6f, 0x72, 0x3a, 0x4c, 0x61, 0x79, 0x65, 0x72, 0x3a
		};
		is = null;
		try {
			is = UriStreams.openInputStream2(context, uri);
			// The 18 signature bytes and the version digit are read with a single read call; a
			// shorter read counts as a format error.
			byte[] signBuffer = new byte[19];
			if(is.read(signBuffer) == 19) {
				for(int i = 0; i < 18; ++i) {
					if(signBuffer[i] != signature[i]) {
						throw new LFileFormatException("PPL", uri.toString());
					}
				}
			} else {
				throw new LFileFormatException("PPL", uri.toString());
			}
			// The digit byte is turned into a number relative to '0', so '1' gives 1; the value is
			// only logged.
			int version = ((int) signBuffer[18] - '0');
			Logger.info(this, "Old layers file: version: " + version);
			text = StreamUtils.readStreamToString(is);
		} catch(Exception | OutOfMemoryError e) {
			throw LException.wrap(e);
		} finally {
			if(is != null) {
				StreamUtils.closeQuietly(is);
			}
		}
		if(text != null) {
			n0 = loadLayers(context, text, null, 0, false);
		}
		return n0;
	}

	/**
	 * The value returned by restoreBackupLayers is opened as a file path by loadLayersFromFile.
	 */
	public int loadFromStorage(Context context, int bankIndex) throws LException {
		String text = storage.restoreBackupLayers(context, pageSize, bankIndex);
		return loadLayersFromFile(context, text, LOAD_STORAGE, false);
	}

	public int loadFromPath(Context context, String path, boolean selectedOnly) throws LException {
		return loadLayersFromFile(context, path, LOAD_FILE, selectedOnly);
	}

	/**
	 * Reads the whole file as a string and parses it. Any read failure is wrapped in an
	 * LException.
	 */
	private int loadLayersFromFile(Context context, String path, int mode, boolean selectedOnly) throws LException {
		String text = null;
		InputStream is = null;
		try {
			is = UriStreams.openFileInput(path);
			text = StreamUtils.readStreamToString(is);
		} catch(Exception | OutOfMemoryError ex) {
			throw LException.wrap(ex);
		} finally {
			if(is != null) {
				StreamUtils.closeQuietly(is);
			}
		}
		if(text != null) {
			return loadLayers(context, text, null, mode, selectedOnly);
		}
		return 0;
	}

	private void releaseObjects(ArrayList items) {
		for(int i = 0, n = items.size(); i < n; ++i) {
			BaseShape obj = (BaseShape) items.get(i);
			obj.clearCustomProperties();
		}
		items.clear();
	}

	/**
	 * Parses layer text into pendingObjects without adding anything to the canvas. Header
	 * key=value lines come before the first [name] line; each section's pairs become one object
	 * when the next section starts or the text ends. The load fields are reset under the lock at
	 * the start and published under the lock at the end, while parsing itself runs without the
	 * lock.
	 */
	private int loadLayers(Context context, String text, String landmark, int mode, boolean selectedOnly) throws LException {
		synchronized(this) {
			this.loadMode = mode;
			this.loadedWidth = 0;
			this.loadedHeight = 0;
			this.pendingObjects.clear();
			this.pendingFocus = null;
		}
		boolean restoreFocus = (mode == LOAD_FILE);
		ArrayList loaded = new ArrayList();
		BaseShape[] focusHolder = new BaseShape[] {null};

		String[] lines = text.split("\n");
		final int n = lines.length;
		// String.split drops trailing empty strings, so text made only of newlines, such as
		// "\n\n", yields no lines and is rejected here.
		if(n <= 0) {
			throw new LException("Invalid layer file");
		}
		BaseShape obj;
		ArrayList loadObjects = new ArrayList();
		ArrayList classList = new ArrayList();
		ArrayList objectIds = new ArrayList();
		ArrayList groupIds = new ArrayList();
		int i = 0;
		int propCount = 0;
		String prevElement = null;
		int width = 0;
		int height = 0;
		ParamStore prop = new ParamStore();

		for(i=0; i<n; ++i) {
			String line = lines[i];
			line = line.trim();
			if(line.isEmpty()) {
				continue;
			}

			if(line.startsWith("[")) {
				// The first section line closes the header; a header version above 1 releases what
				// was built so far and aborts the load.
				if(prevElement == null) {
					// 最初のセクションより前はヘッダー
					int version = prop.getInt("version", 0);
					Logger.info(this, "version: " + version);
					if(version > 1) {
						releaseObjects(loadObjects);
						Logger.warn(this, "Unsupported version: " + version);
						throw new LException("Unsupported version: " + version);
					}
					width = prop.getInt("width", 0);
					height = prop.getInt("height", 0);
					prop.clear();
					propCount = 0;
				} else if(propCount > 0) {
					// The link ids are taken out before createObject so that loadState does not
					// see them; 0 means none.
					int objectId = prop.getInt("objectId", 0);
					int groupId = prop.getInt("groupId", 0);
					prop.remove("objectId");
					prop.remove("groupId");
					try {
						obj = createObject(context, mode, prevElement, prop, landmark,
							restoreFocus ? focusHolder : null);
					} catch(LException ex) {
						releaseObjects(loadObjects);
						throw ex;
					}
					if(obj != null) {
						loadObjects.add(obj);
						classList.add(obj);
						objectIds.add(objectId);
						groupIds.add(groupId);
					}
					prop.clear();
					propCount = 0;
				}

				// The section name is the text between '[' and the first ']', so "[text]" gives
				// "text".
				prevElement = line.substring(1);
				int p = prevElement.indexOf(']');
				if(p > 0) {
					prevElement = prevElement.substring(0, p);
				}
				continue;
			}
			if(prop.addEncodedPair(line)) {
				propCount++;
			}
		}

		// Handles the last section, or a header with no sections at all, after the loop ends.
		if(prevElement == null) {
			int version = prop.getInt("version", 0);
			Logger.info(this, "version: " + version);
			if(version > 1) {
				releaseObjects(loadObjects);
				Logger.warn(this, "Unsupported version: " + version);
				throw new LException("Unsupported version: " + version);
			}
			width = prop.getInt("width", 0);
			height = prop.getInt("height", 0);
		} else if(propCount > 0) {
			int objectId = prop.getInt("objectId", 0);
			int groupId = prop.getInt("groupId", 0);
			prop.remove("objectId");
			prop.remove("groupId");
			try {
				obj = createObject(context, mode, prevElement, prop, landmark,
					restoreFocus ? focusHolder : null);
			} catch(LException ex) {
				releaseObjects(loadObjects);
				throw ex;
			}
			if(obj != null) {
				loadObjects.add(obj);
				classList.add(obj);
				objectIds.add(objectId);
				groupIds.add(groupId);
			}
			prop.clear();
		}

		// For each group with a positive objectId, later objects whose groupId matches become its
		// children and are cleared from classList so they do not become top-level. writeObject
		// writes children right after their group, so only later entries are searched.
		int size = loadObjects.size();
		// group arrangement
		for(i = 0; i < size; ++i) {
			obj = (BaseShape) loadObjects.get(i);
			if(obj instanceof GroupObject) {
				int id = (Integer) objectIds.get(i);
				if(id > 0) {
					ArrayList children = new ArrayList();
					for(int j = i + 1; j < size; ++j) {
						int id2 = (Integer) groupIds.get(j);
						if(id2 == id) {
							children.add((BaseShape) loadObjects.get(j));
							classList.set(j, null);
						}
					}
					((GroupObject) obj).setChildren(children, false);
				}
			}
		}
		// finalization with selection
		for(i = 0; i < size; ++i) {
			// An object whose groupId points to no group found above is released instead of being
			// added. When selectedOnly is false, every top-level object is marked selected.
			obj = (BaseShape) classList.get(i);
			if(obj != null) {
				int groupId = (Integer) groupIds.get(i);
				if(groupId > 0) {
					obj.clearCustomProperties();
				} else {
					loaded.add(obj);
					if(!selectedOnly) {
						obj.setSelected(true);
					}
				}
			}
		}
		loadObjects.clear();
		classList.clear();
		objectIds.clear();
		groupIds.clear();

		synchronized(this) {
			this.loadMode = mode;
			this.loadedWidth = width;
			this.loadedHeight = height;
			this.pendingObjects.clear();
			this.pendingObjects.addAll(loaded);
			loaded.clear();
			this.pendingFocus = focusHolder[0];
		}

		// The count of top-level objects; they appear on the canvas only after
		// commitPendingObjects.
		return this.pendingObjects.size();
	}

	// NOTE:勝手にコレクションへ追加しない
	private BaseShape createObject(Context context, int mode, String name, ParamStore prop, String landmark, BaseShape[] loaded) throws LException {
		BaseShape bs = null;
		boolean reset = false;

		ShapeStateMigrator.migrate(name, prop);

		if("text".equals(name)) {
			bs = new GraphicTextObject(context);
			GraphicTextObject.writeTextMap(prop, textTool.getValues());
			reset = true;
		} else if("bitmap".equals(name)) {
			bs = new GraphicBitmapObject(context);
		} else if("shape".equals(name)) {
			bs = ShapeFactory.getInstance(context).createShape(
				context, prop.getString("shapeType", ""), gestureListener, true);
		} else if("emoji".equals(name)) {
			bs = new GraphicEmojiObject(context);
		} else if("mask".equals(name)) {
			bs = new MaskObject(context);
		} else if("group".equals(name)) {
			bs = new GroupObject(context);
		}
		if(bs != null) {
			storage.remapElementFonts(context, mode, bs, prop, landmark);
			initObject(bs);
			bs.loadState(prop);
			if(reset) {
				bs.onReset();
			}
			// Only the first object with "_editing=1" is kept as the focus candidate, and only
			// when a holder was passed.
			if(loaded != null && loaded[0] == null) {
				if(prop.getInt("_editing", 0) == 1) {
					loaded[0] = bs;
				}
			}
		}

		return bs;
	}

	/**
	 * Clamps the bank count to 1..10, so 0 becomes 1 and 25 becomes 10, and keeps it as pageSize
	 * for later backup calls.
	 */
	public ArrayList limitBackups(Context context, int bankSize) throws LException {
		bankSize = Math.max(Math.min(bankSize, 10), 1);
		pageSize = bankSize;
		return storage.compactLayers(context, bankSize, 10);
	}

	/**
	 * Writes the version and canvas size header, then each top-level object, optionally only the
	 * selected ones. Returns the number of top-level objects written; group children are not
	 * counted.
	 */
	private synchronized int writeLayers(Context context, EmbedCache.EmbedSession session, boolean selectedOnly,
			StringBuilder sb, long flags) {
		sb.append("version=");
		sb.append(LAYER_FILE_VERSION);
		sb.append("\nwidth=");
		sb.append(canvasWidth);
		sb.append("\nheight=");
		sb.append(canvasHeight);
		sb.append('\n');
		int n0 = 0;
		for(int i=0; i<objects.size(); ++i) {
			BaseShape obj = (BaseShape) objects.get(i);
			if(selectedOnly && !obj.isSelected()) {
				continue;
			}
			if(writeObject(context, session, obj, 0, sb, flags)) {
				n0++;
			}
		}
		return n0;
	}

	/**
	 * Writes one section whose name matches the names createObject accepts, and returns false
	 * without writing for any other class. A group's children follow immediately, each carrying
	 * groupId set to the group's objectId, which is the layout loadLayers expects.
	 */
	private boolean writeObject(Context context, EmbedCache.EmbedSession session, BaseShape obj, int groupId,
			StringBuilder sb, long flags) {
		String name;
		if(obj instanceof GraphicTextObject) {
			name = "text";
		} else if(obj instanceof GraphicBitmapObject) {
			name = "bitmap";
		} else if(obj instanceof GraphicShape) {
			name = "shape";
		} else if(obj instanceof GraphicEmojiObject) {
			name = "emoji";
		} else if(obj instanceof MaskObject) {
			name = "mask";
		} else if(obj instanceof GroupObject) {
			name = "group";
		} else {
			return false;
		}
		int objectId = session.nextId();
		sb.append('\n');
		sb.append('[');
		sb.append(name);
		sb.append(']');
		sb.append('\n');
		sb.append("objectId=");
		sb.append(objectId);
		sb.append('\n');
		if(groupId > 0) {
			sb.append("groupId=");
			sb.append(groupId);
			sb.append('\n');
		}
		// Bit 4 of flags marks the focused object so a later LOAD_FILE load can restore it.
		if((flags & 4L) != 0L && obj == this.focusedObject) {
			// 編集中のオブジェクトをフラグする
			sb.append("_editing=1\n");
		}
		// Font references are packed through the session, which also collects the paths of files
		// the text refers to.
		ParamStore packed = obj.createState();
		storage.packElementFonts(context, session, obj, packed, flags);
		packed.serializeTo(sb);
		sb.append('\n');
		if(obj instanceof GroupObject) {
			ArrayList children = ((GroupObject) obj).arrangeChildren(false);
			for(int i=0, cn = children.size(); i<cn; ++i) {
				BaseShape child = (BaseShape) children.get(i);
				writeObject(context, session, child, objectId, sb, flags);
			}
		}
		return true;
	}

	public ArrayList getBackups(Context context) throws LException {
		return storage.listBackupLayers(context, pageSize);
	}

	// バックアップを保存
	public void saveToStorage(Context context, String format) {
		try {
			final HashSet used = new HashSet();
			int[] countBox = new int[] {0};
			byte[] packed = serialize(context, used, countBox);
			storage.saveLayers(context, pageSize, packed, used, format, countBox[0]);
		} catch(LException ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Returns the UTF-8 layer text, or null when no object was written; countRef, when given,
	 * receives the number of top-level objects.
	 */
	public byte[] serialize(Context context, HashSet used, int[] countRef) throws LException {
		try {
			EmbedCache.EmbedSession session = storage.openSession();
			StringBuilder sb = new StringBuilder();
			// 4: 編集中のオブジェクトも記録する
			int n = writeLayers(context, session, false, sb, 4L);
			byte[] bytes = null;
			if(n > 0) {
				bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
			}
			if(countRef != null) {
				countRef[0] = n;
			}
			// The referenced paths are copied out before the session is released.
			session.copyPathsTo(used);
			storage.releaseSession(session);
			return bytes;
		} catch(Exception | OutOfMemoryError ex) {
			throw LException.wrap(ex);
		}
	}

	public BaseShape getFocusedObject() {
		return focusedObject;
	}

	/**
	 * The listener is notified only when the focus actually changes.
	 */
	public void setFocusedObject(BaseShape a0) {
		if(a0 != this.focusedObject) {
			this.focusedObject = a0;
			LayerListener listener = this.layerListener;
			if(listener != null) {
				listener.onSelectionChanged();
			}
		}
	}

	public void deleteBackup(Context context, int bankIndex) throws LErrnoException {
		storage.clearBackup(context, pageSize, bankIndex);
	}

	public String getTag() {
		return tag;
	}

	public ArrayList getObjects() {
		return objects;
	}

	public void setChangeListener(BitmapEffect effect) {
		changeListener = effect;
	}

	/**
	 * Moves loaded objects into the canvas. Returns whether any were pending; onLoaded is called
	 * in both cases, and loadMode goes back to LOAD_NONE afterwards.
	 */
	public synchronized boolean commitPendingObjects() {
		boolean hasLoaded;
		if(this.pendingObjects.size() > 0) {
			hasLoaded = true;
			// Rescaling needs a load mode other than LOAD_NONE and known, positive sizes on both
			// sides. The smaller ratio keeps the content inside: loaded 2000x1000 into 1000x1000
			// gives sx 0.5 and sy 1.0, so the scale is 0.5.
			if(this.loadMode != LOAD_NONE && this.loadedWidth > 0 && this.loadedHeight > 0
					&& this.canvasWidth > 0 && this.canvasHeight > 0) {
				Logger.info(this, "MaxSize: " + this.loadedWidth + "x" + this.loadedHeight + " -> " + this.canvasWidth + "x" + this.canvasHeight);
				if(this.loadedWidth != this.canvasWidth || this.loadedHeight != this.canvasHeight) {
					float sx = (float) this.canvasWidth / (float) this.loadedWidth;
					float sy = (float) this.canvasHeight / (float) this.loadedHeight;
					float scale = Math.min(sx, sy);
					Logger.info(this, "Adjust size of loaded objects: scale=" + scale);
					for(int i=0, n=this.pendingObjects.size(); i<n; ++i) {
						BaseShape obj = (BaseShape) this.pendingObjects.get(i);
						obj.scale(scale);
					}
				}
			}

			// 読み込んだ順序を維持する
			selectOnly(null, false);
			this.objects.addAll(this.pendingObjects);
			this.pendingObjects.clear();

			this.focusedObject = this.pendingFocus;
			pushHistory();
			selectionBox.markDirty();
			invalidateCanvas();
		} else {
			hasLoaded = false;
		}

		if(layerListener != null) {
			// A failing listener is logged so that the load mode is still reset below.
			try {
				layerListener.onLoaded(this.loadMode, hasLoaded);
			} catch(Exception ex) {
				Logger.error(ex);
			}
		}

		this.loadMode = LOAD_NONE;
		return hasLoaded;
	}

	public void setTextTool(TemplateValues tv) {
		textTool = tv;
	}

	public void setGestureListener(ExtraStore listener) {
		this.gestureListener = listener;
	}

	public void purgeUnusedResources(Context context, HashSet used) {
		storage.purgeUnused(context, used);
	}

	public boolean hasBackups(Context context) {
		try {
			return storage.hasLayers(context, pageSize);
		} catch(Exception ex) {
			Logger.error(ex);
			return false;
		}
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int size) {
		// Same 1..10 clamp as limitBackups.
		pageSize = Math.max(Math.min(size, 10), 1);
	}

	/**
	 * Writes a zip: the layer text as "layers.ini", then the files referenced through the session.
	 * Returns the number of top-level objects written, and wraps any failure in an LException.
	 */
	public int exportLayers(Context context, boolean selectedOnly, OutputStream os, long exportFlags, ArrayList items) throws LException {
		long startTime = System.currentTimeMillis();
		Date lastModified = new Date();
		ZipWriter zw = null;
		try {
			zw = new ZipWriter(os);
			zw.setComment("Photo Editor (org.example) v9.7.1: version=1", "UTF-8");
			EmbedCache.EmbedSession session = storage.openSession();
			StringBuilder sb = new StringBuilder();
			int result = writeLayers(context, session, selectedOnly, sb, exportFlags);
			byte[] data = sb.toString().getBytes(StandardCharsets.UTF_8);
			zw.addEntry(new ByteArrayInputStream(data), "layers.ini", lastModified, -1);
			storage.exportSession(context, session, lastModified, zw, items);
			zw.finish();
			zw.close();
			// Cleared after a successful close so the finally only closes the writer when an error
			// occurred.
			zw = null;
			Logger.info(this, "elapsed time=" + (System.currentTimeMillis() - startTime) + "ms");
			return result;
		} catch(Exception | OutOfMemoryError e) {
			throw LException.wrap(e);
		} finally {
			if(zw != null) {
				StreamUtils.closeQuietly(zw);
			}
		}
	}
}
