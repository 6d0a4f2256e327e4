/*
 * Holds the values that fill template tokens such as {#name#} or {#yyyy#}, keyed by the token's
 * inner name. collectTokens lists the tokens with display labels, and ExifManager appends its own.
 * setName and merge add entries, and each getValues or copyValues call first rewrites the date and
 * time keys from the current clock. Every method that touches the map is synchronized on the
 * instance.
 */
package app.shape;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.exif.ExifManager;
import app.stringkeys.ResourceUtils;

public class TemplateValues {

  private final HashMap values;

  /**
   * Appends to tokens and labels in step, so the two lists stay index-aligned. The three month
   * tokens share one label and the two weekday tokens another, while the AM/PM label is a fixed
   * string rather than a resource.
   */
  public static void collectTokens(Context context, List tokens, List labels) {
    tokens.add("{#name#}");
    labels.add(ResourceUtils.getString(context, 81));
    tokens.add("{#date#}");
    labels.add(ResourceUtils.getString(context, 311));
    tokens.add("{#time#}");
    labels.add(ResourceUtils.getString(context, 312));
    tokens.add("{#yyyy#}");
    labels.add(ResourceUtils.getString(context, 179));
    tokens.add("{#mm#}");
    labels.add(ResourceUtils.getString(context, 180));
    tokens.add("{#mmm#}");
    labels.add(ResourceUtils.getString(context, 180));
    tokens.add("{#mmmm#}");
    labels.add(ResourceUtils.getString(context, 180));
    tokens.add("{#dd#}");
    labels.add(ResourceUtils.getString(context, 181));
    tokens.add("{#eee#}");
    labels.add(ResourceUtils.getString(context, 182));
    tokens.add("{#eeee#}");
    labels.add(ResourceUtils.getString(context, 182));
    tokens.add("{#hh#}");
    labels.add(ResourceUtils.getString(context, 183));
    tokens.add("{#h12#}");
    labels.add(ResourceUtils.getString(context, 183) + " (1-12)");
    tokens.add("{#mi#}");
    labels.add(ResourceUtils.getString(context, 184));
    tokens.add("{#ss#}");
    labels.add(ResourceUtils.getString(context, 185));
    tokens.add("{#ap#}");
    labels.add("AM/PM");
    ExifManager.addExifLabels(context, tokens, labels);
  }

  public TemplateValues() {
    this.values = new HashMap();
  }

  /**
   * All formats read one Date, so every field describes the same instant. Locale.US keeps month
   * names, weekday names and AM/PM in English whatever the device locale. For example, date gives
   * eight digits, mmm an abbreviated month name and h12 an unpadded hour from 1 to 12.
   */
  private void fillDateValues() {
    Date now = new Date();
    Locale locale = Locale.US;
    SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd", locale);
    SimpleDateFormat time = new SimpleDateFormat("HHmmss", locale);
    SimpleDateFormat yyyy = new SimpleDateFormat("yyyy", locale);
    SimpleDateFormat mm = new SimpleDateFormat("MM", locale);
    SimpleDateFormat mmm = new SimpleDateFormat("MMM", locale);
    SimpleDateFormat mmmm = new SimpleDateFormat("MMMM", locale);
    SimpleDateFormat dd = new SimpleDateFormat("dd", locale);
    SimpleDateFormat eee = new SimpleDateFormat("EEE", locale);
    SimpleDateFormat eeee = new SimpleDateFormat("EEEE", locale);
    SimpleDateFormat hh = new SimpleDateFormat("HH", locale);
    SimpleDateFormat h12 = new SimpleDateFormat("h", locale);
    SimpleDateFormat mi = new SimpleDateFormat("mm", locale);
    SimpleDateFormat ss = new SimpleDateFormat("ss", locale);
    SimpleDateFormat ap = new SimpleDateFormat("a", locale);
    this.values.put("date", date.format(now));
    this.values.put("time", time.format(now));
    this.values.put("yyyy", yyyy.format(now));
    this.values.put("mm", mm.format(now));
    this.values.put("mmm", mmm.format(now));
    this.values.put("mmmm", mmmm.format(now));
    this.values.put("dd", dd.format(now));
    this.values.put("eee", eee.format(now));
    this.values.put("eeee", eeee.format(now));
    this.values.put("hh", hh.format(now));
    this.values.put("h12", h12.format(now));
    this.values.put("mi", mi.format(now));
    this.values.put("ss", ss.format(now));
    this.values.put("ap", ap.format(now));
  }

  public synchronized void clear() {
    this.values.clear();
  }

  /**
   * Returns a snapshot with fresh date values, which later changes to this object do not affect.
   */
  public synchronized Map copyValues() {
    return new HashMap(getValues());
  }

  /**
   * Date keys are written on every read, so they replace any same-named entries added by merge.
   * After clear they are missing only until the next read.
   */
  public synchronized Map getValues() {
    fillDateValues();
    return this.values;
  }

  public synchronized void merge(ExifManager source) {
    if (source != null) {
      this.values.putAll(source.toMap());
    }
  }

  public synchronized void setName(String name) {
    this.values.put("name", name);
  }
}
