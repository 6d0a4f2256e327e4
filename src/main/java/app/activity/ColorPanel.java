/*
 * Builds an editor panel of color sliders whose values go straight to the photo view's color tuner
 * by tuner index, while their display order comes from a saved setting. Each finished change (a
 * drag ending, a typed value, a preset, a reset) stores a snapshot of all slider values in a
 * bounded undo history that reuses twelve int arrays from a pool. layoutGrid arranges the sliders
 * either as pages of a few rows (when its flag is true) or as a scrolling list, and refreshPage
 * must follow it to decide which rows show. Events from the photo view reset the panel, restore
 * saved values and update the right button.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import java.util.ArrayList;

import app.core.ActivityResult;
import app.curve.EditEvent;
import app.database.SettingsDatabase;
import app.database.SettingsDatabase.PresetEntry;
import app.filename.PresetListDialog;
import app.filename.RangeDialog;
import app.filename.RangeDialog.RangeModel;
import app.resources3.ColorIds;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.shape.ColorAdjustment;
import app.storage.DeviceInfo;
import app.stringkeys.ResourceUtils;
import lib.widget.AlertDialogController;
import lib.widget.LabeledSlider;
import lib.widget.StepperView;
import lib.widget.ViewUtils;

public class ColorPanel extends EditorPanel {
    /**
     * Seven slots whose index fields run 0 to 6 and select the tuner value; the arguments are
     * index, label string id, preset key, minimum, maximum, default and step base. Saturation
     * (default 100 in 0..200) and temperature (6500 in 3000..17000, step base 200) are the two not
     * centred on zero.
     */
    final FilterSlot[] defaultSliders = new FilterSlot[]{
            new FilterSlot(0, 480, "exposure", -127, 127, 0, 0),
            new FilterSlot(1, 481, "brightness", -127, 127, 0, 0),
            new FilterSlot(2, 482, "contrast", -127, 127, 0, 0),
            new FilterSlot(3, 478, "saturation", 0, 200, 100, 0),
            new FilterSlot(4, 479, "temperature", 3000, 17000, 6500, 200),
            new FilterSlot(5, 483, "tintGreen", -100, 100, 0, 0),
            new FilterSlot(6, 477, "hue", -180, 180, 0, 0)};

    /**
     * Blank slots that fill out the last page in paged layout; with seven sliders and pages of 2,
     * 3 or 4 rows at most two are needed (3 per page gives 9 slots, so 2 blanks).
     */
    private final FilterSlot[] spareSliders = new FilterSlot[]{
            new FilterSlot(), new FilterSlot()};

    /**
     * Display order of the same slot objects; it starts all null and is handed to showNamedPicker
     * in the constructor, and every later use dereferences each entry. Snapshot arrays are indexed
     * by position here, not by slot index.
     */
    final FilterSlot[] sliders = new FilterSlot[defaultSliders.length];

    /**
     * Reused each time layoutGrid re-adds the grid, to contentLayout in paged mode or to
     * scrollView in list mode.
     */
    private LinearLayout.LayoutParams gridParams;
    private FrameLayout.LayoutParams frameParams;

    private ImageButton undoButton;
    private ImageButton redoButton;
    private LinearLayout contentLayout;
    private LinearLayout navRow;
    private TextView pageLabel;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton detailToggle;
    private GridLayout gridLayout;
    private ScrollView scrollView;

    /**
     * Paging state set by layoutGrid: columnCount is the number of slots per page, pageStart the
     * first slot shown, totalSlots the slot count rounded up to whole pages.
     */
    private int columnCount = 2;
    private int pageStart = 0;
    private int totalSlots = sliders.length;
    /**
     * Undo history, newest first; index 0 holds the values recorded last, so undo is possible only
     * with two or more entries.
     */
    private final ArrayList undoStack = new ArrayList(12);
    /**
     * Redo entries, next redo first; any new differing snapshot sends them all back to the pool.
     */
    private final ArrayList redoStack = new ArrayList(12);
    /**
     * Twelve int arrays created in the constructor and moved between this pool and the two stacks,
     * never allocated again. Undo and redo together never hold more than eleven, so pushSnapshot
     * always finds one here.
     */
    private final ArrayList pool = new ArrayList(12);
    private ImageButton presetButton;
    private ImageButton orderButton;
    private ImageButton shareButton;

    public ColorPanel(EditorLayout layout) {
        super(layout);
        Context context = getContext();
        setActionInfo(DrawableIds.actionIcon, ResourceUtils.getString(context, 54), new Runnable() {
            public void run() {
                saveToFile(null);
            }
        });
        // The key is "Color.FilterOrder", the same one SaveOrderRunnable writes; an empty string
        // is the fallback when nothing has been saved.
        String savedOrder = SettingsDatabase.getInstance().getString(this.getPanelName() + ".FilterOrder", "");
        // The view loop below reads slot.labelId from every entry of sliders, so this call must
        // leave none of them null.
        SelectionDialogs.showNamedPicker(savedOrder, this.defaultSliders, this.sliders);
        int slotCount = sliders.length;
        // Each pool array is sized to sliders.length, matching the copy loop in pushSnapshot.
        for (int i = 0; i < 12; ++i) {
            pool.add(new int[slotCount]);
        }
        ColorStateList toolColor = ResourceUtils.getIconTint(context);
        ColorStateList accentColor = ResourceUtils.getColorStateList(context, ColorIds.toolButtonTint);
        int minBtnWidth = ResourceUtils.dpToPx(context, 42);
        LinearLayout topBar = getTopPanel();
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.BOTTOM);
        LinearLayout topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.END);
        topBar.addView(topRow, new LinearLayout.LayoutParams(-1, -2));
        // Top row, right-aligned: reset prompt, undo and redo buttons.
        this.presetButton = ViewUtils.createImageButton(context);
        this.presetButton.setMinimumWidth(minBtnWidth);
        this.presetButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.resetIcon, accentColor));
        this.presetButton.setBackgroundResource(DrawableIds.toolButtonBackground);
        this.presetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ColorPanel.this.showPresetMenu(context);
            }
        });
        topRow.addView(presetButton);
        this.undoButton = ViewUtils.createImageButton(context);
        this.undoButton.setMinimumWidth(minBtnWidth);
        this.undoButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.undoIcon, accentColor));
        this.undoButton.setBackgroundResource(DrawableIds.toolButtonBackground);
        this.undoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ColorPanel.this.undo();
            }
        });
        topRow.addView(undoButton);
        this.redoButton = ViewUtils.createImageButton(context);
        this.redoButton.setMinimumWidth(minBtnWidth);
        this.redoButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.redoIcon, accentColor));
        this.redoButton.setBackgroundResource(DrawableIds.toolButtonBackground);
        this.redoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ColorPanel.this.redo();
            }
        });
        topRow.addView(redoButton);
        this.contentLayout = new LinearLayout(context);
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        this.getBottomPanel().addView(contentLayout, new LinearLayout.LayoutParams(-1, -2));
        this.navRow = new LinearLayout(context);
        this.navRow.setOrientation(LinearLayout.HORIZONTAL);
        this.navRow.setGravity(Gravity.CENTER_VERTICAL);
        contentLayout.addView(navRow, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams fillHalf = new LinearLayout.LayoutParams(-2, -1);
        this.prevButton = ViewUtils.createImageButton(context);
        this.prevButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.previousIcon, toolColor));
        this.prevButton.setMinimumWidth(ResourceUtils.dpToPx(context, 48));
        this.prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ColorPanel.this.scrollPage(-1);
            }
        });
        navRow.addView(prevButton, fillHalf);
        this.nextButton = ViewUtils.createImageButton(context);
        this.nextButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.nextIcon, toolColor));
        this.nextButton.setMinimumWidth(ResourceUtils.dpToPx(context, 48));
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ColorPanel.this.scrollPage(1);
            }
        });
        navRow.addView(nextButton, fillHalf);
        this.pageLabel = ViewUtils.createGravityTextView(context, 17);
        this.pageLabel.setSingleLine(true);
        navRow.addView(pageLabel, new LinearLayout.LayoutParams(0, -1, 1.0F));
        this.orderButton = ViewUtils.createImageButton(context);
        this.orderButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.orderIcon, toolColor));
        // Reordering goes through OrderClickListener, which later stores the new order and lays
        // out the grid again.
        this.orderButton.setOnClickListener(new OrderClickListener(this, context));
        navRow.addView(orderButton);
        this.shareButton = ViewUtils.createImageButton(context);
        this.shareButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.presetIcon, toolColor));
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Collects the current values keyed by each slot's preset key and passes them as
                // the current entry to the preset picker for the "Color.Values" list.
                PresetEntry preset = new PresetEntry();
                for (FilterSlot slot : ColorPanel.this.sliders) {
                    preset.putInt(slot.key, slot.slider.getProgress());
                }
                PresetListDialog dialog = new PresetListDialog(context, "Color.Values");
                dialog.showPresetPicker(new PresetListDialog.OnPresetPickedListener() {
                    public void onPicked(PresetEntry entry) {
                        for (FilterSlot slot : ColorPanel.this.sliders) {
                            // Keys missing from the picked preset keep the slider's current value;
                            // one snapshot follows the whole batch, so applying a preset is a
                            // single undo step.
                            int value = entry.getInt(slot.key, slot.slider.getProgress());
                            slot.slider.setProgress(value);
                        }
                        ColorPanel.this.pushSnapshot();
                    }
                }, preset);
            }
        });
        navRow.addView(shareButton);
        this.detailToggle = ViewUtils.createImageButton(context);
        this.detailToggle.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.stepperIcon, toolColor));
        this.detailToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ColorPanel.this.detailToggle.setSelected(!ColorPanel.this.detailToggle.isSelected());
                ColorPanel.this.updateDetailVisibility();
            }
        });
        navRow.addView(detailToggle);
        // Creates views for the seven sliders and the spare slots alike; spares get the fixed
        // label "A" since they have no label id.
        int displayTotal = sliders.length + spareSliders.length;
        for (int i = 0; i < displayTotal; ++i) {
            FilterSlot slot = i < sliders.length ? sliders[i] : spareSliders[i - sliders.length];
            final String label = i < sliders.length ? ResourceUtils.getString(context, slot.labelId) : "A";
            Button titleBtn = ViewUtils.createButton(context);
            titleBtn.setText(label);
            titleBtn.setSingleLine(true);
            titleBtn.setEllipsize(TextUtils.TruncateAt.END);
            // Final copy for the listeners; applySliderValue uses its tuner index, not the loop
            // position, so values reach the right tuner entry in any display order.
            final FilterSlot captured = slot;
            titleBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Typing an exact value goes through the slider itself and then records one
                    // undo step.
                    RangeDialog.showRange(context, label, new RangeModel() {
                        public String formatLabel(int value) {
                            return value + "";
                        }

                        public int getMinimum() {
                            return captured.slider.getMin();
                        }

                        public int getMaximum() {
                            return captured.slider.getMax();
                        }

                        public int getDefaultValue() {
                            return captured.defaultValue;
                        }

                        public void setValue(int value) {
                            captured.slider.setProgress(value);
                            ColorPanel.this.pushSnapshot();
                        }

                        public int getValue() {
                            return captured.slider.getProgress();
                        }
                    });
                }
            });
            slot.labelView = titleBtn;
            LabeledSlider lslider = new LabeledSlider(context);
            // The default is passed as the pivot, for example 6500 for temperature within
            // 3000..17000.
            lslider.setPivotRange(slot.min, slot.defaultValue, slot.max);
            lslider.setProgress(slot.defaultValue);
            lslider.setStepBase(slot.stepBase);
            lslider.setLabelPrefix(label);
            lslider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                // Preview brackets the drag, and the undo step is recorded only when it ends, so
                // one drag is one undo entry however many progress events it fires.
                public void onSliderStart(LabeledSlider seekBar) {
                    ColorPanel.this.getPhotoView().startPreview(null);
                }

                public void onSliderStop(LabeledSlider seekBar) {
                    ColorPanel.this.getPhotoView().endPreview();
                    ColorPanel.this.pushSnapshot();
                }

                public String formatLabel(int value) {
                    // Shows a sign for positive values: 25 becomes "+25", -25 stays "-25", 0 stays
                    // "0".
                    return (value > 0 ? "+" : "") + value;
                }

                // Every progress change goes to the tuner at once; fromUser is ignored.
                public void onProgressChanged3(LabeledSlider seekBar, int progress, boolean fromUser) {
                    ColorPanel.this.applySliderValue(captured.index, progress);
                }
            });
            slot.slider = lslider;
            StepperView stepper = new StepperView(context);
            stepper.setIncDecAlwaysVisible(true);
            stepper.setSlider(lslider);
            // Steppers stay hidden until the detail toggle is selected; refreshPage and
            // updateDetailVisibility decide later.
            stepper.setVisibility(View.GONE);
            slot.incDecView = stepper;
            // The spacer stands in for the slider in column 1 of the list layout, where the slider
            // moves to a row of its own.
            slot.spacer = new Space(context);
        }
        this.gridLayout = new GridLayout(context);
        this.scrollView = new ScrollView(context);
        this.scrollView.setScrollbarFadingEnabled(false);
        // Hidden until layoutGrid chooses the list layout and places the grid inside it.
        this.scrollView.setVisibility(View.GONE);
        contentLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, -2));
        this.gridParams = new LinearLayout.LayoutParams(-1, -2);
        this.frameParams = new FrameLayout.LayoutParams(-1, -2);
        // Registers for event types 1, 2, 4, 5 and 6, which are exactly the cases handled in
        // onEvent.
        this.getPhotoView().addEventListener(this.getPanelName(), this.getPanelId(), 1, this);
        this.getPhotoView().addEventListener(this.getPanelName(), this.getPanelId(), 2, this);
        this.getPhotoView().addEventListener(this.getPanelName(), this.getPanelId(), 4, this);
        this.getPhotoView().addEventListener(this.getPanelName(), this.getPanelId(), 5, this);
        this.getPhotoView().addEventListener(this.getPanelName(), this.getPanelId(), 6, this);
    }

    // Records the current values as an undo step; the arrays are recycled through the pool.
    private void pushSnapshot() {
        // Takes an array from the pool rather than allocating; by the pool field's rule it never
        // runs empty here.
        int[] snapshot = (int[]) pool.remove(0);
        for (int i = 0; i < sliders.length; ++i) {
            snapshot[i] = sliders[i].slider.getProgress();
        }
        boolean differs = false;
        // Only a snapshot that differs from the newest entry is kept; an identical one goes
        // straight back to the pool, so repeated pushes with no change add nothing.
        if (undoStack.size() > 0) {
            int[] top = (int[]) undoStack.get(0);
            for (int i = 0; i < snapshot.length; ++i) {
                if (snapshot[i] != top[i]) {
                    differs = true;
                    break;
                }
            }
            if (differs) {
                undoStack.add(0, snapshot);
                // Caps undo at eleven entries: with eleven already stored, the new one makes
                // twelve and the loop returns index 11, the oldest, to the pool.
                for (int i = undoStack.size() - 1; i >= 11; --i) {
                    pool.add(undoStack.remove(i));
                }
                // A new change forks the history, so pending redo entries go back to the pool.
                pool.addAll(redoStack);
                redoStack.clear();
            } else {
                pool.add(snapshot);
            }
        } else {
            // The first snapshot after a clear becomes the base entry, which undo never removes.
            undoStack.add(snapshot);
        }
        // Undo needs a second entry because index 0 is the current state.
        undoButton.setEnabled(undoStack.size() > 1);
        redoButton.setEnabled(redoStack.size() > 0);
    }

    /**
     * Sends one value to the color tuner at the slot's tuner index.
     */
    private void applySliderValue(int slotIndex, int value) {
        this.getPhotoView().getColorTuner().setValue(slotIndex, value);
    }

    /**
     * Negative direction goes back, positive forward; in list mode it scrolls by slider rows, in
     * paged mode it moves a whole page and wraps around.
     */
    private void scrollPage(int direction) {
        if (this.scrollView.getVisibility() == View.VISIBLE) {
            int scrollHeight = scrollView.getHeight();
            int scrollTop = scrollView.getScrollY();
            int scrollBottom = scrollTop + scrollHeight;
            int pad = ResourceUtils.getDimensionPixelSize(this.getContext(), DimenIds.listRowSpacing);
            if (direction > 0) {
                // Forward: scans from the last slider for the first whose label top, less the
                // spacing, is at or above the visible bottom, and scrolls it to the top. With a
                // 500 px view at scroll 0, labels at 0, 200, 400, 600 and spacing 10, 590 is
                // skipped and 390 becomes the new top.
                for (int i = sliders.length - 1; i >= 0; --i) {
                    FilterSlot slot = sliders[i];
                    int top = slot.labelView.getTop() - pad;
                    if (top <= scrollBottom) {
                        scrollView.smoothScrollTo(0, top);
                        break;
                    }
                }
            } else {
                // Backward: finds the first slider whose bottom plus spacing reaches the visible
                // top and scrolls so that point lines up with the view's bottom edge.
                for (int i = 0; i < sliders.length; ++i) {
                    FilterSlot slot = sliders[i];
                    int bottom = slot.slider.getBottom() + pad;
                    if (bottom >= scrollTop) {
                        scrollView.smoothScrollTo(0, bottom - scrollHeight);
                        break;
                    }
                }
            }
        } else {
            if (direction < 0) {
                // Adding totalSlots keeps the operand of % non-negative: with 8 slots, 2 per page
                // and pageStart 0, going back gives (0 - 2 + 8) % 8 = 6, the last page.
                pageStart = (pageStart - columnCount + totalSlots) % totalSlots;
            } else {
                pageStart = (pageStart + columnCount) % totalSlots;
            }
            refreshPage();
        }
    }

    private void redo() {
        if (redoStack.size() > 0) {
            // Reapplies the newest redo entry and makes it the top of the undo stack again.
            int[] snapshot = (int[]) redoStack.remove(0);
            undoStack.add(0, snapshot);
            for (int i = 0; i < sliders.length; ++i) {
                sliders[i].slider.setProgress(snapshot[i]);
            }
            undoButton.setEnabled(undoStack.size() > 1);
            redoButton.setEnabled(redoStack.size() > 0);
        }
    }

    /**
     * Asks before resetting; button 0 sets every slider to its default and records that as one
     * undo step, and either button dismisses the dialog.
     */
    private void showPresetMenu(Context context) {
        AlertDialogController dialog = new AlertDialogController(context);
        dialog.setMessage(ResourceUtils.getString(context, 59));
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 58));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            public void onClick2(AlertDialogController source, int which) {
                source.dismiss();
                if (which == 0) {
                    for (FilterSlot slot : ColorPanel.this.sliders) {
                        slot.slider.setProgress(slot.defaultValue);
                    }
                    ColorPanel.this.pushSnapshot();
                }
            }
        });
        dialog.show();
    }

    private void undo() {
        // Keeps at least the base entry: the current top moves to the front of redo and the entry
        // below it is applied to every slider.
        if (undoStack.size() > 1) {
            redoStack.add(0, undoStack.remove(0));
            int[] snapshot = (int[]) undoStack.get(0);
            for (int i = 0; i < sliders.length; ++i) {
                sliders[i].slider.setProgress(snapshot[i]);
            }
            undoButton.setEnabled(undoStack.size() > 1);
            redoButton.setEnabled(redoStack.size() > 0);
        }
    }

    // Full screen shows a few sliders per page; otherwise all sliders are listed in a scroll view.
    final void layoutGrid(Context context, boolean fullScreen) {
        // Rows per page follow screen height in dp: below 720 gives 2, 720 to 879 gives 3, from
        // 880 gives 4.
        int screenDp = DeviceInfo.getScreenHeightDp(context);
        if (fullScreen) {
            if (screenDp < 720) {
                columnCount = 2;
            } else if (screenDp < 880) {
                columnCount = 3;
            } else {
                columnCount = 4;
            }
            pageStart = 0;
            // Rounds the seven sliders up to whole pages: 3 per page gives (2 + 1) * 3 = 9 slots,
            // 4 gives 8 and 2 gives 8, and spare slots fill the gap.
            totalSlots = (sliders.length / columnCount + (sliders.length % columnCount != 0 ? 1 : 0)) * columnCount;
            int pad = ResourceUtils.getDimensionPixelSize(context, DimenIds.pagedRowSpacing);
            // Clears the grid before re-adding; each view passes through removeFromParent because
            // addView throws for a child that is still attached elsewhere.
            gridLayout.removeAllViews();
            int row = 0;
            // One grid row per slot: label in column 0, slider in column 1 with width 0 and weight
            // 1 so it takes the remaining width, stepper in column 2.
            for (int i = 0; i < totalSlots; ++i) {
                FilterSlot slot = i < sliders.length ? sliders[i] : spareSliders[i - sliders.length];
                GridLayout.Spec rowSlot = GridLayout.spec(row, GridLayout.CENTER);
                GridLayout.Spec colSlot = GridLayout.spec(0, GridLayout.FILL);
                ViewGroup.MarginLayoutParams lp = new GridLayout.LayoutParams(rowSlot, colSlot);
                lp.topMargin = pad;
                gridLayout.addView(ViewUtils.removeFromParent(slot.labelView), lp);

                colSlot = GridLayout.spec(1, 1.0F);
                lp = new GridLayout.LayoutParams(rowSlot, colSlot);
                lp.width = 0;
                lp.topMargin = pad;
                gridLayout.addView(ViewUtils.removeFromParent(slot.slider), lp);

                colSlot = GridLayout.spec(2, GridLayout.FILL);
                lp = new GridLayout.LayoutParams(rowSlot, colSlot);
                lp.topMargin = pad;
                gridLayout.addView(ViewUtils.removeFromParent(slot.incDecView), lp);
                slot.slider.setLabelGravity(48);
                row++;
            }
            // In paged mode the grid sits directly under contentLayout, and the page label is
            // shown to give the page number.
            contentLayout.addView(ViewUtils.removeFromParent(gridLayout), gridParams);
            this.scrollView.setVisibility(View.GONE);
            this.pageLabel.setVisibility(View.VISIBLE);
        } else {
            // List mode puts all sliders on one page, so refreshPage shows every one; the page
            // label is made INVISIBLE rather than GONE so it keeps its space in the navigation
            // row.
            columnCount = sliders.length;
            pageStart = 0;
            totalSlots = sliders.length;
            int pad = ResourceUtils.getDimensionPixelSize(context, DimenIds.listRowSpacing);
            gridLayout.removeAllViews();
            int row = 0;
            // Since totalSlots equals sliders.length here, spare slots are never placed in list
            // mode.
            for (int i = 0; i < totalSlots; ++i) {
                FilterSlot slot = i < sliders.length ? sliders[i] : spareSliders[i - sliders.length];
                // Each slot takes two rows: label, spacer and stepper on the first, the slider
                // spanning all three columns on the second.
                GridLayout.Spec rowSlot = GridLayout.spec(row, GridLayout.CENTER);
                GridLayout.Spec colSlot = GridLayout.spec(0, GridLayout.FILL);
                ViewGroup.MarginLayoutParams lp = new GridLayout.LayoutParams(rowSlot, colSlot);
                lp.topMargin = pad;
                gridLayout.addView(ViewUtils.removeFromParent(slot.labelView), lp);

                colSlot = GridLayout.spec(1, 1.0F);
                lp = new GridLayout.LayoutParams(rowSlot, colSlot);
                lp.width = 0;
                lp.topMargin = pad;
                gridLayout.addView(ViewUtils.removeFromParent(slot.spacer), lp);

                colSlot = GridLayout.spec(2, GridLayout.FILL);
                lp = new GridLayout.LayoutParams(rowSlot, colSlot);
                lp.topMargin = pad;
                gridLayout.addView(ViewUtils.removeFromParent(slot.incDecView), lp);

                rowSlot = GridLayout.spec(row + 1, GridLayout.CENTER);
                colSlot = GridLayout.spec(0, 3, GridLayout.FILL);
                lp = new GridLayout.LayoutParams(rowSlot, colSlot);
                lp.topMargin = pad;
                lp.bottomMargin = pad;
                gridLayout.addView(ViewUtils.removeFromParent(slot.slider), lp);
                slot.slider.setLabelGravity(49);
                row += 2;
            }
            // The grid goes inside the scroll view, which becomes visible.
            scrollView.addView(ViewUtils.removeFromParent(gridLayout), frameParams);
            scrollView.setVisibility(View.VISIBLE);
            pageLabel.setVisibility(View.INVISIBLE);
        }
    }

    final void refreshPage() {
        // Shows only slots from pageStart up to pageStart + columnCount; spare slots in that range
        // are INVISIBLE so the last page keeps full row height, and all others are GONE.
        boolean detailShown = detailToggle.isSelected();
        for (int i = 0; i < totalSlots; ++i) {
            FilterSlot slot = i < sliders.length ? sliders[i] : spareSliders[i - sliders.length];
            int vis = (i >= pageStart && i < pageStart + columnCount)
                    ? (i < sliders.length ? View.VISIBLE : View.INVISIBLE)
                    : View.GONE;
            slot.labelView.setVisibility(vis);
            slot.slider.setVisibility(vis);
            // Steppers appear only for visible slots and only while the detail toggle is selected.
            slot.incDecView.setVisibility(vis == View.VISIBLE && detailShown ? View.VISIBLE : View.GONE);
            slot.spacer.setVisibility(vis);
        }
        // The page number is one-based: with 3 per page, 9 slots and pageStart 6 it reads "3/3".
        pageLabel.setText((pageStart / columnCount + 1) + "/" + (totalSlots / columnCount));
    }

    private void updateDetailVisibility() {
        // Toggles steppers without touching paging: a stepper shows when its slider is visible and
        // detail is on. Spare slots are not visited.
        boolean detailShown = detailToggle.isSelected();
        for (FilterSlot slot : sliders) {
            int vis = slot.slider.getVisibility() == View.VISIBLE && detailShown
                    ? View.VISIBLE : View.GONE;
            slot.incDecView.setVisibility(vis);
        }
    }

    @Override
    public void onPanelHidden() {
        // Leaving the panel turns detail mode off, so steppers start hidden next time.
        detailToggle.setSelected(false);
        updateDetailVisibility();
    }

    @Override
    public void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        // Only the current panel writes its tuner state, under "Color.Color"; event type 1 later
        // reads this key back from an ActivityResult bundle.
        if (this.isCurrentPanel()) {
            outState.putString(this.getPanelName() + ".Color",
                    this.getPhotoView().getColorTuner().serialize(false));
        }
    }

    @Override
    public void onFullScreenChanged(boolean fullScreen) {
        super.onFullScreenChanged(fullScreen);
        // layoutGrid must run first because it sets columnCount, pageStart and totalSlots, which
        // refreshPage reads.
        this.layoutGrid(this.getContext(), fullScreen);
        this.refreshPage();
    }

    @Override
    public void onEvent(EditEvent event) {
        super.onEvent(event);
        switch (event.type) {
            case 1:
                this.setActionViewFlags(true, true);
                this.setTitle(ResourceUtils.getString(this.getContext(), 476), getPhotoView().getImageInfo().getName());
                // When the event carries an ActivityResult, the saved tuner string is parsed and
                // applied to the sliders.
                Object arg = event.argObject;
                if (arg instanceof ActivityResult) {
                    ActivityResult result = (ActivityResult) arg;
                    // post runs the restore later, after the fall-through reset below has set
                    // defaults and cleared history, so restored values are not overwritten and,
                    // when any differs from its default, become one undo step above the default
                    // base.
                    getPhotoView().post(new Runnable() {
                        public void run() {
                            boolean anyNonDefault = false;
                            ColorAdjustment adj = new ColorAdjustment();
                            adj.parse(result.bundle.getString(getPanelName() + ".Color"), false);
                            for (FilterSlot slot : sliders) {
                                // Values are looked up by tuner index, so they match whatever
                                // display order the sliders have.
                                int val = adj.getValue(slot.index);
                                slot.slider.setProgress(val);
                                if (val != slot.defaultValue) {
                                    anyNonDefault = true;
                                }
                            }
                            if (anyNonDefault) {
                                pushSnapshot();
                            }
                            setRightButtonEnabled2(anyNonDefault);
                        }
                    });
                }
                // continues with the reset below
            case 4:
                // Full reset: first page, detail off, every slider at its default, and all history
                // arrays returned to the pool before one fresh snapshot becomes the sole base
                // entry, leaving undo and redo disabled.
                this.pageStart = 0;
                this.refreshPage();
                this.detailToggle.setSelected(false);
                this.updateDetailVisibility();
                for (FilterSlot slot : sliders) {
                    slot.slider.setProgress(slot.defaultValue);
                }
                pool.addAll(this.undoStack);
                pool.addAll(this.redoStack);
                this.undoStack.clear();
                this.redoStack.clear();
                pushSnapshot();
                this.setRightButtonEnabled2(false);
                break;
            case 2:
                // Returns the list to its top.
                this.scrollView.scrollTo(0, 0);
                break;
            case 5:
                this.setZoom(event.argInt);
                break;
            case 6:
                // The right button is enabled only when some slider differs from its default.
                boolean hasChange = false;
                for (FilterSlot slot : sliders) {
                    if (slot.slider.getProgress() != slot.defaultValue) {
                        hasChange = true;
                        break;
                    }
                }
                this.setRightButtonEnabled2(hasChange);
                break;
        }
    }

    @Override
    public String getPanelName() {
        // Prefix for the stored keys "Color.FilterOrder" and "Color.Color" and the name passed to
        // each listener registration.
        return "Color";
    }

    @Override
    public boolean isAvailable() {
        return !this.isActionReady();
    }

    @Override
    public int getPanelId() {
        // Passed with the name to every addEventListener call in the constructor.
        return 2;
    }

    /**
     * Holds one slider's configuration and the views built for it in the constructor; the
     * no-argument form makes the spare slots, with index 0, range 0..100 and an empty key.
     */
    public static class FilterSlot {
        public int index = 0;
        public int labelId = 0;
        public String key = "";
        public int min = 0;
        public int max = 100;
        public int defaultValue = 0;
        public int stepBase = 0;
        public Button labelView = null;
        public LabeledSlider slider = null;
        public StepperView incDecView = null;
        public Space spacer = null;

        public FilterSlot() {
        }

        public FilterSlot(int index, int labelId, String key, int min, int max, int defaultValue, int stepBase) {
            this.index = index;
            this.labelId = labelId;
            this.key = key;
            this.min = min;
            this.max = max;
            this.defaultValue = defaultValue;
            this.stepBase = stepBase;
        }
    }
}
