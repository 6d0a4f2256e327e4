package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.core.ActivityResult;
import app.database.SettingsDatabase;
import lib.image.filter.ColorOption;
import filter.EntryUtils;
import filter.FilterParameter;
import filter.HueParameter;
import filter.ImageFilter;
import app.resources3.DrawableIds;
import lib.exception.LException;
import lib.widget.BaseDialog;
import lib.widget.ErrorReports;
import lib.widget.ProgressDialog;
import lib.widget.Toaster;
import lib.widget.ViewUtils;
import logging.Logger;
import app.stringkeys.ResourceUtils;

// Editor view for applying image filters to photos
public class FilterEditor implements FilterAdapter.OnFilterListener {
	private final Context context;
	private final EditorPanel host;

	private final LinearLayout rootLayout;
	private final FilterButtonBar previewView;
	private final FilterModeBar shapeToolbar;
	private final ImageButtonRow historyBar;
	private final FrameLayout viewerFrame;
	private final RecyclerView filterList;
	private final FilterAdapter filterAdapter;
	private final GridLayoutManager gridLayoutManager;
	private final LinearLayout sideBar;
	private final FrameLayout.LayoutParams sideLayoutParams;
	private final ImageButton hideButton;
	private final ImageButton toggleButton;

	private Parcelable savedState;
	private ImageFilter currentFilter;

	// Saves the filter's parameters to the history
	private void saveParameters(ImageFilter filter) {
		// A null filter is ignored, so callers can pass the current filter before any filter is
		// selected.
		if (filter == null)
			return;

		for (int i = 0; i < filter.parameterCount(); i++) {
			FilterParameter param = filter.getParam(i);
			if (param instanceof ColorOption) {
				// The history key is panel name, filter name and parameter key, for example
				// "Panel.Blur.Parameter.radius"; restoreParameters must build the same key.
				String key = host.getPanelName() + "." + filter.getKey() + ".Parameter." + param.getKey();
				List<SettingsDatabase.HistoryEntry> items = SettingsDatabase.getInstance().getHistory(key);
				int value = ((ColorOption) param).getColor();
				// Values are stored as decimal integer strings, matching the Integer.parseInt in
				// restoreParameters.
				SettingsDatabase.getInstance().addHistory(key, items, "" + value, 1);
			} else if (param instanceof HueParameter) {
				String key = host.getPanelName() + "." + filter.getKey() + ".Parameter." + param.getKey();
				List<SettingsDatabase.HistoryEntry> items = SettingsDatabase.getInstance().getHistory(key);
				int value = ((HueParameter) param).getValue();
				SettingsDatabase.getInstance().addHistory(key, items, "" + value, 1);
			}
		}
	}

	// Activates a filter by index and optionally restores a previous activity result.
	private void applyFilter(int index, ActivityResult r) {
		ImageFilter filter = filterAdapter.selectFilter(index);
		if (filter == null || (filter == currentFilter && r == null))
			return;

		if (currentFilter != null)
			currentFilter.reset();

		// Update the current filter and overlay object
		currentFilter = filter;
		// Bit 0x100 of the filter flags switches the photo view into enhanced mode; it is read
		// before the bitmap size is set, so it must depend only on the filter itself.
		host.getPhotoView().setEnhancedMode((currentFilter.getFlags() & 0x100) != 0);
		// The newly selected filter is reset before it gets the bitmap size, so it starts
		// without state left over from an earlier selection.
		currentFilter.reset();
		currentFilter.setSize(host.getPhotoView().getBitmapWidth(), host.getPhotoView().getBitmapHeight());
		host.getPhotoView().setOverlayObject(currentFilter.createOverlay(context));
		host.getPhotoView().setOverlayObjectEnabled(true);
		// History values are applied first, so parameters saved in the result bundle below
		// overwrite them when a result is being restored.
		restoreParameters(currentFilter);

		// Restore the activity result and scroll to the selected filter
		Runnable action = null;
		if (r != null) {
			shapeToolbar.restoreState(r.bundle, host.getPanelName() + ".FilterMode");

			String abbrev = r.bundle.getString(host.getPanelName() + ".Parameters", null);
			if (abbrev != null) {
				SettingsDatabase.PresetEntry preset = new SettingsDatabase.PresetEntry();
				preset.parseData(abbrev);
				for (FilterParameter param : currentFilter.getParameters())
					EntryUtils.readParameter(preset, param);
			}

			// Only results in request group 2030 are forwarded to the history bar, before
			// scrolling; any other result only scrolls to the filter.
			if (r.isSameRequestGroup(2030))
				action = new Runnable() {
					@Override
					public void run() {
						onActivityResult(r.requestCode, r.resultCode, r.data);

						// Jump to the selected position
						gridLayoutManager.scrollToPositionWithOffset(index, 0);
					}
				};
			else
				action = new Runnable() {
					// Jump to the selected position
					@Override
					public void run() {
						gridLayoutManager.scrollToPositionWithOffset(index, 0);
					}
				};
		}

		// Apply the selected filter
		applyFilterInternal(currentFilter, true, false, (r == null), action);
	}

