/*
 * Takes one GIF, splits it into frames the user can select, and saves the selected frames to a
 * folder. The PickerPolicy routes each pick to loadSourceFrames, which runs a GifFrameExtractTask
 * behind a modal dialog and swaps the picked entries for the collected frames when that dialog
 * closes. The export button opens showOptionsDialog. Its ConfirmClickListener checks the input
 * and, after confirmation, calls startExtraction, which runs a FrameSaveTask. loadTask and
 * extractTask track the running tasks for cancelLoad and cancelExtraction, and folder, name and
 * overwrite choice persist in SettingsDatabase.
 */
package app.activity;

import lib.widget.ErrorReports;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import app.core.ActivityResult;
import app.database.SettingsDatabase;
import app.filename.AppLinks;
import app.filename.FilenameTemplate;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.BaseProgressIndicator;
import app.resources3.DrawableIds;
import app.storage.DeviceInfo;
import app.storage.StorageUtils;
import app.stringkeys.ResourceUtils;
import app.storage2.BackgroundTask;
import app.storage2.FolderCleaner;
import app.storage2.TemplateFormatter;
import lib.widget.AlertDialogController;
import lib.widget.ComplexPickerButton;
import lib.widget.ProgressErrorView;
import lib.widget.ViewUtils;

public class ToolGifFrameActivity extends MediaPickerActivity {

	/**
	 * The key suffix depends on StorageFileChecker.SUPPORTED, so an overwrite choice saved in one
	 * mode is never read back in the other.
	 */
	private static final String OVERWRITE_PREF_KEY = "Tool.GifFrameExtractor" + (StorageFileChecker.SUPPORTED ? ".Overwrite2" : ".Overwrite");
	/**
	 * Fallback folder when none is saved, or when the saved one is a content URI while SAF is off.
	 */
	private static final String DEFAULT_OUTPUT_DIR = StorageUtils.getPublicStorageDir("output");

	private ImageButton extractButton;

	/**
	 * Null when no frame load is tracked; cancelLoad cancels and clears it.
	 */
	private GifFrameExtractTask loadTask;
	private FrameSaveTask extractTask;

	/**
	 * Display name of the picked GIF with tabs removed, or empty when none can be derived. It
	 * stays null until a GIF is loaded, which keeps the export button disabled, and it survives
	 * through the saved instance state.
	 */
	String srcFileName;

	/**
	 * Set by onPrepareDestroy so that onPauseExtra no longer queues the frame cache cleanup.
	 */
	private boolean destroyed = false;

	@Override
	protected void onPickedResult(int requestCode, int resultCode, Intent resultIntent) {
	}

	@Override
	protected String getStoreName() {
		return "gif-frame";
	}

	@Override
	protected String getMimeTypeKey() {
		return ResourceUtils.getString(this, 296);
	}

