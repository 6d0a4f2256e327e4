/*
 * Chooses where editor panels sit beside the photo and lets the user change it from a popup. The
 * position is an int from 0 to 2, matched to the default, start and end icons. It is stored per
 * layout variant: index 1 in multi-window mode and 0 otherwise. Values are read lazily from
 * AppSettings into cachedValues and written back only when they change, and a change makes the
 * popup ask the host to refresh its layout. The choice is offered only in landscape on large
 * screens at least 800 dp wide.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;

import app.core.ContextHelper;
import app.core.CoreActivity;
import app.storage.DeviceInfo;
import lib.widget.DropdownPopup;
import lib.widget.ViewUtils;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;

public final class ToolbarModeSelector {
    // One saved value per layout variant; -1 means not loaded yet.
    private final int[] cachedValues = new int[]{
            -1, -1
    };
    private final Context context;
    private final EditorLayout host;
    /**
     * Holds the variant index from the latest getMode or setMode call, not the position value;
     * updateButton relies on this.
     */
    private int mode = 0;

    public ToolbarModeSelector(Context context, EditorLayout layout) {
        this.context = context;
        host = layout;
    }

    private int getModeIndex() {
        if (ContextHelper.isInMultiWindowMode(context)) {
            return 1;
        }
        return 0;
    }

    public boolean isAvailable() {
        return CoreActivity.requireCoreActivity(context).isLandscape()
                && DeviceInfo.getScreenSizeBucket(context) >= 3
                && DeviceInfo.getScreenWidthDp(context) >= 800;
    }

    /**
     * Example: in multi-window mode with nothing loaded, index 1 is chosen and the multi-window
     * setting is read once into cachedValues[1]. Later calls return the cached value without
     * touching settings.
     */
    public int getMode() {
        int index = getModeIndex();
        mode = index;
        if (cachedValues[index] < 0) {
            cachedValues[index] = AppSettings.getPanelPosition(index > 0);
        }
        return cachedValues[mode];
    }

    /** True while the panels stand in a column beside the photo. */
    public boolean isVertical() {
        return !host.canShowPanel(getMode());
    }

    public boolean isDefaultMode() {
        return getMode() == 0;
    }

    /**
     * Returns true only when value differs from the cached value for the current variant.
     * Re-picking the selected icon therefore saves nothing and skips the layout refresh. While the
     * cache still holds -1, any value from 0 up counts as a change.
     */
    public boolean setMode(int value) {
        int index = getModeIndex();
        mode = index;
        if (value != cachedValues[index]) {
            cachedValues[index] = value;
            AppSettings.setPanelPosition(index > 0, value);
            return true;
        }
        return false;
    }

    public void showMenu(View anchor) {
        DropdownPopup popup = new DropdownPopup(context);
        int currentMode = getMode();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int[] modeValues = new int[]{0, 1, 2};
        int[] iconIds = new int[]{DrawableIds.ic_panel_position_default, DrawableIds.ic_panel_position_start, DrawableIds.ic_panel_position_end};
        int minWidth = ResourceUtils.dpToPx(context, 120);
        ColorStateList tint = ResourceUtils.getIconTint(context);

        // Each button captures its own position value. The popup is dismissed before the mode is
        // saved and the host layout is refreshed.
        for (int j = 0; j < 3; j++) {
            int value = modeValues[j];
            AppCompatImageButton button = ViewUtils.createImageButton(context);
            button.setMinimumWidth(minWidth);
            button.setImageDrawable(
                    ResourceUtils.getTintedDrawable(context, iconIds[j], tint));
            button.setSelected(value == currentMode);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View unused) {
                    popup.dismiss();
                    if (setMode(value)) {
                        host.refreshLayout();
                    }
                }
            });
            layout.addView(button, params);
        }

        popup.setContentView(layout);
        popup.showAboveAt(anchor, 1, 9);
    }

    public void updateButton(Button button) {
        int currentMode = getMode();
        int iconId;
        if (currentMode == 2) {
            iconId = DrawableIds.ic_panel_position_end;
        } else if (currentMode == 1) {
            iconId = DrawableIds.ic_panel_position_start;
        } else {
            iconId = DrawableIds.ic_panel_position_default;
        }

        // mode was just set by getMode to the variant index, so the dot marks multi-window mode,
        // not the chosen position.
        if (mode > 0) {
            button.setText("•");
            button.setCompoundDrawablePadding(
                    ResourceUtils.dpToPx(context, 4));
        } else {
            button.setText("");
            button.setCompoundDrawablePadding(0);
        }
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ResourceUtils.getDrawable(context, iconId), null, null, null);
        // The icon and text are updated even when the button ends up hidden because the choice is
        // not offered.
        button.setVisibility(isAvailable() ? View.VISIBLE : View.GONE);
    }
}
