/*
 * Shows a modal dialog that browses the file system and hands one picked file to an
 * OnFileSelectedListener. show builds the dialog. Every later move (row tap, up button, popup
 * choice) goes through showDirectory. showDirectory runs loadDirectory through a BaseDialog; when
 * that dialog dismisses, it attaches a new FileListAdapter over the shared entries list and
 * updates the up button and the path label. loadDirectory writes currentDir and entries, and the
 * dismiss callback reads them. On Android 8 and later every loaded folder is clamped into
 * rootPath.
 */
package app.filebrowser;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import app.activity.ChooserPopup;

import app.storage.DeviceInfo;
import app.storage.StorageUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import lib.widget.AlertDialogController;
import lib.widget.BaseDialog;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;

import app.stringkeys.ResourceUtils;

import logging.Logger;

import app.resources3.DrawableIds;

public class FileChooserView implements AdapterView.OnItemClickListener {

	private final Context context;

	/**
	 * Folder whose contents are in entries. loadDirectory sets it, and it is also the key for
	 * saved scroll positions.
	 */
	private File currentDir = null;
	/**
	 * Set by show as a case-insensitive regex; null lists every file.
	 */
	private Pattern filterPattern = null;
	private ImageButton upButton;
	private AlertDialogController dialog;
	private ListView listView;
	private TextView pathText;
	private FileListAdapter adapter;
	private OnFileSelectedListener listener = null;

	/**
	 * FileItem rows, cleared and refilled by each loadDirectory; each adapter takes its own array
	 * copy.
	 */
	private final ArrayList entries = new ArrayList();
	/**
	 * Scroll positions per path, saved when entering a subfolder and restored when going up.
	 */
	private final ScrollStateCache scrollCache = new ScrollStateCache();

	// On Android 8+ browsing is restricted to the public storage dir; null means no restriction
	private final String rootPath = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? StorageUtils.getPublicStorageDir(null) : null;

	public FileChooserView(Context ctx) { this.context = ctx; }

	/**
	 * Canonicalizes path, clamps it into rootPath and rebuilds entries from the folder listing. It
	 * is synchronized on this instance, so two loads cannot interleave their writes to currentDir
	 * and entries.
	 */
	private synchronized void loadDirectory (String path) {
		currentDir = new File(StorageUtils.canonicalPath(path));

		// If rootPath is set, ensure currentDir is within it
		if (rootPath != null) {
			String currentPath = currentDir.getAbsolutePath();
			// Accepts rootPath itself or anything below it. With rootPath R, R/Music stays. R2/x
			// shares the prefix but has no separator after it, so it falls back to R, and so does
			// the parent of R.
			if (!currentPath.equals(rootPath) && !currentPath.startsWith(rootPath + "/")) {
				currentDir = new File(rootPath);
			}
		}

		entries.clear();

		File[] fileEntries;
		if (filterPattern != null) {
			fileEntries = currentDir.listFiles(new FileFilter() {
				@Override
				public boolean accept (File f) {
					// Folders always pass so they can still be entered. A file needs a match
					// anywhere in its name, so a filter of \.txt$ keeps Notes.TXT.
					if (f.isDirectory()) return true;
					return filterPattern.matcher(f.getName()).find();
				}
			});
		} else {
			fileEntries = currentDir.listFiles();
		}

		// listFiles gives null when the folder cannot be listed; entries then stays empty and the
		// list shows no rows.
		if (fileEntries != null) {
			for (File f : fileEntries) {
				if (f.isDirectory()) {
					// A trailing slash marks folders. Every row is selectable here, because files
					// are what this chooser returns.
					entries.add(new FileItem(f, f.getName() + "/", true));
				} else {
					entries.add(new FileItem(f, f.getName(), true));
				}
			}
			// Folders come before files, and names are compared case-insensitively in the context
			// locale.
			Collections.sort(entries, new FileComparator(ResourceUtils.getLocale(context)));
		}
	}

