/*
 * Builds and shows a full-screen dialog for editing the warp of a horizontal text object. show
 * places a WarpView above a footer of tab and icon buttons and a ScrollContainer that holds two
 * panels, WarpPointsView and WarpOptionsView. Each panel writes its settings straight into
 * warpView.getWarp() and posts an invalidate, so the preview updates live. Selecting a page sets
 * the warp type to 0 or 1. Only dialog button 0 copies the edited warp into the text object and
 * notifies the listener. After the warp changes outside a panel, as with a reset or a loaded
 * preset, that panel's refresh must be called so its icons and enabled states match again.
 */
package app.shape;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;

import java.util.List;

import app.filename.DialogHelper;
import logging.Logger;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import app.storage.DeviceInfo;
import app.storage2.FormatUtils;
import lib.widget.AlertDialogController;
import lib.widget.DropdownPopup;
import lib.widget.ErrorReports;
import lib.widget.LabeledSlider;
import lib.widget.ScrollContainer;
import lib.widget.ViewUtils;

/**
 * Abstract, so it can't be instantiated directly. It only groups the two panel classes and the
 * static show entry point.
 */
abstract class TextWarpDialog {

    /**
     * First panel added to the scroll container, shown on page 0, which selects warp type 0. It
     * holds the point-count buttons, the tilt-curve mode menu and the curve text-direction toggle.
     * All state lives in the WarpView's warp, and the panel only mirrors it in icons.
     */
    static class WarpPointsView extends LinearLayout {
        private final WarpView textView;

        private final ImageButton shapeButton;
        private final ImageButton toggleButton;

        public WarpPointsView(final Context context, final WarpView _textView) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);

            textView = _textView;

            // Buttons for 3, 5 and 7 points
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            addView(row);

