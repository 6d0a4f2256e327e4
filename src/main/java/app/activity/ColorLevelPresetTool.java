/*
 * Renders color-level presets by turning a stored preset entry into level tables and running one
 * shared color-curve filter from a source bitmap into a target bitmap. The preset group string
 * selects which stored presets belong to this tool.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;

import app.curve.CurveUtils;
import app.database.SettingsDatabase;
import filter.ImageFilter;
import filter.ColorCurveFilterImpl;
import lib.exception.LException;
import logging.Logger;

public class ColorLevelPresetTool extends PresetTool {
    /**
     * Created once and reused for every preset, which is why applyPreset resets it before each
     * use.
     */
    private final ImageFilter colorCurveFilter;

    public ColorLevelPresetTool(Context context, String filterActivityName, String str) {
        super(context, filterActivityName, str);
        this.colorCurveFilter = new ColorCurveFilterImpl(context, "LColorCurveFilter", "Color Curve");
    }

    @Override // app.activity.PresetTool
    protected String getPresetGroup() {
        return "Filter.Color.Level.Values";
    }

    @Override // app.activity.PresetTool
    protected void applyPreset(Bitmap bitmap, Bitmap bitmap2, SettingsDatabase.PresetEntry presetEntry) {
        this.colorCurveFilter.reset();
        this.colorCurveFilter.setSize(bitmap.getWidth(), bitmap.getHeight());
        this.colorCurveFilter.prepare();
        this.colorCurveFilter.setParameter("initHistogram", Boolean.TRUE);
        // A null entry leaves the target bitmap untouched, and a failed apply is only logged, so
        // callers never see an error.
        if (presetEntry != null) {
            this.colorCurveFilter.setParameter("colorMap", CurveUtils.buildLevelTables(presetEntry));
            try {
                this.colorCurveFilter.apply(bitmap, bitmap2, false);
            } catch (LException e) {
                Logger.error(e);
            }
        }
    }
}
