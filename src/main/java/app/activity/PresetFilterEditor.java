/*
 * Runs one chosen image filter over each bitmap of a batch task, optionally with a saved preset's
 * parameter values. The constructor orders the loaded filters by a stored order and keeps only
 * those with flag bit 0x1000. onRun adds a filter button and a preset button to the panel, and
 * bindRow refreshes them from the shared currentIndex and currentPreset. processBitmap reads those
 * two fields for each bitmap. onSettingApplied writes them into a settings entry, and
 * onSettingRemoved reads them back from one.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.database.SettingsDatabase;
import app.shape.TemplateValues;
import app.storage2.TemplateFormatter;
import app.stringkeys.ResourceUtils;
import filter.EntryUtils;
import filter.FilterParameter;
import filter.ImageFilter;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.widget.AlertDialogController;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;
import logging.Logger;

public abstract class PresetFilterEditor extends BatchTask {

    /**
     * Raw list of ImageFilter objects in stored order; currentIndex indexes into it.
     */
    private final ArrayList filters = new ArrayList();
    private final Paint paint;
    private final TemplateValues textMapBuilder = new TemplateValues();
    private int currentIndex = 0;
    /**
     * Null means the filter runs with its own parameters and no preset values are read in.
     */
    private SettingsDatabase.PresetEntry currentPreset = null;

    public PresetFilterEditor(Context context, String name, String tag, ImageFilter[] loadedFilters) {
        super(context, name, tag);

        // The order string is read from "<name>.FilterOrder" and defaults to empty.
        String order = SettingsDatabase.getInstance().getString(name + ".FilterOrder", "");
        ImageFilter[] sort = new ImageFilter[loadedFilters.length];
        ItemListHelper.sortByName(order, loadedFilters, sort);

        // Walks the sorted array for loadedFilters.length entries, so it relies on sortByName
        // filling each slot of sort.
        for (int i = 0; i < loadedFilters.length; i++) {
            ImageFilter filter = sort[i];
            int flags = filter.getFlags();
            if ((flags & 0x1000) != 0) {
                filters.add(filter);
            }
        }

        // Used only when a cropped region is copied out of the filter result, with antialiasing
        // and bitmap filtering on and dither off.
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(false);
        p.setFilterBitmap(true);
        paint = p;
    }

    /**
     * reset is true when the filter changes, which drops a preset that belonged to the previous
     * filter. The preset button is hidden for filters without presets. It shows the chosen
     * preset's name, or string 263 when none is chosen.
     */
    private void bindRow(ToolPanel panel, int index, boolean reset) {
        currentIndex = index;

        if (reset) {
            currentPreset = null;
        }
        ImageFilter filter = (ImageFilter) filters.get(index);
        boolean withPresets = filter.getPresetCount() > 0;

        TextView textView = (Button) panel.createView(0);
        textView.setText(filter.getLabel());

        Button presetSelector = (Button) panel.createView(1);
        presetSelector.setVisibility(withPresets ? View.VISIBLE : View.GONE);
        presetSelector.setText(
                currentPreset != null ? currentPreset.name : ResourceUtils.getString(panel.getContext(), 263));
    }

    private void showFilterMenu(final ToolPanel panel, Context context) {
        final AlertDialogController builder = new AlertDialogController(context);
        builder.setTitle2(getTag2());
        builder.setButtonText(1, ResourceUtils.getString(context, 52));

        ArrayList list = new ArrayList();
        int count = filters.size();
        for (int i = 0; i < count; i++) {
            ImageFilter filter = (ImageFilter) filters.get(i);
            list.add(new AlertDialogController.ListItem(filter.getLabel()));
        }

        // The current filter is pre-checked. Picking an item rebinds the row with reset true, even
        // if the same filter is picked again.
        builder.setSingleChoiceItems(list, currentIndex);
        builder.setItemListener(new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(AlertDialogController dialog, final int index1) {
                dialog.dismiss3();
                bindRow(panel, index1, true);
            }
        });
        builder.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                dialog.dismiss3();
            }
        });
        builder.show();
    }

    private void showPresetMenu(final ToolPanel panel, Context context) {

        // Presets are looked up under "<taskName>.<filterKey>". If there are none, an error is
        // shown naming a path such as "<tag> > <filter label>", and no dialog opens.
        final List presets = SettingsDatabase.getInstance().getPresets(getTaskName() + "." +
                ((ImageFilter) filters.get(currentIndex)).getKey());
        if (presets.size() <= 0) {
            TemplateFormatter formatter = new TemplateFormatter(
                    ResourceUtils.getString(panel.getContext(), 264));
            String path = getTag2() + " > " +
                    ((ImageFilter) filters.get(currentIndex)).getLabel();
            formatter.set("functionPath", path);
            LException exception = new LException();
            exception.setCode("batch-preset-error");
            ErrorReports.showError(context, formatter.format(), exception, false);
            return;
        }

        final AlertDialogController builder = new AlertDialogController(context);
        builder.setTitle2(getString(686));
        builder.setButtonText(1, ResourceUtils.getString(context, 52));

        ArrayList list = new ArrayList();
        int count = presets.size();
        for (int i = 0; i < count; i++) {
            SettingsDatabase.PresetEntry preset = (SettingsDatabase.PresetEntry) presets.get(i);
            list.add(new AlertDialogController.ListItem(preset.name));
        }

        // -1 leaves every preset unchecked.
        builder.setSingleChoiceItems(list, -1);
        builder.setItemListener(new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(AlertDialogController dialog, int index) {
                dialog.dismiss3();
                TextView textView = (Button) panel.createView(1);
                SettingsDatabase.PresetEntry preset = (SettingsDatabase.PresetEntry)
                        presets.get(index);
                // The chosen preset's values are read into the filter's parameters on every later
                // processBitmap call.
                currentPreset = preset;
                textView.setText(preset.name);
            }
        });
        builder.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                dialog.dismiss3();
            }
        });
        builder.show();
    }

    @Override
    protected Bitmap processBitmap(Context context, EffectResult effectResult,
                                   Bitmap bitmap) {
        // The result size starts as the input size and is replaced only when the filter returns a
        // crop rectangle.
        effectResult.width = bitmap.getWidth();
        effectResult.height = bitmap.getHeight();

        Bitmap temp;
        try {
            // Output goes into a separate bitmap with the input's size and config; if allocation
            // fails, the error is recorded and null is returned.
            temp = BitmapUtils.createBitmap(effectResult.width, effectResult.height,
                    bitmap.getConfig());
        } catch (LException e) {
            setError(e, null);
            return null;
        }
        ImageFilter filter = (ImageFilter) filters.get(currentIndex);
        // The filter is sized and prepared first, and only then are the preset's values read into
        // its parameters.
        filter.setSize(bitmap.getWidth(), bitmap.getHeight());
        filter.prepare();

        if (currentPreset != null) {
            for (FilterParameter p : (List<FilterParameter>) filter.getParameters()) {
                EntryUtils.readParameter(currentPreset, p);
            }
        }

        // Cleared for each bitmap so names and values from the previous image do not carry into
        // this one's textMap.
        textMapBuilder.clear();
        textMapBuilder.setName(effectResult.displayName);
        textMapBuilder.merge(getEngine());
        filter.setParameter("textMap", textMapBuilder.copyValues());

        Rect rect = null;
        try {
            // A filter failure is logged and reported, and the temp bitmap is released; a null
            // rect keeps the full temp bitmap.
            rect = filter.apply(bitmap, temp, false);
        } catch (LException e) {
            Logger.error(e);
            setError(e, null);
            BitmapUtils.recycleBitmap(temp);
            return null;
        }

        // A non-null rect crops the result. Example: rect (10,20)-(110,70) gives a 100x50 output,
        // with temp drawn at (-10,-20) so the rect's top-left lands at the origin. The input
        // bitmap is recycled only on this path.
        if (rect != null) {
            BitmapUtils.recycleBitmap(bitmap);
            int outW = rect.width();
            int outH = rect.height();
            Bitmap output;
            try {
                output = BitmapUtils.createBitmap(outW, outH, temp.getConfig());
            } catch (LException e) {
                setError(e, null);
                BitmapUtils.recycleBitmap(temp);
                return null;
            }
            Canvas canvas = new Canvas(output);
            BitmapUtils.drawBitmapAntiAlias(canvas, temp, -rect.left, -rect.top, paint, false);
            BitmapUtils.releaseCanvas(canvas);
            BitmapUtils.recycleBitmap(temp);
            effectResult.width = output.getWidth();
            effectResult.height = output.getHeight();
            temp = output;
        }
        return temp;
    }

    @Override
    public void onSettingRemoved(SettingsDatabase.PresetEntry result) {
        // Starts from the first filter with no preset. The stored filter key and preset uid are
        // then looked up; a key that is not found keeps index 0, and an empty or unknown uid keeps
        // the preset null.
        currentIndex = 0;
        currentPreset = null;
        String filterName = result.getString("FilterName", null);
        if (filterName != null) {
            int count = filters.size();
            for (int i = 0; i < count; i++) {
                ImageFilter filter = (ImageFilter) filters.get(i);
                if (filter.getKey().equals(filterName)) {
                    currentIndex = i;

                    String presetUid = result.getString("FilterPresetId", "");
                    if (!presetUid.isEmpty()) {
                        List list = SettingsDatabase.getInstance().getPresets(getTaskName() + "." +
                                ((ImageFilter) filters.get(currentIndex)).getKey());

                        Iterator iterator = list.iterator();
                        while (iterator.hasNext()) {
                            SettingsDatabase.PresetEntry entry =
                                    (SettingsDatabase.PresetEntry) iterator.next();
                            if (entry.uid.equals(presetUid)) {
                                currentPreset = entry;
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onSettingApplied(SettingsDatabase.PresetEntry preset) {
        // Counterpart of onSettingRemoved; an empty FilterPresetId means no preset was chosen.
        preset.putString("FilterName", ((ImageFilter) filters.get(currentIndex)).getKey());
        preset.putString("FilterPresetId", currentPreset != null ? currentPreset.uid : "");
    }

    @Override
    public String getTitle(ToolPanel panel) {

        ImageFilter filter = (ImageFilter) filters.get(currentIndex);
        // Filters with flag bit 0x400 never get a title.
        if ((filter.getFlags() & 0x400) != 0) {
            return null;
        }

        // Returns string 263 only when the filter has presets and none is chosen; in every other
        // case the title is null.
        boolean isEmpty = filter.getPresetCount() > 0;
        if ((isEmpty && currentPreset == null)) {
            return ResourceUtils.getString(panel.getContext(), 263);
        }
        return null;
    }

    @Override
    public void onRun(final ToolPanel panel, final Context context, boolean replay) {
        {
            // Opens the filter menu; its label is set by bindRow.
            TextView textView = ViewUtils.createPlainButton(context);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFilterMenu(panel, context);
                }
            });
            panel.attachToView(textView);
        }
        {
            Button editText = ViewUtils.createPlainButton(context);
            editText.setText("");
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPresetMenu(panel, context);
                }
            });
            panel.attachToView(editText);
        }

        // reset is false so a preset restored by onSettingRemoved is kept when the row is first
        // shown.
        bindRow(panel, currentIndex, false);
    }
}
