/*
 * Lets the user pick one image filter for a bitmap object, apply it, and clear it, while keeping a
 * label, a reset button and a preview row in step with the choice. A two-level picker dialog
 * (groups on the left, filters on the right) sets selectedFilter and groupIndex, and then
 * updateLabel and applyFilter run in that order. applyFilter gathers the filter's settings and
 * stores them on the object from a background dialog; when that dialog is dismissed, it rebinds
 * the preview row and reports the new bitmap. Both setFilterObject and setGraphicBitmapFilter must
 * be called first, since every action returns early while either is null, and listener exceptions
 * are logged rather than thrown.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.filename.DialogHelper;
import app.resources3.DrawableIds;
import app.shape.BitmapEffect;
import app.shape.FilterData;
import app.shape.GraphicBitmapObject;
import app.stringkeys.ResourceUtils;
import filter.ImageFilter;
import lib.exception.LException;
import lib.widget.AlertDialogController;
import lib.widget.AlertDialogController.SingleChoiceAdapter;
import lib.widget.AlertDialogController.SingleChoiceAdapter.OnItemSelectListener;
import lib.widget.BaseDialog;
import lib.widget.VerticalDividerView;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;
import logging.Logger;

public class GraphicFilterView extends LinearLayout {

    /**
     * Source of the group names, the filters and their group indexes, and the bridge between a
     * filter and the data stored on the object.
     */
    private BitmapEffect graphicBitmapFilter;
    private GraphicBitmapObject filterObject;
    /**
     * The filter now applied, or null for none; when set by the picker or restoreSelection it lies
     * in group groupIndex.
     */
    private ImageFilter selectedFilter;
    /**
     * Group of the last chosen filter; clearSelection keeps it, so the picker reopens on that
     * group.
     */
    private int groupIndex;

    private final ImageButton closeButton;
    private final Button filterLabel;
    private final ImageButton resetButton;
    private final ImageButtonRow previewPanel;

    private FilterListener eventListener;
    /**
     * Passed to setCancelable of the dialog in applyFilter, so false makes that apply dialog
     * non-cancelable.
     */
    private boolean dimBehind = true;

    /**
     * Host callbacks: the bitmap after each apply or clear, whether a filter is selected after
     * each label update, and a press of the close button.
     */
    public interface FilterListener {
        void onBitmapChanged(Bitmap bitmap);
        void onSelectionChanged(boolean selected);
        void onReset();
    }

    public GraphicFilterView(Context context) {
        super(context);

        int objectPadding = ResourceUtils.dpToPx(context, 2);

        setOrientation(LinearLayout.VERTICAL);

        // Close button.
        int minWidth = ResourceUtils.dpToPx(context, 42);
        closeButton = ViewUtils.createImageButton(context);
        closeButton.setMinimumWidth(minWidth);
        closeButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.closeIcon));
        closeButton.setBackgroundResource(DrawableIds.closeButtonBackground);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button changes no selection here; it only forwards onReset to the
                // host.
                if (eventListener != null) {
                    try {
                        eventListener.onReset();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
        });

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 0;
        params.bottomMargin = objectPadding;
        params.gravity = Gravity.END;
        addView(closeButton, params);

        // Select & reset filters.
        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setPadding(0, 0, 0, objectPadding);
        addView(titleLayout);

        filterLabel = ViewUtils.createPlainButton(context);
        filterLabel.setSingleLine(true);
        // Default text while no filter is selected; updateLabel restores the same string after a
        // clear.
        filterLabel.setText(ResourceUtils.getString(context, 520));
        filterLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterPicker();
            }
        });
        // Zero width with weight 1 lets the label take all the width the reset button leaves.
        titleLayout.addView(filterLabel,
                new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        resetButton = ViewUtils.createImageButton(context);
        resetButton.setMinimumWidth(minWidth);
        resetButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.resetIcon));
        resetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmReset();
            }
        });
        titleLayout.addView(resetButton,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

        // Display filter effects.
        previewPanel = new ImageButtonRow(context,
                new ImageButtonRow.Listener() {
            @Override
            public void onSelected(boolean isAnimating) {
                // A pick in the preview row re-runs applyFilter without animation, so the stored
                // data is rebuilt from the filter's current settings.
                applyFilter(false);
            }

            @Override
            public void onChanged(boolean isLoaded, boolean isSelected) {
                // Nothing to do
            }
        });
        previewPanel.setColorPickerEnabled2(false);
        previewPanel.setTextMapEnabled2(false);
        addView(previewPanel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    //
    // Select/Reset Bitmap Filters.
    //

    private void clearSelection() {
        if (filterObject == null || graphicBitmapFilter == null) {
            return;
        }

        // Nothing to clear, so no label update or apply runs.
        if (selectedFilter == null) {
            return;
        }

        selectedFilter = null;

        // Label first, so listeners get onSelectionChanged before the onBitmapChanged that
        // applyFilter reports.
        updateLabel();
        applyFilter(true);
    }

    private void applyFilter(final boolean animate) {
        if (filterObject == null || graphicBitmapFilter == null) {
            return;
        }

        // No filter: the object's filter is cleared on this thread and the plain bitmap is
        // reported; an LException is only logged, and the reset and report still run.
        if (selectedFilter == null) {
            try {
                filterObject.setFilter(null);
            } catch (LException e) {
                Logger.error(e);
            }
            previewPanel.reset();
            if (eventListener != null) {
                try {
                    eventListener.onBitmapChanged(filterObject.getBitmap());
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
            return;
        }

        // Settings are gathered into data here, before the background task, which only serializes
        // and stores them.
        final FilterData data = new FilterData();
        graphicBitmapFilter.configure(selectedFilter, data);

        BaseDialog dialog = new BaseDialog(getContext());
        dialog.setCancelable(dimBehind);
        // The rebind and bitmap report run in the dismiss callback, not right after
        // runInBackground returns, and read selectedFilter at that time.
        dialog.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog dialog) {
                previewPanel.bindItems(
                        graphicBitmapFilter.describe(selectedFilter),
                        selectedFilter,
                        animate);
                if (eventListener != null) {
                    try {
                        eventListener.onBitmapChanged(filterObject.getBitmap());
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
        });
        dialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    filterObject.setFilter(data.serialize());

                } catch (LException e) {
                    // A failed store is shown to the user through ErrorReports, not only logged.
                    ErrorReports.showError(getContext(),
                            45, e, true);
                }
            }
        });
    }

    /**
     * The selection is cleared only after the user confirms; cancelling leaves the filter applied.
     */
    private void confirmReset() {
        Context context = getContext();

        String title = ResourceUtils.getString(context, 59);
        String okay = ResourceUtils.getString(context, 58);
        String no = ResourceUtils.getString(context, 52);

        DialogHelper.showConfirmDialog(context, title, okay, no, null,
                new DialogHelper.Callback() {
                    @Override
                    public void onConfirm() {
                        clearSelection();
                    }

                    @Override
                    public void onCancel() {
                        // Nothing to do
                    }
                }, "Reset.Object.Bitmap.Filter");
    }

    private void showFilterPicker() {
        if (filterObject == null || graphicBitmapFilter == null) {
            return;
        }

        final Context context = getContext();
        final AlertDialogController dialog = new AlertDialogController(context);

        // Holds {group shown, checked filter position in it}; an array so the anonymous listeners
        // can change it. The position stays -1 unless the selected filter is in groupIndex.
        final int[] selection = { groupIndex, -1 };

        final ArrayList<AlertDialogController.ListItem>
                groupItems = new ArrayList<>();

        final ArrayList<ArrayList<ImageFilter>> filters = new ArrayList<>();
        final ArrayList<ArrayList<AlertDialogController.ListItem>>
                items = new ArrayList<>();

        // One empty bucket per group name, so filters.get(i) and items.get(i) line up with
        // groupItems entry i.
        String[] labels = graphicBitmapFilter.getNames();
        for (int i = 0; i < labels.length; ++i) {
            groupItems.add(new AlertDialogController.ListItem(
                    labels[i]));
            filters.add(new ArrayList<ImageFilter>());
            items.add(new ArrayList<AlertDialogController.ListItem>());
        }
        // Filters go into their group's bucket in getOptionsList order. Example: names {A, B}, f1
        // in group 0, f2 and f3 in group 1, groupIndex 1 and f3 selected give items.get(1) = [f2,
        // f3] and selection = {1, 1}.
        for (ImageFilter filter : graphicBitmapFilter.getOptionsList()) {
            int index = graphicBitmapFilter.getIndex(filter);

            filters.get(index).add(filter);
            items.get(index).add(
                    new AlertDialogController.ListItem(
                            filter.getLabel()));

            if (index == groupIndex && selectedFilter == filter) {
                selection[1] = items.get(index).size() - 1;
            }
        }

        RecyclerView listView1 = ViewUtils.createHorizontalRecyclerView(context);
        listView1.setLayoutManager(new LinearLayoutManager(context));

        final RecyclerView listView2 = ViewUtils.createHorizontalRecyclerView(context);
        listView2.setLayoutManager(new LinearLayoutManager(context));

        final OnItemSelectListener selectListener =
                new OnItemSelectListener() {
                    @Override
                    public void onItemSelected(int position) {
                        // The picker closes on any pick, including the filter already selected.
                        dialog.dismiss3();

                        // selection[0] is the group shown on the right, which differs from
                        // groupIndex once the user switches groups.
                        int id = selection[0];
                        ImageFilter filter = filters.get(id).get(position);
                        // Choosing the filter already selected does nothing, so it is neither
                        // reset nor reapplied.
                        if (filter == selectedFilter) {
                            return;
                        }

                        // The old filter is reset before the new one, so neither keeps state
                        // from an earlier use.
                        if (selectedFilter != null) {
                            selectedFilter.reset();
                        }
                        selectedFilter = filter;
                        if (selectedFilter != null) {
                            selectedFilter.reset();
                        }
                        // groupIndex follows the new filter only on a real change, so updateLabel
                        // shows that filter's group name.
                        groupIndex = id;

                        updateLabel();
                        applyFilter(true);
                    }
                };

        SingleChoiceAdapter adapter1 = new SingleChoiceAdapter(
                context,
                1, 0L, groupItems, selection[0]);
        adapter1.setItemSelectListener(new OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                // Switching groups lists that group's filters with none checked, even if the
                // selected filter is among them.
                selection[0] = position;

                SingleChoiceAdapter adapter2 = new SingleChoiceAdapter(
                        context,
                        1,
                        0L, items.get(position), -1);
                adapter2.setItemSelectListener(selectListener);
                listView2.setAdapter(adapter2);
            }
        });
        listView1.setAdapter(adapter1);

        SingleChoiceAdapter adapter2 = new SingleChoiceAdapter(
                context,
                1,
                0L, items.get(selection[0]), selection[1]);
        adapter2.setItemSelectListener(selectListener);
        listView2.setAdapter(adapter2);
        // Scrolls only for a position past the first; -1 (filter not in this group) and 0 skip it.
        if (selection[1] > 0) {
            ViewUtils.scrollToCenter(listView2, selection[1]);
        }

        // Groups take one third and filters two thirds of the width left after the padded divider.
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.addView(listView1,
                new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        int padding = ResourceUtils.dpToPx(context, 4);
        View dividerView = new VerticalDividerView(context);
        dividerView.setPadding(padding, 0, padding, 0);
        rootLayout.addView(dividerView,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

        rootLayout.addView(listView2,
                new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 2));

        // Show dialog with listview.
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        // The one button only closes the picker and leaves the selection as it was.
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(
                    AlertDialogController dialog, int positiveButton) {
                dialog.dismiss3();
            }
        });
        dialog.setCustomView(rootLayout);
        dialog.setPercents(100, 100);
        dialog.show();
    }

    private void updateLabel() {
        if (filterObject == null || graphicBitmapFilter == null) {
            return;
        }

        if (selectedFilter != null) {
            // For example, group label "Color" and filter label "Sepia" give "Color - Sepia".
            filterLabel.setText(
                    graphicBitmapFilter.getLabel(groupIndex)
                            + " - " + selectedFilter.getLabel());
            // Reset is enabled only while there is a filter to clear.
            resetButton.setEnabled(true);

        } else {
            filterLabel.setText(ResourceUtils.getString(getContext(), 520));
            resetButton.setEnabled(false);
        }

        // Sent on every call, even when the selection did not change, as from restoreSelection.
        if (eventListener != null) {
            try {
                eventListener.onSelectionChanged(selectedFilter != null);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    //
    // Interface.
    //

    public GraphicBitmapObject getFilterObject() {
        return filterObject;
    }

    /**
     * Rebuilds the selection from the filter stored on the object, for example after the object
     * changes. The previous filter is reset first.
     */
    public void restoreSelection() {
        if (filterObject == null || graphicBitmapFilter == null) {
            return;
        }

        if (selectedFilter != null) {
            selectedFilter.reset();
        }

        // The restored filter is not reset here, unlike a filter chosen from the picker.
        selectedFilter = graphicBitmapFilter.createFilter(
                filterObject.getFilter());
        // When createFilter gives null, the preview is cleared and groupIndex keeps its old value.
        if (selectedFilter != null) {
            // The group comes from the filter itself, so the label and the picker open on it.
            groupIndex = graphicBitmapFilter.getIndex(selectedFilter);
            previewPanel.bindItems(
                    graphicBitmapFilter.describe(selectedFilter),
                    selectedFilter,
                    true);

        } else {
            previewPanel.reset();
        }

        updateLabel();
    }

    /**
     * Drops references only. The selected filter is not reset, and later calls return early
     * until both setters are called again.
     */
    public void release() {
        filterObject = null;
        selectedFilter = null;
        graphicBitmapFilter = null;
    }

    public void setCloseButtonEnabled(boolean enabled) {
        // GONE also frees the space the button took in the layout.
        closeButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setDimBehind(boolean dimBehind) {
        this.dimBehind = dimBehind;
    }

    public void setFilterObject(GraphicBitmapObject filterObject) {
        // Only stores the reference; the label and preview change only after restoreSelection or a
        // picker choice.
        this.filterObject = filterObject;
    }

    public void setGraphicBitmapFilter(BitmapEffect filter) {
        graphicBitmapFilter = filter;
    }

    public void setOnEventListener(FilterListener listener) {
        eventListener = listener;
    }

}