	@Override
	protected void initContent() {
		extractButton = addToolButton(ResourceUtils.getDrawable(this, DrawableIds.ic_export));
		extractButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOptionsDialog(getSelectedItems());
			}
		});
		extractButton.setEnabled(false);
	}

	@Override
	public void onPrepareDestroy() {
		destroyed = true;
		super.onPrepareDestroy();
	}

	@Override
	protected void onPauseExtra() {
		// Cleanup is queued only when the activity is finishing and onPrepareDestroy has not run
		// yet.
		if (isFinishing() && !destroyed) {
			FolderCleaner.getInstance().requestClean("cache:gif-frames");
		}
	}

	@Override
	protected void releaseExtra() {
		cancelLoad();
		cancelExtraction();
	}

	@Override
	public void onRestoreParam(ActivityResult result) {
		// A non-null folder returned under the request code FolderPickListener also uses is
		// stored, trimmed, as the default directory before the message is shown.
		String dir = FileChooser.getPathFromResult(this, result, 8000);
		if (dir != null) {
			SettingsDatabase.getInstance().putString("Tool.GifFrameExtractor.Directory", dir.trim());
			ErrorReports.showMessage(this, 396);
		}
	}

	@Override
	protected void onRestoreExtra(Bundle savedInstanceState) {
		srcFileName = savedInstanceState.getString("srcFilename");
	}

	@Override
	protected void onSaveExtra(Bundle outState) {
		outState.putString("srcFilename", srcFileName);
	}

	@Override
	protected void updateContent() {
		updateStartButton();
	}

	protected void updateStartButton() {
		// Needs both a loaded source (an empty name still counts) and at least one selected frame.
		extractButton.setEnabled(srcFileName != null && getSelectedCount() > 0);
	}

	@Override
	protected PickerPolicy createPolicy() {
		// The GIF is never loaded as-is, since canLoad is false; prepareItems turns it into frames
		// and onChanged re-evaluates the export button.
		return new PickerPolicy() {
			@Override
			public void prepareItems(Context ctx, ArrayList entries, Runnable done) {
				loadSourceFrames(entries, done);
			}

			@Override
			public void onChanged() {
				updateStartButton();
			}

			@Override
			public boolean canLoad() {
				return false;
			}

			@Override
			public String getMimeType() {
				return "image/gif";
			}
		};
	}

	private void loadSourceFrames(final ArrayList<FileEntry> entries, final Runnable doneCallback) {
		// Only the first picked entry is used; an empty list would throw here.
		FileEntry source = entries.get(0);
		Uri sourceUri = source.uri;
		// The name comes from the URI's display name, or else from an absolute path, so
		// "/sdcard/x.gif" gives "x.gif", while a relative path such as "x.gif" gives "".
		if (sourceUri != null) {
			srcFileName = StorageUtils.getDisplayName(this, sourceUri).replace("\t", "");
		} else if (source.path.startsWith("/")) {
			srcFileName = new File(source.path).getName().replace("\t", "");
		} else {
			srcFileName = "";
		}
		// Frames collected while the task runs; they replace the picked entries only when the
		// dialog closes.
		final ArrayList<FileEntry> resultFrames = new ArrayList<>();
		LinearLayout dialogContent = new LinearLayout(this);
		dialogContent.setOrientation(LinearLayout.VERTICAL);
		LinearLayout progressRow = new LinearLayout(this);
		progressRow.setOrientation(LinearLayout.HORIZONTAL);
		progressRow.setGravity(Gravity.CENTER_VERTICAL);
		dialogContent.addView(progressRow);
		BaseProgressIndicator progressBar = new CircularProgressIndicator(this);
		progressBar.setIndeterminate(true);
		progressRow.addView(progressBar, new LinearLayout.LayoutParams(-2, -2));
		final TemplateFormatter countFormatter = new TemplateFormatter(ResourceUtils.getString(this, 297));
		final TextView progressText = ViewUtils.createStartAlignedTextView(this);
		LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(-2, -2, 1f);
		textLp.setMarginStart(ResourceUtils.dpToPx(this, 4));
		progressRow.addView(progressText, textLp);
		final TextView errorText = ViewUtils.createStartAlignedTextView(this);
		dialogContent.addView(errorText);
		final Button helpButton = ViewUtils.createPlainButton(this);
		helpButton.setText(ResourceUtils.getString(this, 63));
		helpButton.setSingleLine(true);
		ViewUtils.setUnderline(helpButton, true);
		helpButton.setCompoundDrawablePadding(ResourceUtils.dpToPx(this, 4));
		helpButton.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourceUtils.getDrawable(this, DrawableIds.ic_help), null, null, null);
		helpButton.setBackgroundResource(DrawableIds.buttonBackground);
		LinearLayout.LayoutParams helpLp = new LinearLayout.LayoutParams(-2, -2);
		helpLp.gravity = Gravity.START;
		// Hidden until the task reports an error that carries an id for the FAQ link.
		helpButton.setVisibility(View.GONE);
		dialogContent.addView(helpButton, helpLp);

		final AlertDialogController dialog = new AlertDialogController(this);
		// While the load runs, only button 1 (stop) works and the dialog can't be cancelled.
		dialog.setButtonText(1, ResourceUtils.getString(this, 52));
		dialog.setButtonText(0, ResourceUtils.getString(this, 49));
		dialog.setCancelable(false);
		dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
			@Override
			public void onClick2(AlertDialogController dialogController, int which) {
				// Button 1 only cancels the task and leaves the dialog open; any other button
				// dismisses it.
				if (which == 1) {
					cancelLoad();
				} else {
					dialogController.dismiss();
				}
			}
		});
		dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
			@Override
			public void onClose(AlertDialogController dialogController) {
				// Runs on every close: it stops a load still running, clears keep-screen-on, and
				// copies resultFrames into the caller's list in place before signalling
				// completion. If no frame was delivered, entries ends up empty.
				cancelLoad();
				DeviceInfo.setKeepScreenOn(ToolGifFrameActivity.this, false);
				entries.clear();
				entries.addAll(resultFrames);
				doneCallback.run();
			}
		});
		dialog.setButtonEnabled(1, true);
		dialog.setButtonEnabled(0, false);
		dialog.setCustomView(dialogContent);
		dialog.show();
		// Cancels any earlier load before the field is overwritten, so at most one load task is
		// tracked.
		cancelLoad();
		loadTask = new GifFrameExtractTask(this, source, new GifFrameExtractTask.ExtractListener() {
			@Override
			public void onFrameReady(int frameIndex, FileEntry frameEntry) {
				// Null frames are skipped but still update the counter, e.g. frameIndex 3 puts
				// "#3" into the frameNumber placeholder.
				if (frameEntry != null) {
					resultFrames.add(frameEntry);
				}
				countFormatter.set("frameNumber", "#" + frameIndex);
				progressText.setText(countFormatter.format());
			}

			@Override
			public void onStateChanged(String errorMessage, final String errorId, boolean isSuccess) {
				// Any state report ends the busy phase: the progress row hides and button 0 takes
				// over from button 1.
				progressRow.setVisibility(View.GONE);
				dialog.setButtonEnabled(1, false);
				dialog.setButtonEnabled(0, true);
				// With no error message the dialog dismisses itself; with one it stays open and
				// becomes cancelable so the user can read it.
				if (errorMessage != null) {
					dialog.setCancelable(true);
					errorText.setText(errorMessage);
					if (errorId != null) {
						helpButton.setVisibility(View.VISIBLE);
						helpButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppLinks.openFaq(ToolGifFrameActivity.this, errorId);
							}
						});
					}
				} else {
					dialog.dismiss();
				}
			}
		});
		loadTask.start2();
		// The screen stays on during the load; onClose turns this off again.
		DeviceInfo.setKeepScreenOn(this, true);
	}

	private void cancelLoad() {
		// Reading the field once means the check and the cancel act on the same task; a second
		// call finds null and does nothing.
		BackgroundTask task = loadTask;
		if (task != null) {
			task.cancel();
			loadTask = null;
		}
	}

	private void cancelExtraction() {
		BackgroundTask task = extractTask;
		if (task != null) {
			task.cancel();
			extractTask = null;
		}
	}

	public void showOptionsDialog(ArrayList<FileEntry> selectedFrames) {
		// A one-element array, so FolderPickListener, FolderPathCallback and ConfirmClickListener
		// read and write the same chosen folder.
		final String[] dirs = { SettingsDatabase.getInstance().getString("Tool.GifFrameExtractor.Directory", DEFAULT_OUTPUT_DIR) };
		String name = SettingsDatabase.getInstance().getString("Tool.GifFrameExtractor.Filename", "{#name#}");
		boolean overwrite = SettingsDatabase.getInstance().getBoolean(OVERWRITE_PREF_KEY, false);
		ScrollView scrollRoot = new ScrollView(this);
		LinearLayout rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setFocusableInTouchMode(true);
		scrollRoot.addView(rootLayout);
		LinearLayout.LayoutParams fullWidthLp = new LinearLayout.LayoutParams(-1, -2);
		fullWidthLp.bottomMargin = ResourceUtils.dpToPx(this, 8);
		TextView dirLabel = ViewUtils.createPaddedTextView(this);
		dirLabel.setText(ResourceUtils.getString(this, 396));
		rootLayout.addView(dirLabel);
		final AppCompatButton dirButton = ViewUtils.createPlainButton(this);
		dirButton.setSingleLine(false);
		rootLayout.addView(dirButton, fullWidthLp);
		LinearLayout nameRow = new LinearLayout(this);
		nameRow.setOrientation(LinearLayout.HORIZONTAL);
		nameRow.setGravity(Gravity.CENTER_VERTICAL);
		rootLayout.addView(nameRow, fullWidthLp);
		TextInputLayout nameLayout = ViewUtils.createTextInputLayout(this);
		nameLayout.setHint(ResourceUtils.getString(this, 397));
		nameRow.addView(nameLayout, new LinearLayout.LayoutParams(-1, -2, 1f));
		EditText nameInput = nameLayout.getEditText();
		Objects.requireNonNull(nameInput);
		nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
		ViewUtils.setImeAction(nameInput, EditorInfo.IME_ACTION_DONE);
		nameInput.setSingleLine(true);
		nameInput.setText(name);
		ViewUtils.moveCursorToEndPosted(nameInput);
		ComplexPickerButton suffixPicker = new ComplexPickerButton(this);
		suffixPicker.setTurnOffEnabled(false);
		suffixPicker.setUseFormatNameForButtonText(true);
		// This single suffix item travels through ConfirmClickListener to FrameSaveTask.
		final ComplexPickerButton.PickerItem suffixItem = new ComplexPickerButton.PickerItem("_", 1, new ComplexPickerButton.NumericFormat());
		ComplexPickerButton.PickerItem[] suffixItems = { suffixItem };
		suffixPicker.setItems(suffixItems, "Tool.GifFrameExtractor.Suffix");
		nameRow.addView(suffixPicker);
		AppCompatImageButton addPlaceholderButton = ViewUtils.createImageButton(this);
		addPlaceholderButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_add));
		addPlaceholderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu is told that only name placeholders apply (no EXIF, size or numbers),
				// and a chosen tag is appended to the end of the name field.
				FilenameTemplate.showPlaceholderMenu(ToolGifFrameActivity.this, new FilenameTemplate.FilenameOptions() {
					@Override
					public boolean hasExif() {
						return false;
					}

					@Override
					public void setNumber(long time) {
					}

					@Override
					public boolean hasSize() {
						return false;
					}

					@Override
					public long getNumber() {
						return 0L;
					}

					@Override
					public boolean hasNumbers() {
						return false;
					}

					@Override
					public boolean hasName() {
						return true;
					}

					@Override
					public void insertPlaceholder(String tag) {
						nameInput.append(tag);
					}
				});
			}
		});
		nameRow.addView(addPlaceholderButton);
		final CheckBox overwriteCheckBox = ViewUtils.createCheckBox(this);
		overwriteCheckBox.setText(ResourceUtils.getString(this, 398));
		overwriteCheckBox.setChecked(overwrite);
		rootLayout.addView(overwriteCheckBox);
		// A saved content URI can't be used while SAF is disabled, so the default folder replaces
		// it.
		if (!AppSettings.isSafEnabled() && StorageHelper.isContentUri(dirs[0])) {
			dirs[0] = DEFAULT_OUTPUT_DIR;
		}
		dirButton.setText(StorageHelper.getDisplayPath(this, dirs[0]));
		// When the checker is unsupported, the overwrite box shows only for direct paths;
		// FolderPathCallback repeats this after each pick.
		if (!StorageFileChecker.SUPPORTED) {
			overwriteCheckBox.setVisibility(StorageHelper.isDirectPath(dirs[0]) ? View.VISIBLE : View.GONE);
		}
		dirButton.setOnClickListener(new FolderPickListener(this, this, dirs, dirButton, overwriteCheckBox));
		AlertDialogController dialog = new AlertDialogController(this);
		dialog.setButtonText(1, ResourceUtils.getString(this, 52));
		dialog.setButtonText(0, ResourceUtils.getString(this, 382));
		// The listener keeps the shared folder slot and the live widgets, so it reads their values
		// at click time.
		dialog.setButtonListener(new ConfirmClickListener(this, dirs, this, dirButton, nameInput, overwriteCheckBox, selectedFrames, suffixItem));
		dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
			@Override
			public void onClose(AlertDialogController dialogController) {
				// Saved on every close, whether or not an export started, so the next dialog
				// reopens with the same folder, name and overwrite choice.
				SettingsDatabase.getInstance().putString("Tool.GifFrameExtractor.Directory", dirs[0].trim());
				SettingsDatabase.getInstance().putString("Tool.GifFrameExtractor.Filename", nameInput.getText().toString().trim());
				SettingsDatabase.getInstance().putBoolean(OVERWRITE_PREF_KEY, overwriteCheckBox.isChecked());
			}
		});
		dialog.setCustomView(scrollRoot);
		dialog.setSize(460, 0);
		dialog.show();
	}

	final void startExtraction(String sourceName, ArrayList<FileEntry> frames, String saveDir, String outputName, ComplexPickerButton.PickerItem suffix, boolean overwrite, StorageFileChecker checker) {
		final ProgressErrorView errorView = new ProgressErrorView(this);
		final ToolGifFrameActivity self = this;
		errorView.setOnErrorHelpClickListener(new ProgressErrorView.ErrorHelpClickListener() {
			@Override
			public void onHelpClick(String errorId) {
				AppLinks.openFaq(self, errorId);
			}
		});

		AlertDialogController dialog = new AlertDialogController(this);
		// Same two-phase buttons as the load dialog: button 1 cancels while saving, and button 0
		// closes once the task finishes.
		dialog.setButtonText(1, ResourceUtils.getString(this, 52));
		dialog.setButtonText(0, ResourceUtils.getString(this, 49));
		dialog.setCancelable(false);
		dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
			@Override
			public void onClick2(AlertDialogController dialogController, int which) {
				if (which == 1) {
					cancelExtraction();
				} else {
					dialogController.dismiss();
				}
			}
		});
		dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
			@Override
			public void onClose(AlertDialogController dialogController) {
				// Cancels a task still running and clears the keep-screen-on flag set at the end
				// of this method.
				cancelExtraction();
				DeviceInfo.setKeepScreenOn(ToolGifFrameActivity.this, false);
			}
		});
		dialog.setButtonEnabled(1, true);
		dialog.setButtonEnabled(0, false);
		dialog.setCustomView(errorView);
		dialog.setPercents(90, 90);
		dialog.show();

		extractTask = new FrameSaveTask(this, sourceName, frames, saveDir, outputName, suffix, overwrite, checker, new FrameSaveTask.FrameSaveListener() {
			@Override
			public void onProgress(int progress, CharSequence message) {
				errorView.appendLog(message);
				// A negative progress only adds the log line and leaves the bar where it is.
				if (progress >= 0) {
					errorView.setProgress(progress);
				}
			}

			@Override
			public void onFinished(boolean cancelled, String message, boolean isSuccess) {
				// The message is used as the error id. The result flag is true only for a run that
				// was neither cancelled nor successful, e.g. cancelled=false and isSuccess=false
				// give true.
				errorView.setErrorId(message);
				errorView.showResult(!cancelled && !isSuccess);
				dialog.setButtonEnabled(1, false);
				dialog.setButtonEnabled(0, true);
				dialog.setCancelable(true);
			}
		});
		// The task is stored before it starts, so cancelExtraction can reach it from the dialog or
		// from releaseExtra.
		extractTask.start2();
		DeviceInfo.setKeepScreenOn(this, true);
	}

	@Override
	protected String getRequestTag() {
		return "Tool.GifFrameExtractor";
	}

	@Override
	protected boolean isSingleTaskActivity() {
		return true;
	}
}