	private void updateButtons() {
		boolean hasVisible = filterAdapter.isThumbnailVisible();
		toggleButton.setImageDrawable(
				ResourceUtils.getDrawable(context, hasVisible
						? DrawableIds.ICON_SIDEBAR_SHOWN
						: DrawableIds.ICON_SIDEBAR_HIDDEN));
		if (host.isPreviewMode()) {
			// In preview mode the reorder button is shown only while thumbnails are visible;
			// otherwise it is always shown.
			hideButton.setVisibility(hasVisible ? View.VISIBLE : View.GONE);
		} else {
			hideButton.setVisibility(View.VISIBLE);
		}
	}

	// Renders the filter preview for the current bitmap state
	private void showFilter(ImageFilter filter, boolean showHint) {
		applyFilterInternal(filter, false, showHint, true, null);
	}

	// Shared logic used when activating-applying a filter
	private void applyFilterInternal(ImageFilter filter, boolean shapeMode, boolean progress, boolean usePrimary, Runnable action) {
		// Render the filter preview for the current bitmap state
		boolean hasFlag = false;
		// Shape mode sets the mode flag and then renders in the background; without shape mode and
		// with progress off, the code also falls through to the background render.
		if (shapeMode) {
			// Apply the shape mode of the filter
			hasFlag = host.getPhotoView().setFilterMode(shapeToolbar.modeForInput(filter));
		} else {
			// With progress on, the filter is only prepared and rebound without re-rendering, so
			// the action runs at once instead of after a dialog.
			if (progress) {
				try {
					filter.prepare();
				} catch (Exception e) {
					// A failed prepare is logged and the rebind continues, so the bars still show
					// the filter.
					Logger.error(e);
				}
				historyBar.bindItems(host.getPanelName(), filter, shapeMode);
				previewView.setImageFilter(filter);

				host.getPhotoView().refreshFilter();
				if (action != null) {
					try {
						action.run();
					} catch (Exception e) {
						Logger.error(e);
					}
				}
				return;
			}
		}

		// Apply the filter in the background, then bind the result
		BaseDialog dialog = new BaseDialog(context);
		// Copied into a final local so the dismiss callback can read the flag result.
		final boolean finalHasFlag = hasFlag;
		dialog.setDismissCallback(new BaseDialog.DismissCallback() {
			// Callback invoked after the dialog is dismissed
			@Override
			public void onDismiss(BaseDialog dialog) {
				historyBar.bindItems(host.getPanelName(), filter, shapeMode);
				previewView.setImageFilter(filter);
				if (shapeMode) {
					shapeToolbar.applyFlags(filter);
					// Reads the filter that was applied, which stays valid even if another filter
					// was selected or the selection cleared while rendering.
					String msg = filter.getHelpText();
					if (msg != null) {
						// Show an informational message to the user
						Toaster.showToast(context, msg, 0);
					} else if (usePrimary && finalHasFlag) {
						// Show appropriate overlay hint if enabled for the current filter
						shapeToolbar.schedulePendingHint();
					}
				}

				// The action runs only after the dialog is dismissed, so scrolling and result
				// handling happen after rendering ends.
				if (action != null) {
					try {
						action.run();
					} catch (Exception e) {
						Logger.error(e);
					}
				}
			}
		});
		dialog.runInBackground(new Runnable() {
			// Long running operation to render the filter preview
			@Override
			public void run() {
				try {
					// Apply the selected filter to the photo view
					host.getPhotoView().applyFilter(filter);
				} catch (LException e) {
					// A render failure is reported and not rethrown, so the dismiss callback still
					// runs.
					ErrorReports.showError(host.getContext(), 45, e, true);
				}
			}
		});
	}

