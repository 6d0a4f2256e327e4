/*
 * Batch tool that lets the user pick a stored preset from the group named by getPresetGroup and
 * applies it to each bitmap through the subclass's applyPreset. onRun attaches a button that opens
 * the preset picker, and choosing an item stores that preset and shows its name on the button. The
 * chosen preset's uid is written to settings under PresetId. When settings are removed, that id is
 * matched back against the stored presets to select the preset again.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import app.database.SettingsDatabase;
import app.database.SettingsDatabase.PresetEntry;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.widget.AlertDialogController;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;
import app.stringkeys.ResourceUtils;
import app.storage2.TemplateFormatter;

/**
 * Batch tool that applies a user-selected settings preset to each bitmap.
 */
public abstract class PresetTool extends BatchTask {
	
	private PresetEntry selectedPreset = null;
	
	public PresetTool(Context context, String name, String optionsName) {
		super(context, name, optionsName);
	}

	@Override
	public String getTitle(ToolPanel host) {
		// Returns a prompt string only while no preset is chosen, and null once one is.
		return selectedPreset==null ? ResourceUtils.getString(
				host.getContext(), 263) : null;
	}

	private void showPresetPicker(ToolPanel host, Context context) {
		final List<PresetEntry> opts
				= SettingsDatabase.getInstance().getPresets(getPresetGroup());
		// With no presets in the group, an error naming this tool's function path is shown instead
		// of an empty picker.
		if (opts.size() <= 0) {
			TemplateFormatter template = new TemplateFormatter(
					ResourceUtils.getString(host.getContext()
							, 264));
			template.set("functionPath", getTag2());
			LException e = new LException();
			e.setCode("batch-preset-error");
			ErrorReports.showError(context, template.format(), e, false);
			return;
		}
		AlertDialogController d = new AlertDialogController(context);
		d.setTitle2(getString(686));
		d.setButtonText(1, ResourceUtils.getString(
				context, 52));
		ArrayList<AlertDialogController.ListItem> items = new ArrayList<>();
		for (PresetEntry preset : opts) {
			items.add(new AlertDialogController.ListItem(preset.name));
		}
		d.setSingleChoiceItems(items, -1);
		d.setItemListener(new AlertDialogController.OnItemClickListener() {
			@Override
			public void onItemClick(AlertDialogController d
					, int which) {
				d.dismiss();
				Button button = (Button) host.createView(0);
				// The stored preset is what processBitmap later hands to applyPreset.
				selectedPreset = opts.get(which);
				button.setText(selectedPreset.name);
			}
		});
		d.setButtonListener(new AlertDialogController.OnButtonClickListener() {
			@Override
			public void onClick2(AlertDialogController d
					, int which) {
				d.dismiss();
			}
		});
		d.show();
	}

	protected abstract void applyPreset(Bitmap src, Bitmap dest
			, PresetEntry settings);
	protected abstract String getPresetGroup();

	@Override
	protected Bitmap processBitmap(
			Context context, EffectResult effect, Bitmap src) {
		// The output keeps the source's size and pixel config. If allocation fails, the error is
		// recorded and null is returned.
		effect.width = src.getWidth();
		effect.height = src.getHeight();
		Bitmap dest;
		try {
			dest = BitmapUtils.createBitmap(effect.width, effect.height
					, src.getConfig());
		} catch (LException e) {
			setError(e, null);
			return null;
		}
		// selectedPreset is passed unchanged, including null when no preset was picked.
		applyPreset(src, dest, selectedPreset);
		return dest;
	}
	@Override
	public void onSettingRemoved(PresetEntry settings) {
		// Cleared first, so an empty or unmatched PresetId leaves no preset selected.
		selectedPreset = null;
		String uid = settings.getString("PresetId", "");
		if (!uid.isEmpty()) {
			for (Object item : SettingsDatabase.getInstance().getPresets(getPresetGroup())) {
				PresetEntry preset = (PresetEntry) item;
				if (preset.uid.equals(uid)) {
					selectedPreset = preset;
					break;
				}
			}
		}
	}
	@Override
	public void onSettingApplied(PresetEntry settings) {
		// An empty string is stored when nothing is selected, and onSettingRemoved treats it as no
		// preset.
		settings.putString("PresetId"
				, selectedPreset!=null ? selectedPreset.uid : "");
	}

	@Override
	public void onRun(final ToolPanel host, final Context context, boolean batch) {
		Button button = ViewUtils.createButton(context);
		// The label falls back to the same prompt string as getTitle until a preset is chosen.
		button.setText(selectedPreset!=null ? selectedPreset.name
				: ResourceUtils.getString(host.getContext(), 263));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPresetPicker(host, context);
			}
		});
		host.attachToView(button);
	}
}
