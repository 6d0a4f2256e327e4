/*
 * Media-picker screen that keeps a list of images and gives the toolbar two actions: sorting the
 * list, and running a batch task over every item in it. initContent creates the sort and batch
 * buttons and a BatchTaskController. The controller's result listener removes the items it reports
 * from the list, and updateContent enables both buttons only while the list has items. Choosing
 * "Share" in the batch dialog shares the items directly. Any other choice builds a task and gives
 * it to the controller's setup dialog together with all items. Activity results, restored
 * parameters, saved state and release are all forwarded to that controller, which initContent
 * creates.
 */
package app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import app.core.ActivityResult;
import picker.ImagePicker;
import app.provider.ShareDatabaseHelper;
import app.provider.ShareDatabaseHelper.ShareItem;
import app.resources3.DrawableIds;
import app.storage.StorageUtils;
import app.stringkeys.ResourceUtils;
import lib.widget.AlertDialogController;
import lib.widget.ErrorReports;

import java.io.File;
import java.util.ArrayList;

public class BatchActivity extends MediaPickerActivity {
    /**
     * Created in initContent; updateContent enables it only while the list is non-empty.
     */
    private ImageButton batchButton;

    private ImageButton sortButton;

    /**
     * Runs the configured batch task and receives the forwarded activity callbacks, so it must
     * exist before any of them arrive.
     */
    private BatchTaskController taskController;

    /**
     * Shares every item in the list, not only a selection. Items that already carry a Uri are
     * added as they are. Items known only by a path get their MIME type resolved and are counted,
     * because those need provider registration first.
     */
    private void shareSelected() {
        ArrayList fileEntries = getAllItems();
        ArrayList<ShareItem> shareData = new ArrayList<>();
        int count = 0;
        // getAllItems returns a raw list, so the entries are cast to FileEntry here.
        for (FileEntry entry : (ArrayList<FileEntry>) fileEntries) {
            Uri imageUri = entry.uri;
            if (imageUri != null) {
                shareData.add(new ShareItem(imageUri));
            } else {
                String imagePath = entry.path;
                // The file Uri is built only to look up the MIME type; the ShareItem itself is
                // built from the path.
                Uri imageFileUri = Uri.fromFile(new File(imagePath));
                String mimeType = StorageUtils.getMimeType(this, imageFileUri);
                if (mimeType == null) {
                    mimeType = "image/unknown";
                }
                shareData.add(new ShareItem(imagePath, mimeType));
                // Counts only path-based entries, so a list made entirely of Uri items skips the
                // provider insert below.
                count++;
            }
        }
        // Local files must be registered with the provider before they can be shared
        if (count > 0) {
            ShareDatabaseHelper database = ShareDatabaseHelper.getInstance();
            boolean success = database.insertDataList(shareData);
            // If registration fails, an error message is shown and nothing is shared.
            if (!success) {
                ErrorReports.showMessage(this, 0x194);
                return;
            }
        }
        ArrayList<Uri> uriList = new ArrayList<>();
        for (ShareItem item : shareData) {
            uriList.add(item.uri);
        }
        // A single wildcard image type is sent for the whole list, whatever type each item has.
        String mimeLabel = "image/*";
        ImagePicker.share(this, mimeLabel, uriList);
    }

    /**
     * Builds a four-item dialog whose indices 0 to 3 map to sort keys in "field:direction" form,
     * for example index 2 gives "time:asc".
     */
    private void showSortDialog() {
        AlertDialogController sortDialog = new AlertDialogController(this);
        String[] sortLabels = new String[4];
        sortLabels[0] = ResourceUtils.getString(this, 0xf0);
        sortLabels[1] = ResourceUtils.getString(this, 0xf1);
        sortLabels[2] = ResourceUtils.getString(this, 0xf2);
        sortLabels[3] = ResourceUtils.getString(this, 0xf3);
        sortDialog.setItems(sortLabels, -1);
        sortDialog.setItemListener(new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(AlertDialogController dialog, int which) {
                // The dialog is dismissed first. An index outside 0 to 3 only closes it and leaves
                // the order unchanged.
                dialog.dismiss3();
                if (which == 0) {
                    setSortOrder("name:asc");
                } else if (which == 1) {
                    setSortOrder("name:desc");
                } else if (which == 2) {
                    setSortOrder("time:asc");
                } else if (which == 3) {
                    setSortOrder("time:desc");
                }
            }
        });
        // The one button, at index 1, only closes the dialog.
        sortDialog.setButtonText(1, ResourceUtils.getString(this, 0x34));
        sortDialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                dialog.dismiss3();
            }
        });
        sortDialog.show();
    }

    private void showBatchDialog() {
        BatchTaskOrderHelper.showTaskOrderDialog(this, false, new BatchTaskOrderHelper.OnTaskSelectedListener() {
            @Override
            public void onTaskSelected(BatchTaskInfo taskInfo) {
                // The "Share" registry entry has no task class, so createTask would return null
                // for it; it is caught here by name instead.
                if ("Share".equals(taskInfo.getName())) {
                    shareSelected();
                } else {
                    BatchTask newTask = taskInfo.createTask(BatchActivity.this);
                    // null when reflective creation failed, in which case the choice does nothing.
                    if (newTask != null) {
                        ArrayList<FileEntry> items = getAllItems();
                        taskController.showSetupDialog(newTask, items);
                    }
                }
            }
        });
    }

    @Override
    protected void onPickedResult(int requestId, int resultCode, Intent data) {
        // Results from pickers started by a task's setup go back to the controller.
        taskController.forwardActivityResult(requestId, resultCode, data);
    }

    @Override
    protected void initContent() {
        sortButton = addToolButton(ResourceUtils.getDrawable(this, DrawableIds.ic_sort));
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSortDialog();
            }
        });
        batchButton = addToolButton(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_batch));
        batchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBatchDialog();
            }
        });
        taskController = new BatchTaskController(this);
        taskController.setListener(new ToolPanel.ResultListener() {
            @Override
            public void onResult(ArrayList items) {
                // Items the controller reports as finished are dropped from the list.
                removeItems(items);
            }
        });
        setSelectionEnabled(true);
    }

    @Override
    protected void releaseExtra() {
        taskController.release();
    }

    @Override
    protected void onRestoreParam(ActivityResult result) {
        taskController.onResultReceived(this, result);
    }

    @Override
    protected void onResumeExtra() {
    }

    @Override
    protected void onSaveExtra(Bundle outState) {
        taskController.saveState(outState);
    }

    @Override
    protected String getRequestTag() {
        return "Batch";
    }

    @Override
    protected String getStoreName() {
        return "batch";
    }

    @Override
    protected String getMimeTypeKey() {
        return ResourceUtils.getString(this, 216);
    }

    @Override
    protected void updateContent() {
        // Both actions need at least one item; for example, a count of 0 disables the sort and
        // batch buttons.
        boolean hasItems = getItemCount() > 0;
        sortButton.setEnabled(hasItems);
        batchButton.setEnabled(hasItems);
    }
}
