/*
 * Renders a color-curve preset into a target bitmap with one filter instance that is created once
 * and reused. Each call resets the filter, sizes it to the source, prepares it, and then feeds it
 * curve tables built from the preset before applying it.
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

public class ColorCurveFilter extends PresetTool {
   private final ImageFilter filter;

   public ColorCurveFilter(Context context, String name, String title) {
      super(context, name, title);
      this.filter = new ColorCurveFilterImpl(context, "LColorCurveFilter", "Color Curve");
   }

   @Override
   protected void applyPreset(Bitmap source, Bitmap target, SettingsDatabase.PresetEntry preset) {
      this.filter.reset();
      this.filter.setSize(source.getWidth(), source.getHeight());
      this.filter.prepare();
      // Set after prepare, which would otherwise clear it.
      this.filter.setParameter("initHistogram", Boolean.TRUE);
      // With no preset the filter is still prepared but never applied, so this method leaves
      // target untouched. A failed apply is logged rather than thrown to the caller.
      if (preset != null) {
         this.filter.setParameter("colorMap", CurveUtils.buildCurveTables(preset));
         try {
            this.filter.apply(source, target, false);
         } catch (LException e) {
            Logger.error(e);
         }
      }
   }

   @Override
   protected String getPresetGroup() {
      return "Filter.Color.Curve.Values";
   }
}
