/*
 * A 3x3 grid of toggle image buttons, one per resize handle, with an invisible placeholder in the
 * center slot. Each button's selected flag is its whole state: applyExclusions selects every
 * handle except the given tags, resetDefaults selects only the four corners, and getConfig returns
 * the tags of unselected handles, each followed by a comma. Feeding getConfig's tags back to
 * applyExclusions restores the same selection; e.g. with only the top handle off, getConfig gives
 * "resize-t,". Buttons start unselected until one of those two setters runs.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;

import lib.widget.ViewUtils;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;

public class ResizeHandleBar extends LinearLayout {

	/**
	 * Indexed like HANDLE_TAGS; the center entry stays null, so every loop over it checks for
	 * null.
	 */
	private final ImageButton[] handleButtons;
	private final LinearLayout buttonRows;

	// Handle tags in 3x3 grid order; the center slot has no handle.
	private static final String[] HANDLE_TAGS = {
		"resize-tl","resize-t","resize-tr",
		"resize-l",null,        "resize-r",
		"resize-bl","resize-b", "resize-br"
	};
	// Grid slots without a tag have no toggle button.
	private static boolean isStatic(int idx) { return HANDLE_TAGS[idx] == null; }
	// Drawable resource per handle tag, tinted with the icon tint.
	private static final int[] HANDLE_ICONS = {
		DrawableIds.resizeTopLeft, DrawableIds.resizeTop, DrawableIds.resizeTopRight,
		DrawableIds.resizeLeft, 0,              DrawableIds.resizeRight,
		DrawableIds.resizeBottomLeft, DrawableIds.resizeBottom, DrawableIds.resizeBottomRight
	};


	// Default selected state per grid slot.
	private static final boolean[] HANDLE_DEFAULTS =
		{ true,  false, true,
		  false, false, false,
		  true,  false, true  };

	public ResizeHandleBar(Context context) {
		super(context);
		setOrientation(VERTICAL);

		buttonRows = new LinearLayout(context);
		buttonRows.setOrientation(VERTICAL);
		addView(buttonRows, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		handleButtons = new ImageButton[HANDLE_TAGS.length];
		final ColorStateList iconTint = ResourceUtils.getIconTint(context);
		LinearLayout currentRow = null;
		int colIndex = 0;
		LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

		View.OnClickListener toggleListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				boolean now = v.isSelected();
				v.setSelected(!now);
			}
		};

		// colIndex wraps at 3, so a new row starts at slots 0, 3 and 6, giving three rows of three
		// buttons.
		for (int i = 0; i < HANDLE_TAGS.length; i++) {
			if (colIndex == 0) {
				currentRow = new LinearLayout(context);
				currentRow.setOrientation(HORIZONTAL);
				buttonRows.addView(currentRow);
			}
			AppCompatImageButton btn = ViewUtils.createImageButton(context);
			int icon = HANDLE_ICONS[i];
			if (icon != 0) btn.setImageDrawable(ResourceUtils.getTintedDrawable(context, icon, iconTint));
			currentRow.addView(btn, btnLp);
			if (isStatic(i)) {
				// INVISIBLE rather than GONE keeps the center slot taking space, so the middle
				// row's left and right buttons stay in their columns.
				btn.setVisibility(INVISIBLE);
				handleButtons[i] = null;
			} else {
				btn.setOnClickListener(toggleListener);
				handleButtons[i] = btn;
			}
			colIndex++;
			if (colIndex == 3) colIndex = 0;
		}
	}

	public void applyExclusions(String[] excluded) {
		// Starts with every slot active and turns off each tag that matches; unknown tags are
		// ignored and an empty array selects all eight handles.
		boolean[] active = new boolean[HANDLE_TAGS.length];
		for (int i = 0; i < active.length; i++) active[i] = true;
		for (String tag : excluded) {
			for (int j = 0; j < HANDLE_TAGS.length; j++) {
				if (tag.equals(HANDLE_TAGS[j])) { active[j] = false; break; }
			}
		}
		for (int i = 0; i < handleButtons.length; i++) {
			if (handleButtons[i] != null) handleButtons[i].setSelected(active[i]);
		}
	}

	// Restore the default selection; slots without a button are skipped.
	public void resetDefaults() {
		for (int i = 0; i < handleButtons.length; i++) {
			if (handleButtons[i] != null) handleButtons[i].setSelected(HANDLE_DEFAULTS[i]);
		}
	}

	/**
	 * Returns an empty string when every handle is selected.
	 */
	public String getConfig() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < handleButtons.length; i++) {
			if (handleButtons[i] != null && !handleButtons[i].isSelected()) {
				sb.append(HANDLE_TAGS[i]).append(",");
			}
		}
		return sb.toString();
	}

	@Override public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Passes the enabled state down to every button, since the superclass call changes only
		// this view.
		ViewUtils.setEnabledRecursive(buttonRows, enabled);
	}
}