	// Resets the UI to its initial unselected state when no filter is active
	private void resetFilter() {
		filterAdapter.clearSelection();
		currentFilter = null;
		historyBar.reset();
	}

	// Creates the background UI, filter list and options panel
	public FilterEditor(EditorPanel parent, int sizeLimit) {
		context = parent.getContext();
		host = parent;

		ColorStateList colorList = ResourceUtils.getIconTint(context);

		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
		LinearLayout.LayoutParams fillWidth  = new LinearLayout.LayoutParams(-1, -2);
		LinearLayout.LayoutParams fillBoth   = new LinearLayout.LayoutParams(-1, -1);

		// rootLayout holds the button bar, the shape toolbar and the history bar
		rootLayout = new LinearLayout(context);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		parent.getPhotoBottomPanel().addView(rootLayout, fillWidth);

		previewView = new FilterButtonBar(context, new FilterButtonBar.ButtonListener() {
			@Override
			public void onButtonClick(int selectedIndex) {
				// Update the overlay based on which button was clicked
				handleUpdate(currentFilter.onButtonClick(selectedIndex));
			}
		});
		rootLayout.addView(previewView);

		// Add the shape editor panel
		shapeToolbar = new FilterModeBar(context, parent);
		rootLayout.addView(shapeToolbar, fillWidth);

		historyBar = new ImageButtonRow(context, new ImageButtonRow.Listener() {
			@Override
			public void onSelected(boolean editMode) {
				// Parameters are saved before re-rendering, so the history holds the values that
				// are shown.
				saveParameters(currentFilter);
				showFilter(currentFilter, editMode);
			}

			@Override
			public void onChanged(boolean primary, boolean clamped) {
				// Forward the colour picker state to the photo view
				host.getPhotoView().setColorPickerActive(primary, clamped);
			}
		});
		rootLayout.addView(historyBar, fillWidth);

		viewerFrame = new FrameLayout(context);
		parent.getBottomPanel().addView(viewerFrame, fillBoth);

		// Create the filter adapter
		filterAdapter = new FilterAdapter(context, sizeLimit, parent.getPanelName());
		filterAdapter.setListener(this); // triggered on item click and order change

		filterList = ViewUtils.createHorizontalRecyclerView(context);
		gridLayoutManager = new GridLayoutManager(context, 1);  // single span
		gridLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		filterList.setLayoutManager(gridLayoutManager);
		filterList.setScrollbarFadingEnabled(false);
		filterList.addItemDecoration(new ThumbnailCell.ItemSpacingDecoration(context));
		filterList.setAdapter(filterAdapter);

		FrameLayout.LayoutParams rvParams = new FrameLayout.LayoutParams(-1, -1);
		rvParams.topMargin = ResourceUtils.dpToPx(context, 1);
		// The end margin equals the side bar's minimum width, so the list never runs under the
		// side bar that is placed at the end.
		rvParams.setMarginEnd(ViewUtils.getMinWidth(context));  // allocate space for the side bar
		viewerFrame.addView(filterList, rvParams);

		// Create a vertical side bar for in-view buttons
		sideBar = new LinearLayout(context);
		sideBar.setOrientation(LinearLayout.VERTICAL);

		sideLayoutParams = new FrameLayout.LayoutParams(-2, -1);
		sideLayoutParams.gravity = Gravity.END;
		viewerFrame.addView(sideBar, sideLayoutParams);

		// Layout params shared by the side bar buttons
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, -1, 1.0f);

