/*
 * Starts and ends a support action mode on the activity found from the context, with one
 * always-visible done item, and forwards done and exit events to a media picker listener.
 * setActionModeActive(true) starts a mode only when none is held. Any end of the mode goes through
 * onDestroyActionMode, which tells the listener to exit selection mode and clears the held mode so
 * a later call can start a new one.
 */
package app.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import app.core.CoreActivity;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;

/**
 * Action mode callback that shows a done button for a selection.
 */
public class ActionModeCallback implements ActionMode.Callback {
	public ActionModeCallback(Context context) {
		this.context = context;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the framework the menu was left unchanged by this call.
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		if (listener != null) {
			listener.exitSelectionMode(true);
		}
		actionMode = null;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		int id = item.getItemId();
		// Id 1000 is the done item added in onCreateActionMode, so the listener gets
		// submitSelection first and then, through finish and onDestroyActionMode,
		// exitSelectionMode(true).
		if (id == 1000) {
			if (listener != null) {
				listener.submitSelection();
			}
			mode.finish();
			return true;
		}
		return false;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuItem item = menu.add(Menu.NONE, 1000, 0, "");
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		Drawable icon = ResourceUtils.getDrawable(context, DrawableIds.ICON_DONE);
		item.setIcon(icon);
		return true;
	}

	public void updateSubtitle(int count) {
		if (actionMode != null) {
			// The count is shown as plain decimal title text, so 3 becomes "3"; nothing happens
			// while no mode is active.
			actionMode.setTitle("" + count);
		}
	}

	/**
	 * Returns true only when this call started or finished a mode; it returns false when the mode
	 * is already in the requested state or no activity is found for the context.
	 */
	public boolean setActionModeActive(boolean active) {
		if (active) {
			if (actionMode == null) {
				AppCompatActivity activity = CoreActivity.getCoreActivity(context);
				if (activity != null) {
					actionMode = activity.startSupportActionMode(this);
					return true;
				}
			}
		} else {
			if (actionMode != null) {
				// finish leads to onDestroyActionMode, which sets actionMode back to null.
				actionMode.finish();
				return true;
			}
		}
		return false;
	}

	public void setListener(MediaPickerView listener) {
		this.listener = listener;
	}

	private MediaPickerView listener;
	private ActionMode actionMode;
	private final Context context;
}