            // MATCH_PARENT width, WRAP_CONTENT height and weight 1. Every button in these rows
            // uses it, so the cells split the row width equally.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2, 1f);
            // i takes the values 3, 5 and 7, giving three buttons.
            for (int i = 3; i <= 7; i += 2) {
                // The anonymous listener needs an effectively final value, and i changes on each
                // pass, so it is copied here.
                final int count = i;
                AppCompatButton b = ViewUtils.createPlainButton(context);
                b.setText(i + "");
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        textView.setNumberOfPoints(count);
                    }
                });
                row.addView(b, params);
            }

            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            addView(row);

            shapeButton = ViewUtils.createImageButton(context);
            shapeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showShapeMenu();
                }
            });
            row.addView(shapeButton, params);

            toggleButton = ViewUtils.createImageButton(context);
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the current flag and inverts it, then updates the icon before writing
                    // the new value back. postInvalidate asks the preview to redraw with it.
                    boolean enabled = !textView.getWarp().isTextLtrCurve();
                    toggleButton.setImageDrawable(ResourceUtils.getDrawable(context, enabled ? DrawableIds.ic_check_on : DrawableIds.ic_check_off));
                    textView.getWarp().setTextLtrCurve(enabled);
                    textView.postInvalidate();
                }
            });
            row.addView(toggleButton, params);

            // A blank third cell, so this row's two buttons line up with the three buttons in the
            // row above.
            row.addView(new Space(context), params);

            // Sets the initial icons from the warp. The WarpView must already have its text object
            // before this constructor runs, which show ensures.
            refresh();
        }

        private void showShapeMenu() {
            Context context = getContext();
            DropdownPopup popup = new DropdownPopup(context);

            // Item keys are the tilt-curve values themselves (1, 2, 0), so the key handed back on
            // click can be stored directly. Menu order differs from key order.
            DropdownPopup.PopupItem[] items  = {
                new DropdownPopup.PopupItem(1, ResourceUtils.getString(context, 641), ResourceUtils.toIcon(ResourceUtils.getDrawable(context, DrawableIds.ic_mode_normal))),
                new DropdownPopup.PopupItem(2, ResourceUtils.getString(context, 638), ResourceUtils.toIcon(ResourceUtils.getDrawable(context, DrawableIds.ic_mode_fit))),
                new DropdownPopup.PopupItem(0, ResourceUtils.getString(context, 640), ResourceUtils.toIcon(ResourceUtils.getDrawable(context, DrawableIds.ic_mode_path))),
            };

            // Highlights the item whose key equals the current tilt curve.
            DropdownPopup.setItemSelected(items, textView.getWarp().getTiltCurve(), true);

            popup.setItems(items, new DropdownPopup.OnItemClickListener() {
                @Override
                public void onItemClick(DropdownPopup popup, int keyCode) {
                    textView.getWarp().setTiltCurve(keyCode);
                    textView.postInvalidate();
                    // refresh swaps the shape button icon to match the newly chosen mode.
                    refresh();
                }
            });
            popup.showAbove(shapeButton);
        }

        /**
         * Mode 1 maps to the normal icon and mode 2 to the fit icon. Any other value, 0 included,
         * falls through to the path icon, matching the menu items.
         */
        private void updateShapeIcon(Context context) {
            int shapeMode = textView.getWarp().getTiltCurve();
            if (shapeMode == 1) {
                shapeButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_mode_normal));
            } else if (shapeMode == 2) {
                shapeButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_mode_fit));
            } else {
                shapeButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_mode_path));
            }
        }

        /**
         * Resyncs both icons from the warp. SaveCallback and the reset action call it after they
         * change the warp.
         */
        public void refresh() {
            Context context = getContext();
            updateShapeIcon(context);
            toggleButton.setImageDrawable(ResourceUtils.getDrawable(context, textView.getWarp().isTextLtrCurve() ? DrawableIds.ic_check_on : DrawableIds.ic_check_off));
        }
    }

    /**
     * Second panel, page 1, which selects warp type 1. It holds the shape outline presets, three
     * slider buttons for offset, length and spacing, the tilt-shape mode menu, a text-direction
     * toggle and a path-direction toggle.
     */
    static class WarpOptionsView extends LinearLayout {
        private final WarpView textView;

        /**
         * Raw list of ShapeFactory.ShapeOutline items, cast on each read. The first four get
         * inline buttons, and the rest appear only in the popup built by showPresetPicker.
         */
        private final List presets;
        private final ImageButton[] presetButtons;
        private final ImageButton morePresetsButton;

        private final ImageButton shapeButton;

        private final ImageButton flipHorizontalButton;
        private final ImageButton flipVerticalButton;

        private final Button firstModeButton;
        private final Button secondModeButton;
        private final Button thirdModeButton;

        public WarpOptionsView(final Context context, final WarpView _textView) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);

            textView = _textView;
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            addView(row);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2, 1f);

            ColorStateList list = ResourceUtils.getIconTint(context);

            // The first four presets are shown inline, the rest in a popup
            presets = ShapeFactory.getInstance(context).getOutlines(context);
            // Holds only the four inline buttons, so selectPreset can update their selected state.
            presetButtons = new ImageButton[4];
            for (int i = 0; i < 4; i++) {
                // Indices 0 to 3 are read without a size check, so the outline list must hold at
                // least four entries.
                final ShapeFactory.ShapeOutline outline = (ShapeFactory.ShapeOutline) presets.get(i);
                final String name = outline.name;
                AppCompatImageButton b = ViewUtils.createImageButton(context);
                b.setImageDrawable(ResourceUtils.tintDrawable(outline.toDrawable(context), list));

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // selectPreset only updates button highlights. The model change and redraw
                        // follow it.
                        selectPreset(name);
                        textView.getWarp().setShapeName(name);
                        textView.postInvalidate();
                    }
                });
                row.addView(b, params);

                presetButtons[i] = b;
            }

            morePresetsButton = ViewUtils.createImageButton(context);
            morePresetsButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_more, list));
            morePresetsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPresetPicker();
                }
            });
            row.addView(morePresetsButton, params);

            // Final because the slider listeners pass this row as the popup anchor, and the
            // popup's minimum width is taken from the row's width.
            final LinearLayout modeRow = new LinearLayout(context);
            modeRow.setOrientation(LinearLayout.HORIZONTAL);
            addView(modeRow);

            firstModeButton = ViewUtils.createPlainButton(context);
            firstModeButton.setText(ResourceUtils.getString(context, 167));
            firstModeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Mode 0 edits offset, 1 edits length and 2 edits spacing, as showSliderDialog
                    // maps them.
                    showSliderDialog(context, modeRow, 0);
                }
            });
            modeRow.addView(firstModeButton, params);

            secondModeButton = ViewUtils.createPlainButton(context);
            secondModeButton.setText(ResourceUtils.getString(context, 168));
            secondModeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSliderDialog(context, modeRow, 1);
                }
            });
            modeRow.addView(secondModeButton, params);

            thirdModeButton = ViewUtils.createPlainButton(context);
            thirdModeButton.setText(ResourceUtils.getString(context, 169));
            thirdModeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSliderDialog(context, modeRow, 2);
                }
            });
            modeRow.addView(thirdModeButton, params);

            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            addView(row);

            shapeButton = ViewUtils.createImageButton(context);
            shapeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showModeMenu();
                }
            });
            row.addView(shapeButton, params);

            flipHorizontalButton = ViewUtils.createImageButton(context);
            flipHorizontalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same invert-then-store pattern as the curve toggle. These icons are tinted
                    // with the shared icon tint list, unlike the points panel's.
                    boolean enabled = !textView.getWarp().isTextLtrShape();
                    flipHorizontalButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, (enabled ? DrawableIds.ic_check_on : DrawableIds.ic_check_off), list));
                    textView.getWarp().setTextLtrShape(enabled);
                    textView.postInvalidate();
                }
            });
            row.addView(flipHorizontalButton, params);

            flipVerticalButton = ViewUtils.createImageButton(context);
            flipVerticalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Inverts the path-direction flag and shows the vertical-flip icon in its on
                    // or off form.
                    boolean enabled = !textView.getWarp().isPathCw();
                    flipVerticalButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, (enabled ? DrawableIds.ic_flip_vertical_on : DrawableIds.ic_flip_vertical_off), list));
                    textView.getWarp().setPathCw(enabled);
                    textView.postInvalidate();
                }
            });
            row.addView(flipVerticalButton, params);

            refresh();
        }

        /**
         * Builds a popup holding one LabeledSlider for the value that mode picks: 0 edits offset
         * over 0 to 100, 1 edits length over 25 to 100, and any other value edits spacing over 100
         * to 300. Every progress change is written to the warp and redrawn at once, with no
         * separate commit step.
         */
        private void showSliderDialog(final Context context, final View view, final int mode) {
            final DropdownPopup popup = new DropdownPopup(context);

            int pad = ResourceUtils.dpToPx(context, 8);
            LinearLayout layout = new LinearLayout(context);
            layout.setPadding(pad, pad, pad, pad);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            // The popup's minimum width comes from the anchor row's width as adjusted by the
            // popup, so the slider spans the row.
            layout.setMinimumWidth(popup.adjustWidth(view.getWidth()));

            int value;
            int min;
            int max;
            if (mode == 0) {
                ResourceUtils.getString(context, 167);
                min = 0;
                max = 100;
                value = textView.getWarp().getOffset();
            } else if (mode == 1) {
                ResourceUtils.getString(context, 168);
                min = 25;
                max = 100;
                value = textView.getWarp().getLength();
            } else {
                ResourceUtils.getString(context, 169);
                min = 100;
                max = 300;
                value = textView.getWarp().getSpacing();
            }

            LabeledSlider slider = new LabeledSlider(context);
            slider.setRange(min, max);
            slider.setProgress(value);
            slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                @Override
                public String formatLabel(int progress) {
                    // The label shows the raw progress as a percentage through FormatUtils, for
                    // example a spacing progress of 150.
                    return FormatUtils.formatPercentLong(progress);
                }

                @Override
                public void onProgressChanged3(LabeledSlider seekBar, int progress, boolean fromUser) {
                    // mode is captured from the enclosing call and uses the same mapping as the
                    // range choice above.
                    if (mode == 0) {
                        textView.getWarp().setOffset(progress);
                    } else if (mode == 1) {
                        textView.getWarp().setLength(progress);
                    } else {
                        textView.getWarp().setSpacing(progress);
                    }
                    textView.postInvalidate();
                }

                @Override
                public void onSliderStart(LabeledSlider seekBar) {
                }

                @Override
                public void onSliderStop(LabeledSlider seekBar) {
                }
            });

            slider.addStepButton(null);

            layout.addView(slider, new LinearLayout.LayoutParams(-1, -2, 1f));

            popup.setContentView(layout);
            popup.showDropDown(view);
        }

        /**
         * Shows every outline from index 4 onward, four per row, inside a scroll view anchored
         * above the more button. Picking one closes the popup and applies it, unless it is already
         * the current shape.
         */
        private void showPresetPicker() {
            Context context = getContext();
            final DropdownPopup popup = new DropdownPopup(context);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);

            // Each cell is at least 70dp wide when the screen tier is below 2, and 80dp otherwise.
            int minWidth = ResourceUtils.dpToPx(context, (DeviceInfo.getScreenTier(context) < 2 ? 70 : 80));
            LinearLayout row = null;
            ColorStateList list = ResourceUtils.getIconTint(context);

            String selected = textView.getWarp().getShapeName();
            int count = presets.size();
            // Presets after the first four, four per row
            for (int i = 4, j = 0; i < count; i++, j++) {
                if (row == null || j % 4 == 0) {
                    row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    layout.addView(row);
                }

                ShapeFactory.ShapeOutline outline = (ShapeFactory.ShapeOutline) presets.get(i);
                final String name = outline.name;
                // Computed while the popup is built, which happens on every open, so it reflects
                // the shape name at that moment.
                final boolean isSelected = name.equals(selected);
                AppCompatImageButton b = ViewUtils.createImageButton(context);
                b.setImageDrawable(ResourceUtils.tintDrawable(outline.toDrawable(context), list));
                b.setMinimumWidth(minWidth);
                b.setSelected(isSelected);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismissWindow();
                        // Picking the shape that is already current only closes the popup.
                        if (!isSelected) {
                            selectPreset(name);
                            textView.getWarp().setShapeName(name);
                            textView.postInvalidate();
                        }
                    }
                });
                row.addView(b);
            }

            ScrollView scrollContainer = new ScrollView(context);
            scrollContainer.setScrollbarFadingEnabled(false);
            scrollContainer.addView(layout);
            popup.setContentView(scrollContainer);

            popup.showAbove(morePresetsButton);
        }

        /**
         * Same design as the points panel's menu, but it reads and writes the tilt shape instead
         * of the tilt curve.
         */
        private void showModeMenu() {
            Context context = getContext();
            DropdownPopup popup = new DropdownPopup(context);

            DropdownPopup.PopupItem[] items  = {
                    new DropdownPopup.PopupItem(1, ResourceUtils.getString(context, 641), ResourceUtils.toIcon(ResourceUtils.getDrawable(context, DrawableIds.ic_mode_normal))),
                    new DropdownPopup.PopupItem(2, ResourceUtils.getString(context, 638), ResourceUtils.toIcon(ResourceUtils.getDrawable(context, DrawableIds.ic_mode_fit))),
                    new DropdownPopup.PopupItem(0, ResourceUtils.getString(context, 640), ResourceUtils.toIcon(ResourceUtils.getDrawable(context, DrawableIds.ic_mode_path))),
            };

            DropdownPopup.setItemSelected(items, textView.getWarp().getTiltShape(), true);

            popup.setItems(items, new DropdownPopup.OnItemClickListener() {
                @Override
                public void onItemClick(DropdownPopup popup, int keyCode) {
                    textView.getWarp().setTiltShape(keyCode);
                    textView.postInvalidate();
                    refresh();
                }
            });
            popup.showAbove(shapeButton);
        }

        /**
         * Finds the first outline whose name equals the given name, giving -1 if none does. It
         * highlights the inline button at that index and highlights the more button for any index
         * of 4 or above. For example, index 6 highlights only the more button, and -1 clears all
         * five.
         */
        private void selectPreset(String name) {
            int selected = -1;
            int count = presets.size();
            for (int i = 0; i < count; i++) {
                ShapeFactory.ShapeOutline outline = (ShapeFactory.ShapeOutline) presets.get(i);
                if (outline.name.equals(name)) {
                    selected = i;
                    break;
                }
            }
            for (int i = 0; i < 4; i++) {
                View b = presetButtons[i];
                b.setSelected(i == selected);
            }
            morePresetsButton.setSelected(selected >= 4);
        }

        /**
         * Same mapping as the points panel: 1 is normal, 2 is fit, and anything else is path.
         */
        private void updateShapeIcon(Context context, int shapeMode) {
            if (shapeMode == 1) {
                shapeButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_mode_normal));
            } else if (shapeMode == 2) {
                shapeButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_mode_fit));
            } else {
                shapeButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_mode_path));
            }
        }

        /**
         * Resyncs the preset highlights, the mode icon, the enabled states of the slider buttons
         * and both toggle icons from the warp.
         */
        public void refresh() {
            Context context = getContext();
            selectPreset(textView.getWarp().getShapeName());

            int shapeMode = textView.getWarp().getTiltShape();
            updateShapeIcon(context, shapeMode);
            // Only mode 2 disables the offset and spacing buttons. The length button is never
            // touched here and stays enabled.
            if (shapeMode == 1) {
                firstModeButton.setEnabled(true);
                thirdModeButton.setEnabled(true);
            } else if (shapeMode == 2) {
                firstModeButton.setEnabled(false);
                thirdModeButton.setEnabled(false);
            } else {
                firstModeButton.setEnabled(true);
                thirdModeButton.setEnabled(true);
            }

            ColorStateList list = ResourceUtils.getIconTint(context);
            flipHorizontalButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, textView.getWarp().isTextLtrShape() ? DrawableIds.ic_check_on : DrawableIds.ic_check_off, list));
            flipVerticalButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, textView.getWarp().isPathCw() ? DrawableIds.ic_flip_vertical_on : DrawableIds.ic_flip_vertical_off, list));
        }
    }

    /**
     * Vertical text is refused with a message, and no dialog is built.
     */
    public static void show(final Context context, final GraphicTextObject textObject, final app.shape.ChangeListener listener) {
        if (textObject.isVertical()) {
            ErrorReports.showMessage(context, 642);
            return;
        }

        final AlertDialogController dialog = new AlertDialogController(context);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        final WarpView warpView = new WarpView(context);
        warpView.setTextObject(textObject);
        // The preview takes all height left over after the footer and the panels.
        root.addView(warpView, new LinearLayout.LayoutParams(-1, -1, 1f));

        int pad8 = ResourceUtils.dpToPx(context, 8);
        // Minimum width for the two icon buttons in the footer.
        int minWidth = ResourceUtils.dpToPx(context, 42);

        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setPadding(pad8, 0, pad8, pad8);
        root.addView(footer);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2, 1f);
        // Footer icon buttons wrap their width and fill the footer's height, while the two tab
        // buttons share the remaining width equally.
        LinearLayout.LayoutParams paramsB = new LinearLayout.LayoutParams(-2, -1);

        // These tab buttons are distinct from the panels' fields of the same name. They switch the
        // scroll container between pages 0 and 1.
        final Button firstModeButton = ViewUtils.createPlainButton(context);
        firstModeButton.setSingleLine(true);
        firstModeButton.setText(ResourceUtils.getString(context, 639));
        footer.addView(firstModeButton, params);

        final Button secondModeButton = ViewUtils.createPlainButton(context);
        secondModeButton.setSingleLine(true);
        secondModeButton.setText(ResourceUtils.getString(context, 618));
        footer.addView(secondModeButton, params);

        AppCompatImageButton b2 = ViewUtils.createImageButton(context);
        b2.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_presets));
        b2.setMinimumWidth(minWidth);
        ViewUtils.setTooltipText(b2, ResourceUtils.getString(context, 686));
        footer.addView(b2, paramsB);

        AppCompatImageButton b3 = ViewUtils.createImageButton(context);
        b3.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_reset));
        b3.setMinimumWidth(minWidth);
        ViewUtils.setTooltipText(b3, ResourceUtils.getString(context, 58));
        footer.addView(b3, paramsB);

        final ScrollContainer scrollContainer = new ScrollContainer(context);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-1, -2);
        params2.leftMargin = pad8;
        params2.rightMargin = pad8;
        root.addView(scrollContainer, params2);

        // Built only after setTextObject, because each panel constructor reads the warp through
        // refresh.
        final WarpPointsView pointsView = new WarpPointsView(context, warpView);
        scrollContainer.addView(pointsView);
        final WarpOptionsView optionsView = new WarpOptionsView(context, warpView);
        scrollContainer.addView(optionsView);

        firstModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollContainer.setCurrentItemSmooth(0, false);
            }
        });
        secondModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollContainer.setCurrentItemSmooth(1, false);
            }
        });

        // The start page comes from the text object's own warp type: 1 opens page 1, and any other
        // value opens page 0.
        int m = textObject.getWarp().getType();
        if (m == 1) {
            firstModeButton.setSelected(false);
            secondModeButton.setSelected(true);
            // The page listener is added only further down, so the tab highlights for the start
            // page are set here directly.
            scrollContainer.setCurrentItemSmooth(1, false);
        } else {
            firstModeButton.setSelected(true);
            secondModeButton.setSelected(false);
            scrollContainer.setCurrentItemSmooth(0, false);
        }

        // SaveClickListener receives the container and both panels so that a picked preset can
        // switch the page and refresh them.
        b2.setOnClickListener(new SaveClickListener(warpView, context, scrollContainer, pointsView, optionsView));
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showConfirmDialog(context, ResourceUtils.getString(context, 59), ResourceUtils.getString(context, 58), ResourceUtils.getString(context, 52), null, new DialogHelper.Callback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        // Reset changes values both panels display, so both are refreshed. The
                        // current page is left as it is.
                        warpView.resetWarp();
                        pointsView.refresh();
                        optionsView.refresh();
                    }
                }, "Reset.Object.Text.Warp");
            }
        });

        scrollContainer.addOnPageChangeListener(new ScrollContainer.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                // The page index alone sets the warp type, 0 for page 0 and 1 for any other page,
                // and it moves the tab highlight to match.
                if (i == 0) {
                    warpView.getWarp().setType(0);
                    warpView.postInvalidate();
                    firstModeButton.setSelected(true);
                    secondModeButton.setSelected(false);
                } else {
                    warpView.getWarp().setType(1);
                    warpView.postInvalidate();
                    firstModeButton.setSelected(false);
                    secondModeButton.setSelected(true);
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
        });

        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog2, int buttonId) {
                // Button 1 only dismisses, leaving the text object untouched. Button 0 dismisses
                // and applies the edit. Any other id is ignored.
                if (buttonId == 1) {
                    dialog2.dismiss3();
                } else if (buttonId == 0) {
                    dialog2.dismiss3();
                    // The copy happens before onChanged, so the listener already sees the new
                    // warp.
                    textObject.getWarp().copyFrom(warpView.getWarp());
                    // Anything the listener throws is logged and not rethrown, so the dialog is
                    // already dismissed either way.
                    try {
                        listener.onChanged(textObject);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            }
        });
        dialog.setCustomView(root);
        dialog.setCustomViewMode(0);
        dialog.setPercents(100, 100);
        dialog.show();
    }
}