	/**
	 * Loads dir behind a BaseDialog that cannot be cancelled and shows the result when it
	 * dismisses. A null dir loads /. With preserveScrollState true, the scroll saved for the
	 * loaded folder is restored.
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
				// setItems copies entries into an array, so a later loadDirectory clearing the
				// list does not change the rows on screen.
				adapter.setItems(entries);
				// Runs after the items are set, keyed by currentDir as loadDirectory left it. That
				// may be the clamped rootPath rather than the requested dir.
				if (preserveScrollState) {
					// Going UP a folder: restore the saved scroll position of this folder.
					scrollCache.restoreScroll(listView, currentDir.getAbsolutePath());
				}
				// Going INTO a folder (preserveScrollState=false): keep new list at
				// the top (initial state). Returning to this level later will use
				// preserveScrollState=true and restore the saved position.
				if (currentDir.getAbsolutePath().equals(rootPath != null ? rootPath : "/"))
					upButton.setEnabled(false);
				else
					upButton.setEnabled(true);
				// Shows the canonical path loadDirectory resolved, not dir as passed in.
				pathText.setText(currentDir.getPath());
			}
		});
		sub.runInBackground(new Runnable() {
			@Override
			public void run () { loadDirectory((dir != null) ? dir.getAbsolutePath() : "/"); }
		});
	}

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
		} else {
			try { listener.onFileSelected(Uri.fromFile(file)); } catch (Exception ex) { Logger.error(ex); }
			dialog.dismiss3();
		}
	}

	/**
	 * Opens the chooser at path, or at the public storage folder when path is null or not
	 * absolute. allowCancel adds a button that reports onCancel.
	 */
	public void show (String path, String filter, boolean allowCancel, OnFileSelectedListener listener) {
		// Set before any load, since loadDirectory reads it.
		if (filter != null) filterPattern = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
		else filterPattern = null;
		this.listener = listener;

		dialog = new AlertDialogController(context);
		dialog.setButtonText(1, ResourceUtils.getString(context, 52));
		// Dismisses for any button index; only button 1 gets a label, and no selection is reported
		// through it.
		dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
			@Override
			public void onClick2 (AlertDialogController dialog, int which) { dialog.dismiss3(); }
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
		// Start ellipsis keeps the end of a long path, the current folder name, in view.
		pathText.setEllipsize(TextUtils.TruncateAt.START);

		LinearLayout.LayoutParams pathTextParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		pathTextParams.weight = 1.0f;
		pathTextParams.leftMargin = margin;
		pathTextParams.rightMargin = margin;

		horzLayout.addView(pathText, pathTextParams);

		// "Choose" path button
		ImageView chooseButton = ViewUtils.createImageButton(context);
		chooseButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.toolbar_browse));
		chooseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// A folder picked from the popup opens with a fresh scroll; the scroll of the
				// folder being left is not saved first.
				ChooserPopup.showChooserPopup(context, chooseButton, new ChooserPopup.ChoiceListener() {
					@Override
					public void onChosen (String path) { showDirectory(new File(path), false); }
				});
			}
		});
		horzLayout.addView(chooseButton);

		// File list view
		listView = ViewUtils.newListView(context);
		listView.setFastScrollEnabled(true);
		// Taps are handled by onItemClick against whichever adapter showDirectory attached last.
		listView.setOnItemClickListener(this);
		// Empty placeholder until the first load replaces it.
		adapter = new FileListAdapter();
		listView.setAdapter(adapter);

		LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT,
			1.0f);
		layout.addView(listView, listParams);

		if (allowCancel) {
			// Cancel button
			AppCompatButton cancelButton = ViewUtils.createPlainButton(context);
			cancelButton.setText(ResourceUtils.getString(context, 174));
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					// Read before dismiss3, because the close listener nulls the field and this
					// call still needs the listener.
					OnFileSelectedListener cb = FileChooserView.this.listener;
					dialog.dismiss3();
					try { cb.onCancel(); } catch (Exception ex) { Logger.error(ex); }
				}
			});
			LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			btnParams.topMargin = ResourceUtils.dpToPx(context, 4);
			btnParams.gravity = Gravity.END;

			layout.addView(cancelButton, btnParams);
		}

		dialog.setCustomView(layout);
		// Once closed, the filter, listener and dialog references are cleared.
		dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
			@Override
			public void onClose (AlertDialogController dialog) {
				filterPattern = null;
				FileChooserView.this.listener = null;
				FileChooserView.this.dialog = null;
			}
		});
		dialog.setPercents(100, 90);
		dialog.show();

		// Only absolute paths are used as given. The first load starts after the dialog is already
		// showing.
		File dir = (path != null && path.startsWith("/")) ? new File(path) : new File(StorageUtils.getPublicStorageDir(null));
		showDirectory(dir, false);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	public interface OnFileSelectedListener {

		void onFileSelected(Uri uri);

		/**
		 * Called only from the cancel button that show adds when allowCancel is true.
		 */
		void onCancel();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

}
