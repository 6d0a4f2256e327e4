/*
 * Shows a modal dialog that browses folders and reports the chosen one as an absolute path through
 * an OnFolderSelectedListener. show builds the dialog. showDirectory runs loadDirectory behind a
 * BaseDialog and, when that dialog dismisses, installs a new FileListAdapter over the shared
 * entries list. Files are listed but disabled, so only folders can be entered. Button 0 returns
 * whatever folder is open. A toolbar button opens showCreateFolderDialog, which makes a subfolder
 * and moves into it. No root clamp is applied, so the up button stays usable until / is reached.
 */
package app.filebrowser;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import app.activity.ChooserPopup;

import app.storage.DeviceInfo;
import app.storage.StorageUtils;

import errno.Errno;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import lib.exception.LException;
import lib.widget.AlertDialogController;
import lib.widget.BaseDialog;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;
import lib.widget.ViewUtils;

import app.stringkeys.ResourceUtils;

import app.fs.FileOps;

import logging.Logger;

import app.resources3.DrawableIds;

public class FolderChooserView implements AdapterView.OnItemClickListener {

	private final Context context;

	/**
	 * Folder last loaded; it is the value button 0 reports and the key for saved scroll positions.
	 */
	private File currentDir = null;
	/**
	 * Case-insensitive regex from show, or null to list every file.
	 */
	private Pattern filterPattern = null;
	private ImageButton upButton;
	private AlertDialogController dialog;
	private ListView listView;
	private TextView pathText;
	private FileListAdapter adapter;
	private OnFolderSelectedListener listener = null;

	/**
	 * Rows refilled by each loadDirectory; each adapter keeps its own array copy.
	 */
	private final ArrayList entries = new ArrayList();
	/**
	 * Scroll positions saved on the way down and restored on the way up.
	 */
	private final ScrollStateCache scrollCache = new ScrollStateCache();

	public FolderChooserView (Context ctx) {
		this.context = ctx;
	}

	/**
	 * Canonicalizes path and rebuilds entries from its listing. It is synchronized on this
	 * instance, so loads cannot interleave their writes to currentDir and entries.
	 */
	private synchronized void loadDirectory (String path) {
		currentDir = new File(StorageUtils.canonicalPath(path));

		entries.clear();

		File[] fileEntries;
		if (filterPattern != null) {
			fileEntries = currentDir.listFiles(new FileFilter() {
				@Override
				public boolean accept (File f) {
					// Folders always pass so they can be entered. A file is kept only when the
					// filter finds a match in its name, and it is shown disabled either way.
					if (f.isDirectory()) return true;
					return filterPattern.matcher(f.getName()).find();
				}
			});
		} else {
			fileEntries = currentDir.listFiles();
		}

		// A folder that cannot be listed gives null here and leaves entries empty.
		if (fileEntries != null) {
			for (File f : fileEntries) {
				if (f.isDirectory()) {
					entries.add(new FileItem(f, f.getName() + "/", true));
				} else {
					// selectable false makes FileListAdapter.isEnabled report the row as disabled,
					// so the list delivers no taps on files.
					entries.add(new FileItem(f, f.getName(), false));
				}
			}
			// Folders come before files, and names are compared case-insensitively in the context
			// locale.
			Collections.sort(entries, new FileComparator(ResourceUtils.getLocale(context)));
		}
	}

	/**
	 * A null dir loads /. With preserveScrollState true, the scroll saved for the loaded folder is
	 * restored.
	 */
	private void showDirectory (final File dir, final boolean preserveScrollState) {
		BaseDialog sub = new BaseDialog(context);
		sub.setCancelable(false);
		sub.setDismissCallback(new BaseDialog.DismissCallback() {
			@Override
			public void onDismiss (BaseDialog dc) {
				// Attach a fresh adapter holding the loaded entries.
				adapter = new FileListAdapter();
				listView.setAdapter(adapter);
				// The adapter keeps an array copy, so the next load clearing entries leaves these
				// rows intact.
				adapter.setItems(entries);
				// Restored after the items are set, keyed by currentDir as loadDirectory resolved
				// it.
				if (preserveScrollState) {
					// Going UP a folder: restore the saved scroll position of this folder.
					scrollCache.restoreScroll(listView, currentDir.getAbsolutePath());
				}
				// Going INTO a folder (preserveScrollState=false): keep new list at
				// the top (initial state). Returning to this level later will use
				// preserveScrollState=true and restore the saved position.
				if (currentDir.getAbsolutePath().equals("/"))
					upButton.setEnabled(false);
				else
					upButton.setEnabled(true);
				// Shows the canonical path, which can differ from dir as passed in.
				pathText.setText(currentDir.getPath());
			}
		});
		sub.runInBackground(new Runnable() {
			@Override
			public void run () {
				loadDirectory((dir != null) ? dir.getAbsolutePath() : "/");
			}
		});
	}

