/*
 * Builds the bottom-panel controls for the clone editing tool and keeps them in step with the
 * photo view that does the cloning. Mode buttons, a brush settings dialog, a source options popup
 * and undo/redo buttons each push their choice into the photo view. Brush and source values are
 * also written to SettingsDatabase under keys prefixed with the panel name. The panel registers
 * for four photo view event types in build, and onEvent reloads stored values when the tool
 * starts, refreshes button states and forwards zoom changes. onFullScreenChanged regroups the same
 * buttons between a collapsible option row and a split grid, depending on screen mode and width.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import java.util.ArrayList;

import app.curve.EditEvent;
import app.database.SettingsDatabase;
import app.resources3.DrawableIds;
import app.storage.DeviceInfo;
import app.stringkeys.ResourceUtils;
import lib.widget.BaseDialog;
import lib.widget.DropdownPopup;
import lib.widget.SplitGridView;
import lib.widget.ViewUtils;

public class CloneToolView extends EditorPanel {
    /**
     * Clone mode values in button order. modeIcons and modeButtons share this index, so button i
     * selects cloneModes[i] and shows modeIcons[i].
     */
    private final int[] cloneModes = new int[] {3, 1, 2};
    private final int[] modeIcons = new int[] {DrawableIds.i1, DrawableIds.x, DrawableIds.s0};
    private final ImageButton[] modeButtons = new ImageButton[3];
    private LinearLayout.LayoutParams buttonParams;
    private SplitGridView buttonGroup;
    private ImageButton undoButton;
    private ImageButton redoButton;
    private ImageButton brushSettingsButton;
    private ImageButton sourceSettingsButton;
    private ImageButton toggleButton;
    private LinearLayout optionRow;
    /**
     * Starts at -1 so the first onFullScreenChanged call always builds the button layout.
     */
    private int layoutMode = -1;
    private LinearLayout contentLayout;

    public CloneToolView(EditorLayout host) {
        super(host);
        build(getContext());
    }

    /**
     * Horizontal padding is dropped while vertical padding is kept, so the icon gets the full
     * width of the cell the button is placed in.
     */
    private ImageButton createToolButton(Context context, int iconResId, ColorStateList tint) {
        AppCompatImageButton button = ViewUtils.createImageButton(context);
        button.setImageDrawable(ResourceUtils.getTintedDrawable(context, iconResId, tint));
        button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
        return button;
    }

    private void build(Context context) {
        setActionInfo(DrawableIds.d1, ResourceUtils.getString(context, 54), new Runnable() {
            @Override
            public void run() {
                CloneToolView.this.saveToFile(null);
            }
        });
        ColorStateList tint = ResourceUtils.getIconTint(context);
        // The option row starts with a close button and a spacer; in the narrow full-screen layout
        // the three mode buttons are inserted ahead of them.
        optionRow = new LinearLayout(context);
        optionRow.setOrientation(LinearLayout.HORIZONTAL);
        optionRow.setGravity(Gravity.CENTER_VERTICAL);
        // One shared params object gives every row child full cell size with equal weight.
        buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        AppCompatImageButton closeButton = ViewUtils.createImageButton(context);
        closeButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.L, tint));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloneToolView.this.setOptionsVisible(false);
            }
        });
        optionRow.addView(closeButton, buttonParams);
        optionRow.addView(new Space(context), buttonParams);
        // Created without an icon; updateButtonStates sets its image to the current mode's icon.
        // It is placed only in the narrow full-screen layout, where it shows or hides the option
        // row holding the mode buttons.
        toggleButton = createToolButton(context, 0, tint);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloneToolView.this.toggleOptions();
            }
        });
        for (int i = 0; i < cloneModes.length; i++) {
            modeButtons[i] = createToolButton(context, modeIcons[i], tint);
            // Copied to a final local so each listener keeps its own index.
            final int index = i;
            modeButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The mode is set on the photo view first, so the refresh that follows selects
                    // the matching button and toggle icon.
                    CloneToolView.this.getPhotoView().setCloneMode(cloneModes[index]);
                    CloneToolView.this.updateButtonStates();
                }
            });
        }
        brushSettingsButton = createToolButton(context, DrawableIds.k2, tint);
        brushSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two channel settings are built from the photo view's current values: one for the
                // brush, and one for the eraser, which passes -1 for alpha. The dialog opens on
                // the second entry when clone mode is 2 and on the first otherwise.
                ColorAdjustPanel.ChannelSetting brushParam = new ColorAdjustPanel.ChannelSetting(CloneToolView.this.getPhotoView().getCloneBrushSize(), CloneToolView.this.getPhotoView().getCloneBrushHardness(), CloneToolView.this.getPhotoView().getCloneBrushAlpha(), 147);
                final ColorAdjustPanel.ChannelSetting eraserParam = new ColorAdjustPanel.ChannelSetting(CloneToolView.this.getPhotoView().getCloneEraserSize(), CloneToolView.this.getPhotoView().getCloneEraserHardness(), -1, 149);
                new ColorAdjustPanel(context, CloneToolView.this.getPhotoView().getScale(), new ColorAdjustPanel.ChannelSetting[] {brushParam, eraserParam}, CloneToolView.this.getPhotoView().getCloneMode() == 2 ? 1 : 0, null, new ColorAdjustPanel.OnLevelSelectedListener() {
                    // On confirmation, the size, softness and alpha fields the dialog edited are
                    // copied back into the photo view as brush and eraser size and hardness and
                    // brush alpha. Each value is also stored so onEvent can restore it the next
                    // time the tool starts, and the view is then redrawn.
                    @Override
                    public void onLevelSelected(int level) {
                        CloneToolView.this.getPhotoView().setCloneBrushSize(brushParam.size);
                        SettingsDatabase.getInstance().putInt(CloneToolView.this.getPanelName() + ".BrushSize", brushParam.size);
                        CloneToolView.this.getPhotoView().setCloneEraserSize(eraserParam.size);
                        SettingsDatabase.getInstance().putInt(CloneToolView.this.getPanelName() + ".EraserSize", eraserParam.size);
                        CloneToolView.this.getPhotoView().setCloneBrushHardness(brushParam.softness);
                        SettingsDatabase.getInstance().putInt(CloneToolView.this.getPanelName() + ".BrushHardness", brushParam.softness);
                        CloneToolView.this.getPhotoView().setCloneEraserHardness(eraserParam.softness);
                        SettingsDatabase.getInstance().putInt(CloneToolView.this.getPanelName() + ".EraserHardness", eraserParam.softness);
                        CloneToolView.this.getPhotoView().setCloneBrushAlpha(brushParam.alpha);
                        SettingsDatabase.getInstance().putInt(CloneToolView.this.getPanelName() + ".BrushAlpha", brushParam.alpha);
                        CloneToolView.this.getPhotoView().postInvalidate();
                    }
                });
            }
        });
        sourceSettingsButton = createToolButton(context, DrawableIds.C1, tint);
        sourceSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloneToolView.this.showSourceDialog();
            }
        });
        undoButton = createToolButton(context, DrawableIds.t2, tint);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo and redo both go through BaseDialog.runInBackground rather than running
                // inline in the click handler.
                new BaseDialog(context).runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        CloneToolView.this.getPhotoView().undoTool();
                    }
                });
            }
        });
        redoButton = createToolButton(context, DrawableIds.R1, tint);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BaseDialog(context).runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        CloneToolView.this.getPhotoView().redoTool();
                    }
                });
            }
        });
        // The grid starts empty; onFullScreenChanged fills it with the buttons for the current
        // layout.
        buttonGroup = new SplitGridView(context, new View[0], 1, 2);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        getBottomPanel().addView(contentLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentLayout.addView(optionRow);
        contentLayout.addView(buttonGroup);
        setOptionsVisible(false);
        // Subscribes to event types 1, 4, 5 and 15, the only types onEvent acts on.
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 1, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 4, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 5, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 15, this);
    }

    /**
     * 0 and 8 are View.VISIBLE and View.GONE, so the hidden row takes no space.
     */
    private void setOptionsVisible(boolean visible) {
        if (visible) {
            optionRow.setVisibility(0);
        } else {
            optionRow.setVisibility(8);
        }
    }

    /**
     * Shows a popup with checkboxes for fixed source, return and lock, seeded from the photo view.
     * Nothing is applied while the popup is open; all three values are read when it is dismissed.
     */
    private void showSourceDialog() {
        final Context context = getContext();
        DropdownPopup popup = new DropdownPopup(context);
        int margin = ResourceUtils.dpToPx(context, 8);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(margin, margin, margin, margin);
        final CheckBox fixedBox = ViewUtils.createCheckBox(context);
        fixedBox.setText(ResourceUtils.getString(context, 611));
        fixedBox.setChecked(getPhotoView().getCloneSourceFixed());
        layout.addView(fixedBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final TextView hintView = ViewUtils.createTextView(context);
        hintView.setText(ResourceUtils.getString(context, 612));
        hintView.setSingleLine(false);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.setMarginStart(ResourceUtils.dpToPx(context, 32));
        layout.addView(hintView, hintParams);
        final CheckBox returnBox = ViewUtils.createCheckBox(context);
        returnBox.setText(ResourceUtils.getString(context, 613));
        returnBox.setChecked(getPhotoView().getCloneSourceReturnEnabled());
        layout.addView(returnBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Initial enabled states mirror the click listener below: the hint is active only with
        // fixed source checked, and the return option only without it.
        hintView.setEnabled(fixedBox.isChecked());
        returnBox.setEnabled(!fixedBox.isChecked());
        fixedBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = fixedBox.isChecked();
                returnBox.setEnabled(!checked);
                hintView.setEnabled(checked);
            }
        });
        final CheckBox lockBox = ViewUtils.createCheckBox(context);
        lockBox.setText(ResourceUtils.getString(context, 614));
        lockBox.setChecked(getPhotoView().getCloneSourceLock());
        layout.addView(lockBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Only fixed source and return are saved to settings. The lock flag is set on the photo
        // view but not stored, so onEvent does not restore it.
        popup.setDismissCallback(new DropdownPopup.OnDismissCallback() {
            @Override
            public void onDismissed(DropdownPopup popup2) {
                boolean fixedChecked = fixedBox.isChecked();
                boolean returnChecked = returnBox.isChecked();
                CloneToolView.this.getPhotoView().setCloneSourceFixed(fixedChecked);
                CloneToolView.this.getPhotoView().setCloneSourceReturnEnabled(returnChecked);
                CloneToolView.this.getPhotoView().setCloneSourceLock(lockBox.isChecked());
                SettingsDatabase.getInstance().putBoolean(CloneToolView.this.getPanelName() + ".SourceFixed", fixedChecked);
                SettingsDatabase.getInstance().putBoolean(CloneToolView.this.getPanelName() + ".SourceReturn", returnChecked);
            }
        });
        popup.setContentView(layout);
        // Preview mode uses showAbove; otherwise the popup is anchored as a dropdown on the source
        // button.
        if (isPreviewMode()) {
            popup.showAbove(sourceSettingsButton);
        } else {
            popup.showDropDown(sourceSettingsButton);
        }
    }

    /**
     * Flips the option row between visible and gone; the toggle button calls this.
     */
    private void toggleOptions() {
        if (optionRow.getVisibility() == 0) {
            optionRow.setVisibility(8);
        } else {
            optionRow.setVisibility(0);
        }
    }

    /**
     * Maps the clone mode to a button index: modes 1 and 2 use indexes 1 and 2, and any other
     * mode, including 3, uses index 0. That index picks the toggle icon and the single selected
     * mode button. Undo and redo follow the photo view's tool undo and redo counts, and the right
     * action button is enabled only while there is something to undo.
     */
    private void updateButtonStates() {
        int mode = getPhotoView().getCloneMode();
        int modeIndex = 0;
        if (mode == 1) {
            modeIndex = 1;
        } else if (mode == 2) {
            modeIndex = 2;
        }
        toggleButton.setImageDrawable(ResourceUtils.getDrawable(getContext(), modeIcons[modeIndex]));
        int i = 0;
        while (true) {
            ImageButton[] imageButtonArr = modeButtons;
            if (i >= imageButtonArr.length) {
                break;
            }
            imageButtonArr[i].setSelected(i == modeIndex);
            i++;
        }
        int undoCount = getPhotoView().getToolUndoCount();
        undoButton.setEnabled(undoCount > 0);
        redoButton.setEnabled(getPhotoView().getToolRedoCount() > 0);
        setRightButtonEnabled2(undoCount > 0);
    }

    @Override
    public void onFullScreenChanged(boolean fullScreen) {
        super.onFullScreenChanged(fullScreen);
        // Full screen narrower than 480dp gives mode 0, full screen at 480dp or wider gives 1, and
        // not full screen gives 2. For example, full screen at 400dp yields 0.
        int availableWidth = fullScreen ? DeviceInfo.getScreenWidthDp(getContext()) < 480 ? 0 : 1 : 2;
        // The grid contents are rebuilt only when the mode changes; arrangeViews below still runs
        // on every call.
        if (layoutMode != availableWidth) {
            layoutMode = availableWidth;
            ArrayList<View> buttons = new ArrayList<>();
            int i = layoutMode;
            // Mode 0 moves the mode buttons into the option row at positions 0 to 2, ahead of the
            // close button and spacer, and the grid gets the toggle button in their place.
            if (i == 0) {
                int index = 0;
                for (ImageButton button : modeButtons) {
                    optionRow.addView(ViewUtils.removeFromParent(button), index, buttonParams);
                    index++;
                }
                buttons.add(toggleButton);
                buttons.add(brushSettingsButton);
                buttons.add(sourceSettingsButton);
                buttons.add(undoButton);
                buttons.add(redoButton);
            } else if (i == 1) {
                for (ImageButton button2 : modeButtons) {
                    buttons.add(button2);
                }
                buttons.add(brushSettingsButton);
                buttons.add(sourceSettingsButton);
                buttons.add(undoButton);
                buttons.add(redoButton);
            } else {
                // Mode 2 holds the same buttons as mode 1 but places source settings after undo
                // and redo.
                for (ImageButton button3 : modeButtons) {
                    buttons.add(button3);
                }
                buttons.add(brushSettingsButton);
                buttons.add(undoButton);
                buttons.add(redoButton);
                buttons.add(sourceSettingsButton);
            }
            buttonGroup.setViews(buttons);
            // The row is hidden after each regrouping, so the toggle starts from a closed state.
            setOptionsVisible(false);
        }
        buttonGroup.arrangeViews(fullScreen);
    }

    @Override
    public void onEvent(EditEvent ev) {
        // Type 1 loads settings and starts the tool, then falls through to refresh the buttons.
        // Type 4 only refreshes them, type 15 refreshes and returns, and type 5 applies the zoom
        // carried in argInt. Any other type returns without further work.
        super.onEvent(ev);
        int i = ev.type;
        if (i != 1) {
            if (i != 15) {
                if (i != 4) {
                    if (i == 5) {
                        setZoom(ev.argInt);
                        return;
                    }
                    return;
                }
            } else {
                updateButtonStates();
                return;
            }
        } else {
            setActionViewFlags(true, true);
            setTitle(ResourceUtils.getString(getContext(), 610), getPhotoView().getImageInfo().getName());
            // Stored values fall back to a 40dp brush, hardness 100 and alpha 255. The eraser
            // defaults to the brush's stored size and hardness, so it matches the brush until set
            // separately.
            int defaultSize = ResourceUtils.dpToPx(getContext(), 40);
            int brushSize = SettingsDatabase.getInstance().getInt(getPanelName() + ".BrushSize", defaultSize);
            int brushHardness = SettingsDatabase.getInstance().getInt(getPanelName() + ".BrushHardness", 100);
            int brushAlpha = SettingsDatabase.getInstance().getInt(getPanelName() + ".BrushAlpha", 255);
            int eraserSize = SettingsDatabase.getInstance().getInt(getPanelName() + ".EraserSize", brushSize);
            int eraserHardness = SettingsDatabase.getInstance().getInt(getPanelName() + ".EraserHardness", brushHardness);
            boolean fixed = SettingsDatabase.getInstance().getBoolean(getPanelName() + ".SourceFixed", false);
            boolean ret = SettingsDatabase.getInstance().getBoolean(getPanelName() + ".SourceReturn", false);
            getPhotoView().setCloneBrushSize(brushSize);
            getPhotoView().setCloneBrushHardness(brushHardness);
            getPhotoView().setCloneBrushAlpha(brushAlpha);
            getPhotoView().setCloneEraserSize(eraserSize);
            getPhotoView().setCloneEraserHardness(eraserHardness);
            // Every start resets to mode 1 rather than restoring the last mode used.
            getPhotoView().setCloneMode(1);
            getPhotoView().setCloneSourceFixed(fixed);
            getPhotoView().setCloneSourceReturnEnabled(ret);
            setOptionsVisible(false);
        }
        updateButtonStates();
    }

    @Override
    public boolean isAvailable() {
        return !isActionReady();
    }

    @Override
    public String getPanelName() {
        // Prefix of every SettingsDatabase key this panel reads and writes, and the name its
        // listeners are registered under; changing it abandons previously stored brush and source
        // settings.
        return "Clone";
    }

    @Override
    public int getPanelId() {
        return 32;
    }
}
