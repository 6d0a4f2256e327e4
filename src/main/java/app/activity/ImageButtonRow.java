/*
 * Edits one parameter of a filter at a time in a horizontal row. Eight editor views share one
 * FrameLayout; updateSelection clears them all and binds the current parameter to the view for its
 * type. bindItems takes the filter's parameter list and preset path, shows the row only when there
 * is at least one parameter, the cycle button only with two or more, and the presets button unless
 * flag bit 64 is set. The cycle button steps currentIndex, and a long press opens a menu to jump
 * to any parameter. The presets button stores every parameter's value, opens the preset list for
 * filePath and reads a picked preset back into the parameters. Activity results and mode,
 * color-picker and text-map settings go to all eight views, bound or not.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.List;

import app.database.SettingsDatabase;
import filter.ChoiceParam;
import lib.image.filter.ColorOption;
import filter.EntryUtils;
import filter.FilterParameter;
import filter.FloatParam;
import filter.HueParameter;
import app.filter.FontOption;
import filter.ImageFilter;
import app.filterbase.IntParam;
import filter.SettingsPanel;
import app.param.TextEntry;
import lib.widget.DropdownPopup;
import lib.widget.ViewUtils;
import app.filename.PresetListDialog;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;

class ImageButtonRow extends LinearLayout {
    /**
     * Calls from notifyUpdated reach onChanged and calls from notifyChecked reach onSelected.
     */
    public interface Listener {
        void onChanged(boolean z, boolean z2);

        void onSelected(boolean z);
    }

    /**
     * Slot order must match the instanceof chain in updateSelection: 0 ColorOption, 1 IntParam, 2
     * FloatParam, 3 SettingsPanel, 4 ChoiceParam, 5 TextEntry, 6 FontOption, 7 HueParameter.
     */
    private final FilterParameterView[] buttons = new FilterParameterView[8];
    private final ImageButton cycleButton;
    /**
     * Index into items; bindItems keeps it unless asked to reset, and updateSelection wraps it
     * into range.
     */
    private int currentIndex = 0;
    /**
     * The preset key built in bindItems, or null.
     */
    private String filePath = null;
    /**
     * Null until bindItems runs.
     */
    private List items = null;
    private final Listener listener;
    private final ImageButton shareButton;

    public ImageButtonRow(Context context, Listener listener2) {
        super(context);
        this.listener = listener2;
        setPadding(0, 0, 0, ResourceUtils.getDimensionPixelSize(context, DimenIds.bottomPadding));
        // Horizontal orientation, centered vertically (0 and 16 are the platform's constants).
        setOrientation(0);
        setGravity(16);
        FrameLayout wrapper = new FrameLayout(context);
        // Match-parent width with weight 1 gives the editors all the width the two action buttons
        // leave.
        addView(wrapper, new LinearLayout.LayoutParams(-1, -2, 1.0f));

        buttons[0] = new FilterColorPickerItem(context, this);
        buttons[1] = new SliderParameterControl(context, this);
        buttons[2] = new FilterSliderItem(context, this);
        buttons[3] = new TextParameterView(context, this);
        buttons[4] = new FilterOptionView(context, this);
        buttons[5] = new FilePickerItem(context, this);
        buttons[6] = new FilterTypeParamView(context, this);
        buttons[7] = new HueFilterControl(context, this);

        FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(-1, -2);
        // All eight views sit in the same frame with the same params; updateSelection sets which
        // one holds a parameter.
        for (FilterParameterView view : buttons) {
            wrapper.addView(view, childParams);
        }

        ColorStateList tint = ResourceUtils.getIconTint(context);
        // Both action buttons wrap their width, fill the height and get a 4 dp start margin.
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-2, -1);
        actionParams.setMarginStart(ResourceUtils.dpToPx(getContext(), 4));

        cycleButton = ViewUtils.createImageButton(context);
        cycleButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.iconNextItem, tint));
        cycleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (items.size() <= 0) {
                    return;
                }
                // Wraps past the end: with 3 items, index 2 goes back to 0.
                currentIndex = (currentIndex + 1) % items.size();
                updateSelection();
            }
        });
        cycleButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returns false with fewer than two parameters, so the long press is not consumed.
                return showItemMenu();
            }
        });
        addView(cycleButton, actionParams);

        shareButton = ViewUtils.createImageButton(context);
        shareButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.iconPresets, tint));
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (filePath == null) {
                    return;
                }
                // The current value of every parameter is written into one entry, which is handed
                // to the preset list together with the listener.
                final SettingsDatabase.PresetEntry presetEntry = new SettingsDatabase.PresetEntry();
                for (FilterParameter param : (List<FilterParameter>) items) {
                    EntryUtils.writeParameter(presetEntry, param);
                }
                new PresetListDialog(context, filePath).showPresetPicker(new PresetListDialog.OnPresetPickedListener() {
                    @Override
                    public void onPicked(SettingsDatabase.PresetEntry picked) {
                        // readParameter returns true when the picked preset held a value for that
                        // parameter. The listener hears only when at least one was read, with
                        // false if any of those is disabled. For example, a preset that sets 2 of
                        // 3 parameters, one of them disabled, gives notifyChecked(false).
                        boolean hasAny = false;
                        boolean allEnabled = true;
                        for (FilterParameter candidate : (List<FilterParameter>) items) {
                            if (EntryUtils.readParameter(picked, candidate)) {
                                hasAny = true;
                                if (!candidate.isEnabled()) {
                                    allEnabled = false;
                                }
                            }
                        }
                        if (hasAny) {
                            notifyChecked(allEnabled);
                        }
                    }
                }, presetEntry);
            }
        });
        addView(shareButton, actionParams);

        // The row starts hidden with nothing bound until bindItems.
        reset();
    }

    /**
     * Requires a non-empty items list. The modulo fits an index kept from a longer list: index 4
     * with 3 items becomes 1.
     */
    private void updateSelection() {
        currentIndex %= this.items.size();
        // All eight are cleared first so that at most one stays bound.
        buttons[0].clearParameter();
        buttons[1].clearParameter();
        buttons[2].clearParameter();
        buttons[3].clearParameter();
        buttons[4].clearParameter();
        buttons[5].clearParameter();
        buttons[6].clearParameter();
        buttons[7].clearParameter();
        FilterParameter filterParameter = (FilterParameter) this.items.get(this.currentIndex);
        // The first matching test wins, so a parameter matching several types goes to the earliest
        // slot; a parameter of none of these types leaves every view cleared.
        if (filterParameter instanceof ColorOption) {
            buttons[0].bindParameter(filterParameter);
        } else if (filterParameter instanceof IntParam) {
            buttons[1].bindParameter(filterParameter);
        } else if (filterParameter instanceof FloatParam) {
            buttons[2].bindParameter(filterParameter);
        } else if (filterParameter instanceof SettingsPanel) {
            buttons[3].bindParameter(filterParameter);
        } else if (filterParameter instanceof ChoiceParam) {
            buttons[4].bindParameter(filterParameter);
        } else if (filterParameter instanceof TextEntry) {
            buttons[5].bindParameter(filterParameter);
        } else if (filterParameter instanceof FontOption) {
            buttons[6].bindParameter(filterParameter);
        } else if (filterParameter instanceof HueParameter) {
            buttons[7].bindParameter(filterParameter);
        }
    }

    private boolean showItemMenu() {
        List list = this.items;
        // No menu for zero or one parameter.
        if (list == null || list.size() <= 1) {
            return false;
        }
        Context context = getContext();
        final DropdownPopup dropdown = new DropdownPopup(context);
        int size = this.items.size();
        DropdownPopup.PopupItem[] menuItems = new DropdownPopup.PopupItem[size];
        for (int i = 0; i < size; i++) {
            FilterParameter filterParameter = (FilterParameter) this.items.get(i);
            // The item id is the list index, so the click handler uses it directly as
            // currentIndex.
            menuItems[i] = new DropdownPopup.PopupItem(i, filterParameter.getLabel());
        }
        dropdown.setItems(menuItems, new DropdownPopup.OnItemClickListener() {
            @Override
            public void onItemClick(DropdownPopup popup, int itemId) {
                currentIndex = itemId;
                updateSelection();
            }
        });
        dropdown.showAboveAt(cycleButton, 2, 12);
        return true;
    }

    /**
     * Called by the parameter views after they changed the value of the parameter with this key;
     * the listener is told as after a preset that touched only this parameter.
     */
    public void onParameterChanged(String key) {
        // Takes the enabled flag of the last parameter with this key; an unknown key reports
        // false.
        boolean enabled = false;
        for (FilterParameter param : (List<FilterParameter>) items) {
            if (param.getKey().equals(key)) {
                enabled = param.isEnabled();
            }
        }
        notifyChecked(enabled);
    }

    /**
     * Exceptions thrown by the listener are caught and dropped, so they never reach the caller.
     */
    public void notifyChecked(boolean allEnabled) {
        Listener listener2 = this.listener;
        if (listener2 != null) {
            try {
                listener2.onSelected(allEnabled);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Clears all views and hides both action buttons and the whole row (8 is GONE); bindItems
     * shows what it needs again.
     */
    public void reset() {
        buttons[0].clearParameter();
        buttons[1].clearParameter();
        buttons[2].clearParameter();
        buttons[3].clearParameter();
        buttons[4].clearParameter();
        buttons[5].clearParameter();
        buttons[6].clearParameter();
        buttons[7].clearParameter();
        cycleButton.setVisibility(8);
        shareButton.setVisibility(8);
        setVisibility(8);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (int i = 0; i < 8; i++) {
            buttons[i].onResult(requestCode, resultCode, data);
        }
    }

    public void setMode(int mode) {
        for (int i = 0; i < 8; i++) {
            buttons[i].onStateChanged(mode);
        }
    }

    public void setColorPickerEnabled2(boolean enabled) {
        for (int i = 0; i < 8; i++) {
            buttons[i].setColorPickerEnabled(enabled);
        }
    }

    public void notifyUpdated(boolean allEnabled, boolean filterEnabled) {
        Listener listener2 = this.listener;
        if (listener2 != null) {
            try {
                listener2.onChanged(allEnabled, filterEnabled);
            } catch (Exception e) {
            }
        }
    }

    public void setTextMapEnabled2(boolean mapEnabled) {
        for (int i = 0; i < 8; i++) {
            buttons[i].setTextMapEnabled(mapEnabled);
        }
    }

    /**
     * With reset false the previous currentIndex is kept, and updateSelection wraps it if the new
     * list is shorter.
     */
    public void bindItems(String afterPath, ImageFilter afterFilter, boolean reset) {
        reset();
        // The preset key is the path with the filter's key appended. With no path, presets
        // are disabled, because the share click returns early on a null filePath.
        this.filePath = (afterPath == null || afterPath.isEmpty()) ? null : afterPath + "." + afterFilter.getKey();
        this.items = afterFilter.getParameters();
        if (reset) {
            this.currentIndex = 0;
        }
        // The presets button is shown whenever this flag bit is clear, even with a null filePath.
        if ((afterFilter.getFlags() & 64) == 0) {
            this.shareButton.setVisibility(0);
        }
        List list = this.items;
        if (list != null) {
            int size = list.size();
            // A null or empty list leaves the row hidden, as reset left it.
            if (size > 0) {
                setVisibility(0);
                if (size > 1) {
                    this.cycleButton.setVisibility(0);
                }
                updateSelection();
            }
        }
        // postInvalidate asks for a redraw and may be called from any thread.
        postInvalidate();
    }

}
