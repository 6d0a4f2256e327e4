/*
 * Base adapter that remembers item views weakly. On recycle it strips their image or compound
 * drawables, then runs the onRecycle hook.
 */
package app.filebrowser;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import logging.Logger;

/** Releases the drawables of registered item views. */
public abstract class RecyclingAdapter extends BaseAdapter {

	/**
	 * Weak references, so registering a view does not keep it alive; entries whose view is gone
	 * are skipped.
	 */
	private final List recycledViews = new ArrayList();

	private void recycleView (View view) {
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			imageView.setImageBitmap(null);
			imageView.setImageDrawable(null);
		} else if (view instanceof TextView) {
			TextView textView = (TextView) view;
			textView.setCompoundDrawables(null, null, null, null);
		}
	}

	protected final void registerView (View view) {
		recycledViews.add(new WeakReference(view));
	}

	/**
	 * Hook for subclasses, run after the registered views are cleared.
	 */
	protected void onRecycle () {}

	/**
	 * The two stages are guarded separately, so an error while clearing views is logged and
	 * onRecycle still runs.
	 */
	public final void recycle () {
		try {
			for (WeakReference ref : (List<WeakReference>) recycledViews) {
				View v = (View) ref.get();
				if (v != null) recycleView(v);
			}
		} catch (Exception ex) { Logger.error(ex); }
		try { onRecycle(); } catch (Exception ex) { Logger.error(ex); }
	}
}