	/**
	 * Only folders react. A readable one is entered after the scroll of the folder being left is
	 * saved, and an unreadable one shows message 29. The folder is chosen through the dialog's
	 * button 0, not a row tap.
	 */
	@Override
	public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getAdapter().getItem(position);
		File file = ((FileItem) item).file;

		if (file.isDirectory()) {
			if (file.canRead()) {
				// SAVE the state of the folder we're currently LEAVING
				// (currentDir is the folder whose contents are shown in listView).
				scrollCache.saveScroll(listView, currentDir.getAbsolutePath());
				showDirectory(file, false);
			} else {
				ErrorReports.showMessage(context, 29);
			}
		}
	}

	/**
	 * A path that is null or not absolute falls back to the public storage folder. filter limits
	 * which files appear but never hides folders.
	 */
	public void show (String path, String filter, OnFolderSelectedListener listener) {
		if (filter != null) filterPattern = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
		else filterPattern = null;
		this.listener = listener;

		dialog = new AlertDialogController(context);
		dialog.setButtonText(1, ResourceUtils.getString(context, 52));
		// Button 0 confirms the folder currently shown; button 1 only dismisses.
		dialog.setButtonText(0, ResourceUtils.getString(context, 64));
		dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
			@Override
			public void onClick2 (AlertDialogController dialog, int which) {
				// Reports currentDir, the folder last loaded, regardless of any row.
				if (which == 0) {
					dialog.dismiss3();
					// The listener is read from the field at tap time; the close listener clears
					// that field only once the dismiss has been delivered, and an exception is
					// logged.
					try { FolderChooserView.this.listener.onFolderSelected(currentDir.getAbsolutePath()); } catch (Exception ex) { Logger.error(ex); }
				} else {
					dialog.dismiss3();
				}
			}
		});

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		int margin = ResourceUtils.dpToPx(context, 2);
		// Up button is 64dp wide on screen tiers above 2, otherwise 48dp.
		int buttonSize = ResourceUtils.dpToPx(context, (DeviceInfo.getScreenTier(context) > 2) ? 64 : 48);

		LinearLayout horzLayout = new LinearLayout(context);
		horzLayout.setOrientation(LinearLayout.HORIZONTAL);
		horzLayout.setGravity(Gravity.CENTER_VERTICAL);

		layout.addView(horzLayout);

		// "Up" button
		upButton = ViewUtils.createImageButton(context);
		upButton.setMinimumWidth(buttonSize);
		upButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.toolbar_up));
		upButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// Pass true — we're going UP; restore the saved scroll for parentDir.
				showDirectory(currentDir.getParentFile(), true);
			}
		});
		horzLayout.addView(upButton);

		// Path display
		pathText = ViewUtils.createStartAlignedTextView(context);
		pathText.setSingleLine(true);
		// Start ellipsis keeps the current folder name, at the end of the path, in view.
		pathText.setEllipsize(TextUtils.TruncateAt.START);

		LinearLayout.LayoutParams pathTextParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

		pathTextParams.weight = 1.0f;
		pathTextParams.leftMargin = margin;
		pathTextParams.rightMargin = margin;

		horzLayout.addView(pathText, pathTextParams);

		// "Choose" path button
		final ImageView chooseButton = ViewUtils.createImageButton(context);
		chooseButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.toolbar_browse));
		chooseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// A popup choice jumps straight there with a fresh scroll; the folder being left
				// gets no saved scroll.
				ChooserPopup.showChooserPopup(context, chooseButton, new ChooserPopup.ChoiceListener() {
					@Override
					public void onChosen (String path) {
						showDirectory(new File(path), false);
					}
				});
			}
		});
		horzLayout.addView(chooseButton);

		// Create folder button
		AppCompatImageButton newFolderButton = ViewUtils.createImageButton(context);
		newFolderButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.toolbar_new_folder));
		newFolderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// Passes currentDir as it is at tap time; that folder becomes the parent of the
				// new one.
				showCreateFolderDialog(currentDir.getAbsolutePath());
			}
		});
		horzLayout.addView(newFolderButton);

		// File list view
		listView = ViewUtils.newListView(context);
		listView.setFastScrollEnabled(true);
		// Taps go to onItemClick against whichever adapter showDirectory attached last.
		listView.setOnItemClickListener(this);
		adapter = new FileListAdapter();
		listView.setAdapter(adapter);

		LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT,
			1.0f);
		layout.addView(listView, listParams);

		dialog.setCustomView(layout);
		dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
			@Override
			public void onClose (AlertDialogController dialog) {
				// On close the filter, listener and dialog references are dropped; a later show
				// sets them again.
				filterPattern = null;
				FolderChooserView.this.listener = null;
				FolderChooserView.this.dialog = null;
			}
		});
		dialog.setPercents(100, 90);
		dialog.show();

		// The first load starts after the dialog is already showing.
		File dir = (path != null && path.startsWith("/")) ? new File(path) : new File(StorageUtils.getPublicStorageDir(null));
		showDirectory(dir, false);
	}

	/**
	 * Asks for a name and creates path/name. On confirm it first makes sure path exists, then
	 * rejects an empty name or one that sanitizeFileName would change, then makes the folder and
	 * moves into it. Each failure shows a message and returns without dismissing, so the dialog
	 * stays open for another try.
	 */
	private void showCreateFolderDialog (final String path) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		final EditText nameField = ViewUtils.createNoSuggestionsEditText(context);
		nameField.setInputType(InputType.TYPE_CLASS_TEXT);
		ViewUtils.setImeAction(nameField, EditorInfo.IME_ACTION_DONE);
		nameField.setSingleLine(true);
		nameField.setMinimumWidth(ResourceUtils.dpToPx(context, 260));
		layout.addView(nameField);

		final AlertDialogController ccDialog = new AlertDialogController(context);
		ccDialog.setTitle2(ResourceUtils.getString(context, 229));
		ccDialog.setButtonText(1, ResourceUtils.getString(context, 52));
		ccDialog.setButtonText(0, ResourceUtils.getString(context, 49));
		ccDialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
			@Override
			public void onClick2 (AlertDialogController dialog, int which) {
				if (which == 0) {
					try {
						// Creates the parent and any missing ancestors; only an EEXIST failure is
						// tolerated, and any other errno reports message 231.
						FileOps.makeDirs(new File(path));
					} catch (final LException lx) {
						int errno = Errno.getErrnoOf(lx);
						if (errno != Errno.EEXIST) {
							ErrorReports.showError(context, 231, lx, false);
							return;
						}
					}
					// Trimmed first, so "  docs " becomes docs and a name of only spaces counts as
					// empty.
					String folderName = nameField.getText().toString().trim();
					// Accepted only if sanitizeFileName returns it unchanged, so any character it
					// would alter rejects the whole name instead of renaming it.
					if (folderName.isEmpty() || !folderName.equals(StorageUtils.sanitizeFileName(folderName))) {
						ErrorReports.showMessage(context, 230);
						return;
					}

					// Plain concatenation: path /x and name docs give /x/docs.
					String path_ = path + File.separator + folderName;
					try {
						// Creates just this folder; any failure reports message 231 and keeps the
						// dialog open.
						FileOps.makeDir(path_);
					} catch (final LException lx) {
						ErrorReports.showError(context, 231, lx, false);
						return;
					}
					dialog.dismiss3();
					// User is creating a sub-folder of currentDir and drilling in.
					// Save our current scroll for currentDir, then enter the new folder
					// with preserveScrollState=false so it starts on a fresh view.
					scrollCache.saveScroll(listView, currentDir.getAbsolutePath());
					showDirectory(new File(currentDir, folderName), false);
				} else {
					dialog.dismiss3();
				}
			}
		});
		ccDialog.setCustomView(layout);
		ccDialog.show();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	public interface OnFolderSelectedListener {

		/**
		 * Receives the absolute path of the folder that was open when button 0 was pressed.
		 */
		void onFolderSelected(String path);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

}
