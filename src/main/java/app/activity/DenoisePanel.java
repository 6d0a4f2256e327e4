/*
 * Runs one image filter from the array built by FilterFactory as a batch step, and exposes the
 * filter's first parameter as a choice the user can change. processBitmap allocates an output
 * bitmap with the input's size and config, then sizes, prepares and applies the filter. Any
 * allocation or filter failure is passed to setError and yields null. onRun adds two buttons to
 * the parent panel, and tapping the second opens a single-choice dialog that writes the chosen
 * index back into the filter. onSettingApplied stores the filter key and serialized parameters in
 * a preset entry, and onSettingRemoved reads the parameters from such an entry into the same
 * filter.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.database.SettingsDatabase.PresetEntry;
import app.stringkeys.ResourceUtils;
import filter.ChoiceParam;
import filter.EntryUtils;
import filter.FilterParameter;
import filter.ImageFilter;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.widget.AlertDialogController;
import lib.widget.ViewUtils;
import app.filters.FilterFactory;
import logging.Logger;

public class DenoisePanel extends BatchTask {
    /**
     * This single instance holds the parameter values that the dialog edits, that the preset
     * methods write and read, and that processBitmap renders with.
     */
    private final ImageFilter filter;

    public DenoisePanel(Context context, String name, String key) {
        super(context, name, key);
        // Uses the filter at index 1 of the array returned by FilterFactory.
        filter = FilterFactory.createFilters(context)[1];
    }

    /**
     * Lists the labels of the first parameter's options with the current index preselected.
     * Picking an item closes the dialog, stores the index, and relabels the view returned by
     * parent.createView(1).
     */
    private void showParameterPicker(ToolPanel parent, Context context) {
        AlertDialogController dc = new AlertDialogController(context);
        dc.setButtonText(1, ResourceUtils.getString(context, 52));

        // Parameter 0 must be a ChoiceParam, or this cast throws ClassCastException.
        ChoiceParam choiceParam = (ChoiceParam) filter.getParam(0);
        ChoiceParam.ChoiceOption[] choices = choiceParam.getOptions();
        ArrayList<AlertDialogController.ListItem> list = new ArrayList<>();
        for (ChoiceParam.ChoiceOption choice : choices) {
            list.add(new AlertDialogController.ListItem(choice.label));
        }

        dc.setTitle2(choiceParam.getLabel());
        dc.setSingleChoiceItems(list, choiceParam.getSelectedIndex());
        dc.setItemListener(new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(AlertDialogController dc, int index) {
                dc.dismiss3();

                TextView button = (Button) parent.createView(1);
                // The index must be stored before getSelectedOption is read on the next line, or
                // the button would show the previous label.
                choiceParam.setSelectedIndex(index);
                button.setText(choiceParam.getSelectedOption().label);

            }
        });
        // The dialog button only closes the dialog and leaves the selection unchanged.
        dc.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dc, int which) {
                dc.dismiss3();
            }
        });

        dc.show();
    }

    @Override
    protected Bitmap processBitmap(Context context, EffectResult info, Bitmap inBitmap) {
        // The size is recorded in info before allocation, so info carries the dimensions even when
        // null is returned on failure.
        info.width = inBitmap.getWidth();
        info.height = inBitmap.getHeight();

        Bitmap outBitmap;
        try {
            outBitmap = BitmapUtils.createBitmap(info.width, info.height, inBitmap.getConfig());
        } catch (LException e) {
            setError(e, null);
            return null;
        }

        // The filter is resized and prepared on every call, so each bitmap gets filter state that
        // matches its own dimensions.
        filter.setSize(inBitmap.getWidth(), inBitmap.getHeight());
        filter.prepare();
        try {
            filter.apply(inBitmap, outBitmap, false);
        } catch (LException e) {
            // A filter failure is reported and no output is produced for this image.
            Logger.error(e);
            setError(e, null);
            return null;
        }

        return outBitmap;
    }

    @Override
    public void onSettingRemoved(PresetEntry setting) {
        String value;
        // Parses the string stored under the same key that onSettingApplied writes. Each of the
        // filter's parameters is then read from the parsed entry.
        value = setting.getString(("DenoiseFilterParameters"), "");
        PresetEntry params = new PresetEntry();
        params.parseData(value);

        // getParameters is cast unchecked to a list of FilterParameter.
        for (FilterParameter param : (List<FilterParameter>) filter.getParameters()) {
            EntryUtils.readParameter(params, param);
        }
    }

    @Override
    public void onSettingApplied(PresetEntry setting) {
        // The name and the parameter string go under two separate keys, and only the parameter key
        // is read back in onSettingRemoved.
        setting.putString(("DenoiseFilterName"), filter.getKey());

        PresetEntry params = new PresetEntry();
        for (FilterParameter param : (List<FilterParameter>) filter.getParameters()) {
            EntryUtils.writeParameter(params, param);
        }
        setting.putString(("DenoiseFilterParameters"), params.serializeData());
    }

    @Override
    public String getTitle(ToolPanel parent) {
        return null;
    }

    @Override
    public void onRun(ToolPanel parent, Context context, boolean isLast) {
        TextView label;
        label = ViewUtils.createPlainButton(context);
        label.setText(filter.getLabel());
        parent.attachToView(label);

        ChoiceParam choiceParam = (ChoiceParam) filter.getParam(0);
        androidx.appcompat.widget.AppCompatButton button;
        button = ViewUtils.createPlainButton(context);
        button.setText(choiceParam.getSelectedOption().label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showParameterPicker(parent, context);
            }
        });
        parent.attachToView(button);
    }

}
