/*
 * Builds the full-screen perspective editor dialog for a shape and the popup used to nudge its
 * corner knobs. `showPerspectiveEditor` puts a `QuadKnobView` above a bar of buttons: background
 * toggle, move, presets and reset. It saves the perspective state on open and saves it again on
 * confirm, and may copy it to a parent shape. On close it detaches the view, recycles the
 * background supplier, calls `restoreSaved` and notifies the callback. The move button opens the
 * popup built by `buildMoveKnobBar`, which selects a knob index on the shared view and moves that
 * knob in unit steps.
 */
package app.shape;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.appcompat.widget.AppCompatImageButton;

import app.database.SettingsDatabase;
import app.filename.DialogHelper;
import app.filename.PresetListDialog;
import app.image.BitmapSession;
import logging.Logger;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import androidx.gridlayout.widget.GridLayout;
import lib.widget.AlertDialogController;
import lib.widget.DropdownPopup;
import lib.widget.ViewUtils;

public abstract class PerspectiveDialogs {
    public static void showPerspectiveEditor(final Context context, final BaseShape shape, final BaseShape parentShapeToSave,
                                             final BitmapSession bgImageSupplier,
                                             final ChangeListener callback) {
        final AlertDialogController controller = new AlertDialogController(context);
        final LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        final QuadKnobView view = new QuadKnobView(context);
        // Records the perspective before any edit; the close listener later calls `restoreSaved`
        // on it.
        shape.getPerspective().saveState();
        view.setObject(shape);
        view.setBackgroundBitmapProvider(bgImageSupplier);
        // Width and height −1 (match parent) with weight 1 let the knob view take all the height
        // the button bar does not use.
        rootLayout.addView(view, new LinearLayout.LayoutParams(-1, -1, 1));
        final LinearLayout buttonsBar = new LinearLayout(context);
        buttonsBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonsBar.setPadding(0, ResourceUtils.dpToPx(context, 4), 0, 0);
        rootLayout.addView(buttonsBar);
        int buttonWidth = ResourceUtils.dpToPx(context, 60);

        // show background image button
        final ImageButton showBackgroundImage = ViewUtils.createImageButton(context);
        showBackgroundImage.setMinimumWidth(buttonWidth);
        showBackgroundImage.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_background_image));
        // The toggle state is kept in settings under "Perspective.ShowBackgroundImage", so it
        // carries over between dialogs.
        showBackgroundImage.setSelected(SettingsDatabase.getInstance().getBoolean("Perspective.ShowBackgroundImage", false));
        showBackgroundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newState = !v.isSelected();
                v.setSelected(newState);
                view.setShowBackgroundImage(newState);
                view.postInvalidate();
                final SettingsDatabase settings = SettingsDatabase.getInstance();
                settings.putBoolean("Perspective.ShowBackgroundImage", newState);
            }
        });
        buttonsBar.addView(showBackgroundImage);

        // move button
        final AppCompatImageButton moveButton = ViewUtils.createImageButton(context);
        moveButton.setMinimumWidth(buttonWidth);
        moveButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_move));
        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PerspectiveDialogs.buildMoveKnobBar(context, rootLayout, buttonsBar, view);
            }
        });
        buttonsBar.addView(moveButton);

        Space space = new Space(context);
        // Zero width with weight 1 pushes the preset and reset buttons to the far end of the bar.
        buttonsBar.addView(space, new LinearLayout.LayoutParams(0, -1, 1));

        // presets button
        final AppCompatImageButton overlaySettingsButton = ViewUtils.createImageButton(context);
        overlaySettingsButton.setMinimumWidth(buttonWidth);
        overlaySettingsButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_preset));
        ViewUtils.setTooltipText(overlaySettingsButton, ResourceUtils.getString(context, 686));
        overlaySettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current perspective, serialised under "data", is handed to the picker as the
                // entry it can save as a new preset.
                final SettingsDatabase.PresetEntry entry = new SettingsDatabase.PresetEntry();
                entry.putString("data", shape.getPerspective().serialize());
                final PresetListDialog dialog = new PresetListDialog(context, "Object.Text.Perspective");
                dialog.showPresetPicker(new PresetListDialog.OnPresetPickedListener() {
                    @Override
                    public void onPicked(SettingsDatabase.PresetEntry entry) {
                        // A picked preset is parsed back from its "data" string, defaulting to
                        // empty if absent, and the view is redrawn.
                        shape.getPerspective().parse(entry.getString("data", ""));
                        view.postInvalidate();
                    }
                }, entry);
            }
        });
        buttonsBar.addView(overlaySettingsButton);

        // reset button
        final AppCompatImageButton resetButton = ViewUtils.createImageButton(context);
        resetButton.setMinimumWidth(buttonWidth);
        resetButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_reset));
        ViewUtils.setTooltipText(resetButton, ResourceUtils.getString(context, 58));
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first; the final argument is the key the helper is given
                // for this confirmation.
                DialogHelper.showConfirmDialog(context,
                        ResourceUtils.getString(context, 59), ResourceUtils.getString(context, 58),
                        ResourceUtils.getString(context, 52),
                        null, new DialogHelper.Callback() {
                    @Override
                    public void onConfirm() {
                        shape.getPerspective().reset();
                        view.postInvalidate();
                    }

                    @Override
                    public void onCancel() {
                    }
                }, "Reset.Object.Perspective");
            }
        });
        buttonsBar.addView(resetButton);

        controller.setButtonText(1, ResourceUtils.getString(context, 52));
        controller.setButtonText(0, ResourceUtils.getString(context, 54));
        controller.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int button) {
                // Button 1 closes without copying anything. Button 0 saves the current state and,
                // if a parent shape was given, copies the perspective into it.
                if (button == 1) {
                    // close
                    controller.dismiss3();
                } else if (button == 0) {
                    // Saving here means the `restoreSaved` call in the close listener works from
                    // the confirmed state rather than the one saved when the dialog opened.
                    shape.getPerspective().saveState();
                    if (parentShapeToSave != null) {
                        parentShapeToSave.getPerspective().copyFrom(shape.getPerspective());
                    }
                    // close
                    controller.dismiss3();
                }
            }
        });
        controller.setCustomView(rootLayout);
        controller.setDismissListener(new AlertDialogController.OnDismissListener() {
            @Override
            public void onDismiss(AlertDialogController controller) {
                // Reapplies the toggle's final selected state to the view on dismissal.
                view.setShowBackgroundImage(showBackgroundImage.isSelected());
            }
        });
        controller.setCloseListener(new AlertDialogController.OnCloseListener() {
            @Override
            public void onClose(AlertDialogController controller) {
                // The view is detached from the shape and the background supplier before the
                // supplier is recycled, then restoreSaved() runs and the callback is notified; a
                // callback failure is only logged so the remaining listener steps still run.
                view.setObject(null);
                view.setBackgroundBitmapProvider(null);
                if (bgImageSupplier != null) {
                    bgImageSupplier.recycle();
                }
                // notify change
                shape.getPerspective().restoreSaved();
                try {
                    callback.onChanged(shape);
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        });
        // Makes the dialog take 100% of the available width and height.
        controller.setPercents(100, 100);
        controller.show();
    }

    /**
     * Builds a dropdown popup with two equal halves. The left 2×2 grid picks which corner knob
     * moves. The right grid has arrow buttons that move that knob one step per repeat.
     * `setMoveKnobIndex` is set to 0 when the popup opens and to −1 when it is dismissed.
     */
    private static void buildMoveKnobBar(final Context context, View rootView, View anchorView, final QuadKnobView view) {
        final DropdownPopup popup = new DropdownPopup(context);
        LinearLayout rootLayout;
        final int padding = ResourceUtils.dpToPx(context, 4);
        final ColorStateList colorStateList = ResourceUtils.getIconTint(context);
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setPadding(padding, padding, padding, padding);
        // Makes the popup at least as wide as the editor's root layout, after the popup's own
        // width adjustment.
        rootLayout.setMinimumWidth(popup.adjustWidth(rootView.getWidth()));

        // Both grids share these params (zero width, weight 1), so each half gets the same width.
        LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(0, -2, 1);
        GridLayout wrapper = new GridLayout(context);
        // Forcing left-to-right keeps the grid columns from mirroring in right-to-left locales, so
        // each corner icon stays in its matching position.
        wrapper.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        rootLayout.addView(wrapper, wrapperParams);

        // one button per corner knob; the tag is the knob index
        final ImageButton[] buttons = new ImageButton[4];
        // Only the clicked button is selected and the others are cleared. Its Integer tag becomes
        // the knob index, so the tags must match the view's knob numbering.
        final View.OnClickListener buttonsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < buttons.length; i++) {
                    if (v == buttons[i]) {
                        Object tag = v.getTag();
                        if (tag instanceof Integer) {
                            view.setMoveKnobIndex((Integer) tag);
                        }
                        buttons[i].setSelected(true);
                    } else {
                        buttons[i].setSelected(false);
                    }
                }
            }
        };
        AppCompatImageButton button = ViewUtils.createImageButton(context);
        button.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_knob_top_left, colorStateList));
        button.setTag(0);
        button.setOnClickListener(buttonsListener);
        // Column spec weight 1 with width 0 makes the grid columns share the width equally.
        ViewGroup.MarginLayoutParams params =
                new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(0, 1, 1));
        params.width = 0;
        wrapper.addView(button, params);
        buttons[0] = button;

        button = ViewUtils.createImageButton(context);
        button.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_knob_top_right, colorStateList));
        button.setTag(1);
        button.setOnClickListener(buttonsListener);
        params =
                new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(1, 1, 1));
        params.width = 0;
        wrapper.addView(button, params);
        buttons[1] = button;

        button = ViewUtils.createImageButton(context);
        button.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_knob_bottom_right, colorStateList));
        button.setTag(2);
        button.setOnClickListener(buttonsListener);
        params =
                new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(1, 1, 1));
        params.width = 0;
        wrapper.addView(button, params);
        buttons[2] = button;

        button = ViewUtils.createImageButton(context);
        button.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_knob_bottom_left, colorStateList));
        button.setTag(3);
        button.setOnClickListener(buttonsListener);
        params =
                new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(0, 1, 1));
        params.width = 0;
        wrapper.addView(button, params);
        buttons[3] = button;

        // Matches the initial `setMoveKnobIndex(0)` call further down, so the highlighted button
        // agrees with the view.
        buttons[0].setSelected(true);

        Space space = new Space(context);
        int horizontalDimension = ResourceUtils.dpToPx(context, 4);
        rootLayout.addView(space, new LinearLayout.LayoutParams(horizontalDimension, 1));

        wrapper = new GridLayout(context);
        wrapper.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        rootLayout.addView(wrapper, wrapperParams);

        // arrow buttons nudge the selected knob by one step
        final View.OnClickListener moveKnobsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int dx = 0, dy = 0;
                Object tag = v.getTag();
                if (tag instanceof Integer) {
                    switch ((Integer) tag) {
                        case 0 -> {
                            dx = 0;
                            dy = -1;
                        }
                        case 1 -> {
                            dx = 0;
                            dy = 1;
                        }
                        case 2 -> {
                            dx = -1;
                            dy = 0;
                        }
                        case 3 -> {
                            dx = 1;
                            dy = 0;
                        }
                    }
                }
                if (dx != 0 || dy != 0) {
                    view.moveSelectedKnob(dx, dy);
                }
            }
        };
        button = ViewUtils.createImageButton(context);
        button.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_arrow_up, colorStateList));
        button.setTag(0);
        // The repeat-click listener lets a held arrow keep nudging the knob.
        ViewUtils.setRepeatClickListener(button, moveKnobsListener);
        params =
                new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(1, 1, 1));
        params.width = 0;
        wrapper.addView(button, params);

        button = ViewUtils.createImageButton(context);
        button.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_arrow_down, colorStateList));
        button.setTag(1);
        ViewUtils.setRepeatClickListener(button, moveKnobsListener);
        params =
                new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(1, 1, 1));
        params.width = 0;
        wrapper.addView(button, params);

        button = ViewUtils.createImageButton(context);
        button.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_arrow_left, colorStateList));
        button.setTag(2);
        ViewUtils.setRepeatClickListener(button, moveKnobsListener);
        params =
                new GridLayout.LayoutParams(GridLayout.spec(0, 2, GridLayout.CENTER), GridLayout.spec(0, 1, 1));
        params.width = 0;
        wrapper.addView(button, params);

        button = ViewUtils.createImageButton(context);
        button.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_arrow_right, colorStateList));
        button.setTag(3);
        ViewUtils.setRepeatClickListener(button, moveKnobsListener);
        params =
                new GridLayout.LayoutParams(GridLayout.spec(0, 2, GridLayout.CENTER), GridLayout.spec(2, 1, 1));
        params.width = 0;
        wrapper.addView(button, params);

        popup.setContentView(rootLayout);
        popup.setDismissCallback(new DropdownPopup.OnDismissCallback() {
            @Override
            public void onDismissed(DropdownPopup popup) {
                // Index −1 turns off knob moving once the popup is gone.
                view.setMoveKnobIndex(-1);
            }
        });
        view.setMoveKnobIndex(0);
        popup.showAsDropDown(anchorView, 2, 9, 0, 0, false);
    }

}
