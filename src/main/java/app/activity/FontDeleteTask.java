/*
 * Deletes a chosen set of fonts and font folders on a background task and reports each item into a
 * progress dialog. showSelectionDialog lists folders, then fonts, with checkboxes. Confirming
 * passes the checked items to showDeleteDialog, which creates the task, shows a non-cancelable
 * progress dialog and starts the task. doInBackground deletes each item, counts successes and
 * failures, stores one message per item and publishes the item's index. onResult turns that index
 * into a percentage plus the stored message for the listener. The finish callbacks report the
 * counts and unlock the dialog's close button.
 */
package app.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.CoreActivity;
import app.fs.FileOps;
import app.resources3.DrawableIds;
import app.shape.FontFace;
import app.shape.FontLoader;
import app.stringkeys.ResourceUtils;
import app.storage.DeviceInfo;
import app.storage2.BackgroundTask;
import app.resources3.ColorIds;

import java.io.File;
import java.util.ArrayList;

import lib.exception.LException;
import lib.widget.AlertDialogController;
import lib.widget.ButtonBar;
import lib.widget.CheckableListAdapter;
import lib.widget.ProgressErrorView;
import lib.widget.ViewUtils;
import logging.Logger;

public class FontDeleteTask extends BackgroundTask {

	public interface ProgressListener {
		void onProgress(int percent, CharSequence message);
		void onFinished(int success, int fail, boolean cancelled);
	}

	private final Context context;
	/**
	 * Holds FontFace and File items; an item of any other type adds only a blank message and is
	 * counted as neither success nor failure.
	 */
	private final ArrayList files;
	/**
	 * One message per processed item, in the same order as files, so updateProgress can fetch the
	 * message by the published index.
	 */
	private final ArrayList messages;
	private final ProgressListener listener;
	private int successCount;
	private int failCount;
	private final int errorColor;
	private final String errorText;

	public FontDeleteTask(Context context, ArrayList files, ProgressListener listener) {
		super("FontDeleteTask");
		this.context = context;
		this.files = files;
		this.messages = new ArrayList(files.size());
		this.listener = listener;
		this.successCount = 0;
		this.failCount = 0;
		this.errorColor = ResourceUtils.getColor(context, ColorIds.ERROR);
		this.errorText = ResourceUtils.getString(context, 45);
	}

	@Override
	protected void doInBackground() {
		int count = files.size();
		for (int i = 0; i < count; i++) {
			Object item = files.get(i);
			SpannableStringBuilder msg = new SpannableStringBuilder();
			if (item instanceof FontFace) {
				FontFace face = (FontFace) item;
				msg.append(face.getLabel(context));
				// A null path counts as a failure without touching the disk.
				String path = FontFace.resolveFilePath(context, face.getKey());
				boolean deleted = false;
				if (path != null) {
					try {
						FileOps.deletePath(path);
						// The typeface is dropped from the loader only after deletePath returned;
						// if it throws, both this call and the success flag are skipped.
						FontLoader.getInstance().removeTypeface(face.getKey());
						deleted = true;
					}
					catch (LException e) {
						Logger.error(e);
					}
				}
				if (deleted) {
					successCount++;
				}
				else {
					failCount++;
					msg.append(" : ");
					msg.append(ResourceUtils.colorText(errorText, errorColor));
				}
			}
			else if (item instanceof File) {
				File dir = (File) item;
				msg.append(dir.getName());
				// Only directories are deleted; a File that is not a directory always counts as a
				// failure.
				boolean deleted = dir.isDirectory() && deleteRecursively(dir);
				if (deleted) {
					successCount++;
				}
				else {
					failCount++;
					msg.append(" : ");
					msg.append(ResourceUtils.colorText(errorText, errorColor));
				}
			}
			msg.append("\n\n");
			messages.add(msg);
			// Cancellation is checked after the message is stored but before publishing, so the
			// last item is counted but its progress is never reported.
			if (isCancelled()) break;
			publishResult(i);
		}
	}

