/*
 * Remembers list scroll positions per folder as a stack of path components, so only the current
 * path and its ancestors keep saved state. resolveState walks a path against that stack, keeping
 * the matching prefix and replacing the rest. saveScroll and restoreScroll then read or write the
 * entry for the last component.
 */
package app.filebrowser;

import android.os.Parcelable;
import android.widget.AbsListView;

import java.util.ArrayList;

import lib.widget.ViewUtils;

import logging.Logger;

public class ScrollStateCache {

	private static class PathState {

		String path;
		Parcelable listState;
		int firstVisiblePosition;

		public PathState (String path) {
			this.path = path;
			this.listState = null;
			this.firstVisiblePosition = 0;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	private final ArrayList states = new ArrayList();

	private final ArrayList scratch = new ArrayList();

	/**
	 * Splits path into components and rebuilds states to match them. With states for /a/b/c
	 * (components "", a, b, c), resolving /a/b keeps the first three and drops c. Resolving /a/x
	 * keeps "" and a, then adds a fresh x. It returns the last component's entry, or null for a
	 * null or empty path.
	 */
	private PathState resolveState (String path) {
		if (path == null || path.isEmpty())
			return null;

		String canonical = path.replaceAll("/+", "/");
		String[] componentNames = canonical.split("/");
		// "/".split("/") gives an empty array, so the root becomes the single component "".
		if (componentNames.length <= 0)
			componentNames = new String[] { "" };
		int componentsCount = componentNames.length;

		scratch.clear();
		scratch.addAll(states);
		states.clear();

		int divIndex = scratch.size();
		for (int i = 0; i < componentsCount; ++i) {
			String name = componentNames[i];
			if (i >= divIndex) {
				states.add(new PathState(name));
			} else {
				PathState state = (PathState) scratch.get(i);
				// At the first mismatch divIndex drops to i, so every later component gets a fresh
				// state and the old deeper entries are discarded. states holds i entries here, so
				// add(i, ...) appends.
				if (!name.equals(state.path)) {
					states.add(i, new PathState(name));
					divIndex = i;
				} else {
					states.add(state);
				}
			}
		}
		scratch.clear();
		return (PathState) states.get(componentsCount - 1);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	public void clear () {
		states.clear();
		scratch.clear();
	}

	public void restoreScroll (AbsListView listView, String absPath) {
		PathState state = resolveState(absPath);
		if (state == null) return;
		if (state.listState != null) {
			try {
				listView.onRestoreInstanceState(state.listState);
				return;
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}
		// Reached when no Parcelable was saved or restoring it threw. It scrolls to the stored
		// index, which is 0 for a fresh entry.
		ViewUtils.setSelectionDeferred(listView, state.firstVisiblePosition);
	}

	public void saveScroll (AbsListView listView, String absPath) {
		PathState state = resolveState(absPath);
		if (state == null) return;
		try {
			state.listState = listView.onSaveInstanceState();
		} catch (Exception ex) {
			state.listState = null;
			Logger.error(ex);
		}
		// Stored as well, as the fallback restoreScroll uses when the Parcelable is missing or
		// fails.
		state.firstVisiblePosition = listView.getFirstVisiblePosition();
	}
}