		// Create the reorder button at the top of the side bar
		hideButton = ViewUtils.createImageButton(context);
		hideButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ICON_HIDE_SIDEBAR, colorList));
		hideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				filterAdapter.reorderFilters(context);
			}
		});
		sideBar.addView(hideButton, buttonParams);

		// Create a toggle button for the thumbnail visibility
		toggleButton = ViewUtils.createImageButton(context);
		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The buttons are updated only when the adapter reports that the visibility
				// changed.
				if (filterAdapter.setThumbnailVisible(!filterAdapter.isThumbnailVisible())) {
					updateButtons();
				}
			}
		});
		sideBar.addView(toggleButton, buttonParams);
		updateButtons();
	}

	// Applies the update flags returned by the current filter
	private void handleUpdate(int flags) {
		// Enable or disable the overlay object depending on the filter's needs
		if ((flags & 8) != 0) {
			host.getPhotoView().setOverlayObjectEnabled(true);
		} else if ((flags & 0x10) != 0) {
			host.getPhotoView().setOverlayObjectEnabled(false);
		}

		// Refresh the button bar or reapply the current filter if requested
		if ((flags & 1) != 0) {
			previewView.setImageFilter(currentFilter);
		}
		// Bit 2 asks for a re-render; bit 4 picks progress mode for it.
		if ((flags & 2) != 0) {
			// Reapply the current filter
			showFilter(currentFilter, (flags & 4) != 0);
		}
	}

	// Restores the current filter's parameter from history
	private void restoreParameters(ImageFilter filter) {
		if (filter == null)
			return;

		for (int i = 0; i < filter.parameterCount(); i++) {
			FilterParameter param = filter.getParam(i);
			if (param instanceof ColorOption) {
				List<SettingsDatabase.HistoryEntry> items = SettingsDatabase.getInstance().getHistory(
						host.getPanelName() + "." + filter.getKey() + ".Parameter." + param.getKey());
				if (items.size() > 0) {
					try {
						((ColorOption)param).setColor(Integer.parseInt(items.get(0).data));
					} catch (Exception e) {
						Logger.error(e);
					}
				}
			} else if (param instanceof HueParameter) {
				List<SettingsDatabase.HistoryEntry> items = SettingsDatabase.getInstance().getHistory(
						host.getPanelName() + "." + filter.getKey() + ".Parameter." + param.getKey());
				if (items.size() > 0) {
					try {
						((HueParameter)param).setValue(Integer.parseInt(items.get(0).data));
					} catch (Exception e) {
						Logger.error(e);
					}
				}
			}
		}
	}

	// Refreshes the overlay object for the currently selected filter
	public void refreshOverlay() {
		Bitmap image = host.getPhotoView().getBitmap();
		// currentFilter and the bitmap must both be set; the flags use the same bit meanings as
		// handleUpdate, minus bit 1.
		int flags = currentFilter.syncParams(image.getWidth(), image.getHeight());

		// Enable or disable the overlay object depending on the filter
		if ((flags & 8) != 0) {
			host.getPhotoView().setOverlayObjectEnabled(true);
		} else if ((flags & 0x10) != 0) {
			host.getPhotoView().setOverlayObjectEnabled(false);
		}

		// Reapply the current filter
		if ((flags & 2) != 0) {
			showFilter(currentFilter, (flags & 4) != 0);
		}
	}

	// Saves the current scroll position of the filter list
	public void onPause() {
		// The scroll state is kept until the next setBitmap, which restores it and clears it once.
		savedState = gridLayoutManager.onSaveInstanceState();
		filterAdapter.setPreviewEnabled(false);
		historyBar.reset();

		shapeToolbar.hide();
		shapeToolbar.persistLastChoices(null);
	}

	// Saves the current filter state for persistence
	public void saveState(Bundle outState) {
		if (currentFilter != null) {
			outState.putString(host.getPanelName() + ".Name", currentFilter.getKey());
			SettingsDatabase.PresetEntry preset = new SettingsDatabase.PresetEntry();
			for (FilterParameter param : currentFilter.getParameters())
				EntryUtils.writeParameter(preset, param);
			// Stored under ".Parameters", which applyFilter reads back when a result is restored.
			outState.putString(host.getPanelName() + ".Parameters", preset.serializeData());
			shapeToolbar.saveState(outState, host.getPanelName() + ".FilterMode");
		}
	}
	
	// Updates the bounds of the current filter and reapplies it
	public void onSizeChanged(int width, int height) {
		if (currentFilter != null) {
			// Only filters that need the bitmap get new bounds and a re-render; others ignore size
			// changes.
			if (currentFilter.needsPoint()) {
				// Reapply the current filter with the new bounds
				currentFilter.setSelection(new int[]{width, height});
				showFilter(currentFilter, false);
			}
		}
	}
	
	// Switches the filter list between horizontal and vertical layout
	public void setExpanded(boolean expanded) {
		if (expanded) {
			// Expanded mode uses one horizontal row; collapsed mode uses a three-column vertical
			// grid.
			int flag = filterAdapter.isThumbnailVisible() ? View.VISIBLE : View.GONE;
			hideButton.setVisibility(flag);
			sideLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			sideBar.setLayoutParams(sideLayoutParams);
			gridLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
			gridLayoutManager.setSpanCount(1);
			filterList.setHorizontalScrollBarEnabled(true);
			filterList.setVerticalScrollBarEnabled(false);
		} else {
			hideButton.setVisibility(View.VISIBLE);
			sideLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			sideBar.setLayoutParams(sideLayoutParams);
			gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
			gridLayoutManager.setSpanCount(3);
			filterList.setVerticalScrollBarEnabled(true);
			filterList.setHorizontalScrollBarEnabled(false);
		}
		filterAdapter.updateSizeClass(context);
	}

	// Restores a filter from a saved activity result
	public void restoreFilter(ActivityResult r) {
		String name = r.bundle.getString(host.getPanelName() + ".Name", null);
		Logger.debug(this, "restoreFilter: " + name);
		int index = filterAdapter.indexOfFilter(name);
		// An unknown or missing name gives a negative index, and the result is then ignored.
		if (index >= 0)
			applyFilter(index, r);
	}

	// Assigns a new bitmap to the editor and optionally restores an activity result
	public void setBitmap(final Bitmap bitmap, final ActivityResult r) {
		// The selection is cleared first, so applyFilter cannot skip the restored filter for being
		// equal to a stale currentFilter.
		resetFilter();
		if (savedState != null) {
			gridLayoutManager.onRestoreInstanceState(savedState);
			savedState = null;
		}

		// Restore the filter from the saved settings
		Runnable action = null;
		if (r != null) {
			action = new Runnable() {
				@Override
				public void run() {
					restoreFilter(r);
				}
			};
		}

		// Without a usable bitmap, nothing is rendered and the restore runs at once.
		if (bitmap == null || bitmap.isRecycled()) {
			filterAdapter.setPreviewEnabled(true);
			if (action != null) {
				try {
					action.run();
				} catch (Exception e1) {
					Logger.error(e1);
				}
			}
			return;
		}

		previewView.setImageFilter(null);

		shapeToolbar.loadState(host.getPanelName());
		// Filter 0 is the default; its mode is applied before rendering so the photo view matches
		// it.
		host.getPhotoView().setFilterMode(shapeToolbar.modeForInput(filterAdapter.getFilter(0)));
		host.getPhotoView().setFilterBrushMode(1);
		final Runnable pending = action;

		// Render the thumbnails in the background
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(ResourceUtils.getString(context, 501));
		dialog.setDismissCallback(new BaseDialog.DismissCallback() {
			// Callback triggered when the progress dialog finishes
			@Override
			public void onDismiss(BaseDialog dialog) {
				filterAdapter.setPreviewEnabled(true);
				// Bound here rather than in the background task because it touches views.
				historyBar.bindItems(host.getPanelName(), currentFilter, true);
				shapeToolbar.applyFlags(currentFilter);

				//Apply any remaining activity result callbacks
				if (pending != null) {
					try {
						pending.run();
					} catch (Exception e1) {
						Logger.error(e1);
					}
				}
			}
		});
		dialog.runInBackground(new Runnable() {
			// Long running operation to create filter renderers
			@Override
			public void run() {
				filterAdapter.renderThumbnails(bitmap);
				// currentFilter is set on the background thread; onFinished reads it after the
				// dialog finishes.
				currentFilter = filterAdapter.getFilter(0);
				try {
					// Apply the filter to the current bitmap
					host.getPhotoView().applyFilter(currentFilter);
				} catch (LException e) {
					ErrorReports.showError(host.getContext(), 45, e, true);
				}
			}
		});
	}

	@Override
	public void onOrderChanged() {
		ViewUtils.scrollToPositionVisible(filterList, filterAdapter.getSelectedIndex());
	}

	@Override
	public void onItemClick(int index) {
		applyFilter(index, null);
	}
	
	public void onBack() {
		host.saveToFile(null);
	}
	
	// Called when an activity returns a result
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		historyBar.onActivityResult(requestCode, resultCode, data);
	}

	public void onRequestResult(int requestCode) {
		historyBar.setMode(requestCode);
	}

	public void clearFilter() {
		resetFilter();
	}

	public void pauseParameters() {
		shapeToolbar.onHistoryChanged();
	}

	public void resumeParameters() {
		shapeToolbar.onReset();
	}
}
