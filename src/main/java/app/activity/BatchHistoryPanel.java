/*
 * Hosts a batch task's setting views and shows them in a scrollable dialog with two buttons,
 * saving the task's settings under a per-task history key. open binds the task and loads the first
 * preset stored under that key, or a new entry if there is none, wrapped in an OutputSettings. It
 * then lets the task attach, load those settings and run against this panel. Views passed to
 * attachToView are kept in order, and showDialog, which needs open first, moves them into its own
 * layout. On close, showDialog saves state and reports through BatchResultCallback whether the OK
 * path was taken; clear drops the views, the title view and the task.
 */
package app.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.core.CoreActivity;
import app.database.SettingsDatabase;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import lib.widget.AlertDialogController;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;
import app.stringkeys.ResourceUtils;

public class BatchHistoryPanel extends ToolPanel {
    /**
     * Views from attachToView, in the order added; open and clear empty the list, and showDialog
     * reparents each one into its layout.
     */
    private final ArrayList views = new ArrayList();
    private String historyKey;
	private OutputSettings historyAdapter;
	private SettingsDatabase.PresetEntry historyItem;
	private TextView titleView;

    public BatchHistoryPanel(CoreActivity context) {
       super(context);
    }

    public void attachToView(View view) {
        this.views.add(view);
    }

     /**
      * Returns the view at index, or null when index is out of range, e.g. index 2 with two views
      * stored gives null.
      */
     public View createView(int index) {
        return (index < 0 || index >= this.views.size()) ? null : (View)this.views.get(index);
     }

     /**
      * Has an effect only while titleView is set: success uses the accent color, otherwise the
      * primary text color.
      */
     public void onValueChanged(String message, boolean success) {
        if (this.titleView != null) {
            this.titleView.setText(message);
            this.titleView.setTextColor(ResourceUtils.getColor(this.getContext(), success ? androidx.appcompat.R.attr.colorAccent : android.R.attr.textColorPrimary));
        }
     }

      public void setActive(boolean active) {
      }

    public void onItemChanged(EffectResult result) {
    }

    public void clear() {
        this.views.clear();
        this.titleView = null;
        super.setEffect((BatchTask)null);
    }

    /**
     * The history key depends only on the task name, e.g. a task named "Resize" reads and later
     * saves presets under "Batch.TaskHistory.Resize".
     */
    public void open(BatchTask task, SettingsDatabase.PresetEntry presets) {
        super.setEffect(task);
        // Emptied before the task runs, so views from an earlier task are not shown again.
        this.views.clear();
        this.historyKey = "Batch.TaskHistory." + task.getTaskName();
       List presetList = SettingsDatabase.getInstance().getPresets(this.historyKey);
       // Only the first stored preset is used; with none, a fresh entry is created so that
       // saveEffectState has an entry to write into.
       this.historyItem = presetList.size() > 0 ? (SettingsDatabase.PresetEntry)presetList.get(0) : new SettingsDatabase.PresetEntry();
       this.historyAdapter = new OutputSettings(this.historyItem);
        task.attach(this, this.getMaxBytes());
        task.onSettingLoaded(this.historyItem);
        // The optional presets entry goes to onSettingRemoved only when it is non-null.
        if (presets != null) {
            task.onSettingRemoved(presets);
        }

        task.onRun(this, this.getHost(), false);
    }

     public void showDialog(BatchResultCallback callback) {
        final CoreActivity context = this.getHost();
        final BatchTask task = this.getEffect();
        ScrollView view = new ScrollView(context);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setFocusableInTouchMode(true);
        view.addView(layout);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; one params object with an 8dp bottom margin
        // is shared by every pane.
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = ResourceUtils.dpToPx(context, 8);
        Iterator iterator = this.views.iterator();

        while(iterator.hasNext()) {
            View pane = (View)iterator.next();
            // A View can have only one parent, so each pane is detached from any earlier layout
            // before adding; otherwise addView would throw.
            ViewUtils.removeFromParent(pane);
            layout.addView(pane, params);
        }

        // A one-element array lets the anonymous listeners set a value that the close listener
        // reads later.
        final boolean[] confirmed = new boolean[]{false};
        AlertDialogController dialog = new AlertDialogController(context);
        dialog.setTitle2(task.getTag2());
        dialog.setButtonText(1, ResourceUtils.getString(context, 75));
        dialog.setButtonText(0, ResourceUtils.getString(context, 49));
          dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            public void onClick2(AlertDialogController dialog, int button) {
                // Button 0 validates first: a non-null string from getTitle is shown as an error
                // and the dialog stays open.
                if (button == 0) {
                    String error = task.getTitle(BatchHistoryPanel.this);
                    if (error != null) {
                        ErrorReports.showError(context, error);
                        return;
                    }

                    confirmed[0] = true;
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }

            }
        });
         // The close listener also saves state and calls back with whether OK was pressed.
         dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
        public void onClose(AlertDialogController dialog) {
            // When OK was not accepted, getTitle is still called and its result ignored.
            if (!confirmed[0]) {
               task.getTitle(BatchHistoryPanel.this);
            }

            // State is saved on every close, whether or not OK was accepted.
            ToolPanel.saveEffectState(task, BatchHistoryPanel.this.historyAdapter, BatchHistoryPanel.this.historyKey, BatchHistoryPanel.this.historyItem);
            callback.onResult(confirmed[0]);
        }
        });
        dialog.setCustomView(view);
        dialog.setSize(460, 0);
        dialog.show();
    }

    public interface BatchResultCallback {
        void onResult(boolean confirmed);
    }
}