	/**
	 * Deletes only the direct files of dir, then dir itself; a failing file is logged and the loop
	 * goes on. Cached typefaces are keyed as "*" + folder name + "/" + file name, for example
	 * "*Fonts/a.ttf", and files whose names start with a dot are deleted without touching the
	 * cache.
	 */
	private boolean deleteRecursively(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isFile()) {
					try {
						FileOps.deleteFile(child);
						String name = child.getName();
						if (!name.startsWith(".")) {
							FontLoader.getInstance().removeTypeface("*" + dir.getName() + "/" + name);
						}
					}
					catch (LException e) {
						Logger.error(e);
					}
				}
			}
		}
		// Fails when anything is left in dir, such as a subdirectory or a file that could not be
		// deleted, and the caller then counts a failure.
		return dir.delete();
	}

	@Override
	protected final void onCancelled() {
		super.onCancelled();
		listener.onFinished(successCount, failCount, true);
	}

	@Override
	protected final void onSuccess() {
		super.onSuccess();
		listener.onFinished(successCount, failCount, false);
	}

	@Override
	protected void onResult(Object result) {
		// The result is the Integer index published by doInBackground.
		updateProgress((Integer) result);
	}

	protected final void updateProgress(Integer index) {
		super.onResult(index);
		int i = index.intValue();
		// Percent comes from the zero-based index with integer division: index 2 of 4 items gives
		// (2+1)*100/4 = 75, and index 0 of 3 gives 33.
		int percent = ((i + 1) * 100) / files.size();
		listener.onProgress(percent, (CharSequence) messages.get(i));
	}

	// -- UX helpers -----------------------------------------------------------

	public static void showDeleteDialog(CoreActivity context, ArrayList files, AlertDialogController dialog, Runnable onDeleted) {
		AlertDialogController delDialog = new AlertDialogController(context);
		ProgressErrorView progressView = new ProgressErrorView(context);
		// Single-element arrays let the anonymous listeners share these values and change them.
		int[] success = {0};
		FontDeleteTask[] taskRef = {null};
		taskRef[0] = new FontDeleteTask(context, files, new ProgressListener() {
			@Override
			public void onProgress(int percent, CharSequence message) {
				progressView.appendLog(message);
				if (percent >= 0) {
					progressView.setProgress(percent);
				}
			}

			@Override
			public void onFinished(int s, int fail, boolean cancelled) {
				success[0] = s;
				// The success view is shown only when nothing failed and the run was not
				// cancelled; after that, the stop button is disabled and closing is allowed.
				progressView.showResult(fail == 0 && !cancelled);
				delDialog.setButtonEnabled(1, false);
				delDialog.setButtonEnabled(0, true);
				delDialog.setCancelable(true);
			}
		});
		FontDeleteTask[] task = taskRef;
		delDialog.setButtonText(1, ResourceUtils.getString(context, 52));
		delDialog.setButtonText(0, ResourceUtils.getString(context, 49));
		delDialog.setCancelable(false);
		delDialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
			@Override
			public void onClick2(AlertDialogController b, int buttonId) {
				if (buttonId == 1) {
					if (task[0] != null) {
						// Clearing the reference turns a second press, or the later close, into a
						// no-op.
						task[0].cancel();
						task[0] = null;
					}
				}
				else {
					b.dismiss3();
				}
			}
		});
		delDialog.setCloseListener(new AlertDialogController.OnCloseListener() {
			@Override
			public void onClose(AlertDialogController b) {
				if (task[0] != null) {
					task[0].cancel();
					task[0] = null;
				}
				// Closing releases the screen, dismisses the parent dialog and, 500 ms later, runs
				// onDeleted. It runs only if onFinished has already recorded at least one success
				// when the close happens.
				DeviceInfo.setKeepScreenOn(context, false);
				dialog.dismiss3();
				if (onDeleted != null && success[0] > 0) {
					new Handler(Looper.getMainLooper()).postDelayed(onDeleted, 500);
				}
			}
		});
		// While the task runs, only button 1, which cancels the task, is enabled, and the dialog
		// cannot be dismissed.
		delDialog.setButtonEnabled(1, true);
		delDialog.setButtonEnabled(0, false);
		delDialog.setCustomView(progressView);
		delDialog.setPercents(90, 90);
		delDialog.show();
		// Screen stays on while the task runs; it is released when the dialog's close listener
		// fires.
		task[0].start2();
		DeviceInfo.setKeepScreenOn(context, true);
	}

	public static void showSelectionDialog(CoreActivity context, ArrayList files, ArrayList folders, Runnable onDeleted) {
		AlertDialogController selDialog = new AlertDialogController(context);
		// Folders are added before files, so they appear first in the list.
		FileSelectionAdapter adapter = new FileSelectionAdapter(context, folders, files);
		RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(context);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(adapter);
		ButtonBar extra = new ButtonBar(context);
		extra.addImageButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts as a toggle: it checks every item when none are checked, and otherwise
				// unchecks them all.
				adapter.setAllChecked(!adapter.hasCheckedItems());
			}
		});
		selDialog.setButtonText(1, ResourceUtils.getString(context, 52));
		selDialog.setButtonText(0, ResourceUtils.getString(context, 75));
		selDialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
			@Override
			public void onClick2(AlertDialogController b, int buttonId) {
				if (buttonId == 0) {
					ArrayList checked = adapter.getCheckedItems();
					// Confirming with nothing checked does nothing; otherwise this dialog becomes
					// the parent that the delete dialog dismisses when it closes.
					if (checked.size() > 0) {
						showDeleteDialog(context, checked, b, onDeleted);
					}
				}
				else {
					b.dismiss3();
				}
			}
		});
		selDialog.setCustomView(recyclerView);
		selDialog.addExtraView(extra, true);
		selDialog.setSize(420, 0);
		selDialog.show();
	}

	/**
	 * Shows each font in its own typeface and each folder with a folder icon. Every branch sets
	 * both the typeface and the icon, so a reused checkbox never keeps values from an earlier
	 * item.
	 */
	private static class FileSelectionAdapter extends CheckableListAdapter {

		private final Drawable folderIcon;

		public FileSelectionAdapter(Context ctx, ArrayList folders, ArrayList files) {
			setEllipsize(TextUtils.TruncateAt.MIDDLE);
			addItems(folders, false);
			addItems(files, false);
			folderIcon = ResourceUtils.getDrawable(ctx, DrawableIds.FOLDER);
		}

		@Override
		protected String getItemText(Context ctx, Object item) {
			if (item instanceof FontFace) {
				return ((FontFace) item).getLabel(ctx);
			}
			else if (item instanceof File) {
				return ((File) item).getName();
			}
			// Items of any other type are shown with empty text.
			return "";
		}

		@Override
		protected void onBindCheckBox(Object item, CheckBox check) {
			if (item instanceof FontFace) {
				check.setTypeface(((FontFace) item).getTypeface(check.getContext()));
				check.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
			}
			else if (item instanceof File) {
				check.setTypeface(null);
				check.setCompoundDrawablesRelativeWithIntrinsicBounds(folderIcon, null, null, null);
			}
			else {
				check.setTypeface(null);
				check.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
			}
		}
	}
}
