/*
 * Chains several batch tasks into one. Each row of the vertical container built in onRun holds a
 * task's label and a remove button, with the row's BatchHistoryPanel as its view tag; the
 * container's tag points at the add button. Before running or saving, getTitle or syncChildren
 * rebuilds children from those tags in row order, and processItem then passes one decoded bitmap
 * through every child's processBitmap and saves the final result. pendingItem records the panel
 * whose dialog was opened last, so activity results reach it.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;

import java.util.ArrayList;

import app.core.CoreActivity;
import app.database.SettingsDatabase.PresetEntry;
import app.resources3.DrawableIds;
import app.resources3.ViewIds;
import app.stringkeys.ResourceUtils;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.ViewUtils;
import logging.Logger;

public class MultiTask extends BatchTask {

	/**
	 * Raw list of BatchTask in row order, rebuilt from the container as a whole rather than edited
	 * row by row.
	 */
	final ArrayList children = new ArrayList<>();
	BatchHistoryPanel pendingItem;

	public MultiTask(Context context, String name, String categoryTitle) {
		super(context, name, categoryTitle);
	}

	final void addRow(LinearLayout container, BatchHistoryPanel historyPanel) {
		Context context = container.getContext();
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setTag(historyPanel);
		container.addView(row);
		// Called after the row is added so the new row counts: adding the tenth row disables the
		// add button.
		updateAddButton(container);

		AppCompatButton label = ViewUtils.createPlainButton(context);
		label.setText(historyPanel.getEffect().getTag2());
		label.setOnClickListener(new RowClickListener(this, historyPanel, row, container));
		row.addView(label, new LinearLayout.LayoutParams(-1, -2, 1.0f));

		AppCompatImageButton removeButton = ViewUtils.createImageButton(context);
		removeButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.remove));
		removeButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				try {
					row.setTag(null);
				} catch (Exception e) {
					Logger.error(e);
				}
				ViewUtils.removeFromParent(row);
				updateAddButton(container);
			}
		});
		row.addView(removeButton);
	}

	final void restoreRows(Context context, LinearLayout container,
						   PresetEntry settings) {
		// N is capped at 10, the row limit; a preset whose N is 0 or missing leaves the current
		// rows untouched.
		int count = settings.getInt("N", 0);
		int limit = Math.min(count, 10);
		if (limit <= 0) {
			return;
		}
		int childCount = container.getChildCount();
		for (int i = 0; i < childCount; i++) {
			try {
				container.getChildAt(i).setTag(null);
			} catch (Exception e) {
				Logger.error(e);
			}
		}
		container.removeAllViews();
		PresetEntry rowSettings = new PresetEntry();
		for (int i = 0; i < limit; i++) {
			BatchTask task = BatchTaskInfo.createTaskByName(context, settings.getString("" + i, ""));
			// Names that no longer map to a task are skipped, so there can be fewer restored rows
			// than N.
			if (task == null) {
				continue;
			}
			BatchHistoryPanel panel = new BatchHistoryPanel(CoreActivity.requireCoreActivity(context));
			rowSettings.reset();
			// Copies back this row's keys, which BatchRunClickListener saved under the "i."
			// prefix.
			rowSettings.copyParams(settings, i + ".", null);
			panel.open(task, rowSettings);
			addRow(container, panel);
		}
	}

	private void chooseAndAddFile(ToolPanel panel, Context context) {
		View view = panel.createView(0);
		LinearLayout container = view.findViewById(ViewIds.taskList);
		BatchTaskOrderHelper.showTaskOrderDialog(context, true, new TaskLoadHandler(this, context, container));
	}

	@Override
	protected Bitmap processBitmap(Context context, EffectResult result, Bitmap inputBitmap) {
		return null;
	}

	@Override
	protected boolean processItem(Context context, EffectResult result) {
		Bitmap source = rotateBitmap(context, result, getMaxPixels());
		if (source == null) {
			return false;
		}
		result.width = source.getWidth();
		result.height = source.getHeight();
		// Each child gets this task's engine and the current bitmap; a bitmap that a child
		// replaces with a different result is recycled right away.
		for (BatchTask task : (ArrayList<BatchTask>) children) {
			if (isCancelled()) {
				break;
			}
			task.setEngine(getEngine());
			Bitmap next = task.processBitmap(context, result, source);
			if (next != source) {
				BitmapUtils.recycleBitmap(source);
			}
			if (next == null) {
				// A child that returns null fails the whole item, and its status text becomes this
				// task's status.
				setStatus(task.getStatusMessage(), task.getStatusDetail());
				return false;
			}
			source = next;
			// targetWidth and targetHeight are updated after each step, so after the loop they
			// describe the saved image.
			result.targetWidth = next.getWidth();
			result.targetHeight = next.getHeight();
		}
		try {
			if (!isCancelled()) {
				LBitmapCodec.saveBitmap(source, result.tempPath, result.settings.format2,
						result.settings.quality, result.settings.backgroundColor, result.settings.extraTags);
			}
		} catch (LException e) {
			setError(e, getString(260));
			return false;
		} finally {
			// The last bitmap is recycled whether or not saving succeeded.
			BitmapUtils.recycleBitmap(source);
		}
		return !isCancelled();
	}

	@Override
	public String[] getExtraPaths(ToolPanel panel) {
		// The first child with extra paths wins, and later children are not asked.
		for (BatchTask task : (ArrayList<BatchTask>) children) {
			String[] extraPaths = task.getExtraPaths(panel);
			if (extraPaths != null) {
				return extraPaths;
			}
		}
		return null;
	}

	@Override
	public String getTitle(ToolPanel panel) {
		children.clear();
		View view = panel.createView(0);
		LinearLayout container = view.findViewById(ViewIds.taskList);
		int childCount = container.getChildCount();
		if (childCount <= 0) {
			return getString(266);
		}
		StringBuilder sb = new StringBuilder();
		// Numbering follows the row position, so rows without a title leave gaps: titles on rows 1
		// and 3 give lines "#1 ..." and "#3 ...". If no child has a title the result is null.
		for (int i = 0; i < childCount; i++) {
			BatchHistoryPanel row = (BatchHistoryPanel) container.getChildAt(i).getTag();
			BatchTask task = row.getEffect();
			children.add(task);
			String title = task.getTitle(row);
			if (title != null) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append('#');
				sb.append(i + 1);
				sb.append(' ');
				sb.append(task.getTag2());
				sb.append(": ");
				sb.append(title);
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	@Override
	public void onRun(ToolPanel panel, Context context, boolean isPortrait) {
		ColorStateList tintList = ResourceUtils.getIconTint(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setId(ViewIds.taskList);
		layout.addView(container);
		LinearLayout toolbar = new LinearLayout(context);
		toolbar.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(toolbar);
		AppCompatImageButton addButton = ViewUtils.createImageButton(context);
		addButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.add, tintList));
		addButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				chooseAndAddFile(panel, context);
			}
		});
		toolbar.addView(addButton, new LinearLayout.LayoutParams(-1, -2, 1.0f));
		AppCompatImageButton runButton = ViewUtils.createImageButton(context);
		runButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.presets, tintList));
		// The presets button saves and restores the whole row list through BatchRunClickListener.
		runButton.setOnClickListener(new BatchRunClickListener(this, panel, context, container));
		toolbar.addView(runButton);
		// The add button is stored as the container's tag so that updateAddButton can reach it.
		container.setTag(addButton);
		panel.attachToView(layout);
	}

	@Override
	public void onActivityResult(ToolPanel panel, int requestCode, int resultCode, Intent data) {
		// Only the panel of the last opened row dialog gets the result.
		BatchHistoryPanel item = pendingItem;
		if (item != null) {
			try {
				item.forwardActivityResult(requestCode, resultCode, data);
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		for (BatchTask task : (ArrayList<BatchTask>) children) {
			task.onReset();
		}
	}

	@Override
	public void onAttached(ToolPanel panel) {
		super.onAttached(panel);
		View view = panel.createView(0);
		LinearLayout container = view.findViewById(ViewIds.taskList);
		int childCount = container.getChildCount();
		// Each row's task is attached with its own panel, and then the panel is cleared.
		for (int i = 0; i < childCount; i++) {
			BatchHistoryPanel row = (BatchHistoryPanel) container.getChildAt(i).getTag();
			row.getEffect().onAttached(row);
			row.clear();
		}
	}

	final void updateAddButton(LinearLayout container) {
		try {
			// 容器的 tag 是添加按钮，任务数达到 10 个时禁用
			((View) container.getTag()).setEnabled(container.getChildCount() < 10);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	final void syncChildren(ToolPanel panel) {
		View view;
		children.clear();
		view = panel.createView(0);
		LinearLayout container = view.findViewById(ViewIds.taskList);
		int childCount = container.getChildCount();
		for (int i = 0; i < childCount; i++) {
			BatchHistoryPanel row = (BatchHistoryPanel) container.getChildAt(i).getTag();
			children.add(row.getEffect());
		}
	}
}
