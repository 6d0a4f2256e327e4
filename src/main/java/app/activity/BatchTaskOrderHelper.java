/*
 * Shows a dialog listing the batch tasks in a user-chosen order and hands the tapped task to the
 * listener. The saved order string is read from settings under a key that differs in multi-task
 * mode, and applyTaskOrder uses it to fill the ordered array that the list displays. The edit
 * button snapshots ordered into original and turns on dragging. Cancel copies the snapshot back,
 * save writes the comma-joined names under the same key, and reset (through ResetClickListener)
 * restores the filterTasks order and stores an empty string. While dragging is on, taps on items
 * do nothing.
 */
package app.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.SettingsDatabase;
import lib.widget.AlertDialogController;
import lib.widget.ArrayDataSource;
import lib.widget.ChoiceListAdapter;
import lib.widget.DividerView;
import lib.widget.ViewUtils;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;

public abstract class BatchTaskOrderHelper {
    public static void showTaskOrderDialog(Context context, boolean multi, final OnTaskSelectedListener listener) {
        // Single and multi-task modes keep separate saved orders; when nothing is saved, the empty
        // default goes to applyTaskOrder.
        String key = multi ? "Batch.MultiTask.TaskOrder" : "Batch.TaskOrder";
        SettingsDatabase settings = SettingsDatabase.getInstance();
        String taskOrderString = settings.getString(key, "");
        BatchTaskInfo[] allTasks = BatchTaskInfo.filterTasks(multi);
        // size, ordered and original are final because the click listeners below capture them, and
        // all three arrays have this same length.
        final int size = allTasks.length;
        final BatchTaskInfo[] ordered = new BatchTaskInfo[size];
        applyTaskOrder(taskOrderString, allTasks, ordered);
        final BatchTaskInfo[] original = new BatchTaskInfo[size];
        // The data source wraps ordered itself, so whatever the array holds is what the list shows
        // and what a tap returns.
        ArrayDataSource dataSource = new ArrayDataSource(ordered) {
            @Override
            public String formatItem(Context context, Object item) {
                return formatTask(context, (BatchTaskInfo) item);
            }

            public String formatTask(Context context, BatchTaskInfo task) {
                return task.getLabel(context);
            }
        };
        final AlertDialogController dialog = new AlertDialogController(context);
        final ChoiceListAdapter taskListAdapter = new ChoiceListAdapter(dataSource);
        taskListAdapter.setClickable(true);
        taskListAdapter.setOnItemClickListener(new ChoiceListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Taps are ignored in edit mode so that a drag can't pick a task; outside edit
                // mode the dialog closes before the listener runs.
                if (taskListAdapter.isDragEnabled()) {
                    return;
                }
                dialog.dismiss3();
                listener.onTaskSelected(ordered[position]);
            }
        });
        int iconSize = ResourceUtils.dpToPx(context, 64);
        int padding = ResourceUtils.getDimensionPixelSize(context, DimenIds.contentPadding);
        LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.END);
        buttonRow.setPadding(padding, 0, padding, 0);
        contentView.addView(buttonRow);
        final LinearLayout editActionRow = new LinearLayout(context);
        editActionRow.setOrientation(LinearLayout.VERTICAL);
        editActionRow.setPadding(padding, 0, padding, 0);
        editActionRow.setVisibility(View.GONE);
        contentView.addView(editActionRow);
        AppCompatImageButton editBtn = ViewUtils.createImageButton(context);
        editBtn.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.iconEdit));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonRow.addView(editBtn, iconLp);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Snapshots the current order so cancel can restore it; original holds nothing
                // useful until this runs.
                for (int i = 0; i < size; i++) {
                    original[i] = ordered[i];
                }
                taskListAdapter.setDragEnabled(true);
                taskListAdapter.notifyDataSetChanged();
                // Swaps the rows: the edit button hides and the cancel, reset and save row shows,
                // until one of those buttons swaps them back.
                buttonRow.setVisibility(View.GONE);
                editActionRow.setVisibility(View.VISIBLE);
            }
        });
        LinearLayout editRow = new LinearLayout(context);
        editRow.setOrientation(LinearLayout.HORIZONTAL);
        editRow.setGravity(Gravity.END);
        editActionRow.addView(editRow);
        LinearLayout.LayoutParams editBtnLp = new LinearLayout.LayoutParams(iconSize, ViewGroup.LayoutParams.WRAP_CONTENT);
        AppCompatImageButton cancelBtn = ViewUtils.createImageButton(context);
        cancelBtn.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.iconCancel));
        ViewUtils.setTooltipText(cancelBtn, ResourceUtils.getString(context, 52));
        editRow.addView(cancelBtn, editBtnLp);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < size; i++) {
                    // Undoes any drag made since edit was pressed; nothing is written to settings.
                    ordered[i] = original[i];
                }
                taskListAdapter.setDragEnabled(false);
                taskListAdapter.notifyDataSetChanged();
                buttonRow.setVisibility(View.VISIBLE);
                editActionRow.setVisibility(View.GONE);
            }
        });
        AppCompatImageButton resetBtn = ViewUtils.createImageButton(context);
        resetBtn.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.iconReset));
        ViewUtils.setTooltipText(resetBtn, ResourceUtils.getString(context, 58));
        editRow.addView(resetBtn, editBtnLp);
        // Passes allTasks as ResetClickListener's original and buttonRow as its editRow. A
        // confirmed reset therefore copies the unsaved filterTasks order into ordered and shows
        // buttonRow again.
        resetBtn.setOnClickListener(new ResetClickListener(context, size, ordered, allTasks, taskListAdapter, buttonRow, editActionRow, key));
        AppCompatImageButton saveBtn = ViewUtils.createImageButton(context);
        saveBtn.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.iconSave));
        ViewUtils.setTooltipText(saveBtn, ResourceUtils.getString(context, 54));
        editRow.addView(saveBtn, editBtnLp);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves edit mode first, then stores the order that ordered holds at this moment.
                // The stored string is what applyTaskOrder reads the next time the dialog opens.
                taskListAdapter.setDragEnabled(false);
                taskListAdapter.notifyDataSetChanged();
                buttonRow.setVisibility(View.VISIBLE);
                editActionRow.setVisibility(View.GONE);
                SettingsDatabase db = SettingsDatabase.getInstance();
                String orderString = joinTaskNames(ordered);
                db.putString(key, orderString);
            }
        });
        TextView gravityTextView = ViewUtils.createGravityTextView(context, Gravity.CENTER_HORIZONTAL);
        gravityTextView.setText(ResourceUtils.getString(context, 178));
        gravityTextView.setPadding(0, ResourceUtils.dpToPx(context, 8), 0, 0);
        editActionRow.addView(gravityTextView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        DividerView dividerView = new DividerView(context);
        int dividerPadding = ResourceUtils.dpToPx(context, 4);
        dividerView.setPadding(0, dividerPadding, 0, dividerPadding);
        contentView.addView(dividerView);
        RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(taskListAdapter);
        taskListAdapter.attachToRecyclerView(recyclerView);
        // A weight of 1 lets the list take the height left under the button rows and the divider.
        LinearLayout.LayoutParams recyclerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
        contentView.addView(recyclerView, recyclerLp);
        String buttonLabel = ResourceUtils.getString(context, 52);
        dialog.setButtonText(1, buttonLabel);
        // The dialog's only button just closes it without choosing a task.
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dlg, int buttonId) {
                dlg.dismiss3();
            }
        });
        dialog.setCustomView(contentView);
        dialog.setSize(420, 0);
        dialog.show();
    }

    /**
     * Joins the task names with commas and no trailing separator. For example, tasks named A, B
     * and C give A,B,C, and an empty array gives an empty string.
     */
    public static String joinTaskNames(BatchTaskInfo[] tasks) {
        String result = "";
        for (int i = 0; i < tasks.length; i++) {
            String prefix = i > 0 ? "," : "";
            result = result + prefix + tasks[i].getName();
        }
        return result;
    }

    /**
     * Fills target from tasks following the saved order string. The ArgReorderer matches each task
     * by the name that keyOf returns, which is the same name joinTaskNames writes. The caller
     * passes a target of the same length as tasks.
     */
    public static void applyTaskOrder(String taskOrderString, BatchTaskInfo[] tasks, BatchTaskInfo[] target) {
        ArgReorderer reorderer = new ArgReorderer() {
            @Override
            public String keyOf(Object item) {
                return nameOf((BatchTaskInfo) item);
            }

            public String nameOf(BatchTaskInfo task) {
                return task.getName();
            }
        };
        reorderer.reorder(taskOrderString, tasks, target);
    }

    /**
     * Receives the task the user tapped, once, after the dialog is dismissed.
     */
    public interface OnTaskSelectedListener {
        void onTaskSelected(BatchTaskInfo task);
    }
}
