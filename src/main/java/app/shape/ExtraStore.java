/*
 * Keeps integer values per shape in a small map reached through getGroup; reads fall back and
 * writes do nothing when the shape has no store.
 */
package app.shape;

import java.util.HashMap;

public class ExtraStore {
  private final HashMap values;

  public static int getInt(BaseShape shape, String key, int fallback) {
    int value = fallback;
    ExtraStore extras = shape.getGroup();
    if (extras != null) {
      Object raw = extras.values.get(key);
      // A missing key or a value that is not an Integer leaves the fallback in place.
      if (raw instanceof Integer) {
        value = ((Integer) raw).intValue();
      }
    }
    return value;
  }

  public static void putInt(BaseShape shape, String key, int value) {
    ExtraStore extras = shape.getGroup();
    if (extras != null) {
      extras.values.put(key, value);
    }
  }

  public ExtraStore() {
    this.values = new HashMap(8);
  }
}
