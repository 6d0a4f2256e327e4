/*
 * Keeps settings as a string-to-string map and converts typed values to and from text. Each put
 * method stores a string form, and each get method returns the fallback when the key is absent.
 * For parsed types it also returns the fallback when parsing throws, and logs the error through
 * Logger.error. parse and addEncodedPair read name=value pairs with a small percent escape for %,
 * &, =, CR and LF, and serialize and serializeTo write the same escape. Pair order follows HashMap
 * iteration, so serialized order is not stable.
 */
package app.shape;

import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import logging.Logger;

public class ParamStore {

  /**
   * Raw HashMap whose keys and values are all strings; getters cast values to String.
   */
  private final HashMap values;

  /**
   * Undoes encode. "%25" is replaced last so an escaped percent is not read as the start of
   * another escape: "%253d" decodes to "%3d", not "=".
   */
  private static String decode(String value) {
    return value
        .replace("%0a", "\n")
        .replace("%0d", "\r")
        .replace("%3d", "=")
        .replace("%26", "&")
        .replace("%25", "%");
  }

  /**
   * "%" is escaped first so the percent signs added by the later replacements are not escaped
   * again.
   */
  private static String encode(String value) {
    return value
        .replace("%", "%25")
        .replace("&", "%26")
        .replace("=", "%3d")
        .replace("\r", "%0d")
        .replace("\n", "%0a");
  }

  public ParamStore() {
    this.values = new HashMap();
  }

  public void putSerializable(String key, FontFace value) {
    this.values.put(key, value.getKey());
  }

  public void putUri(String key, Uri value) {
    this.values.put(key, value != null ? value.toString() : "");
  }

  public void clear() {
    this.values.clear();
  }

  /**
   * Any integer above zero reads as true, so "2" is true and "0" or "-1" is false. Text such as
   * "true" throws, is logged and yields the fallback.
   */
  public boolean getBoolean(String key, boolean fallback) {
    boolean value = fallback;
    String raw = (String) this.values.get(key);
    if (raw != null) {
      try {
        value = Integer.parseInt(raw) > 0;
      } catch (Throwable t) {
        Logger.error(t);
      }
    }
    return value;
  }

  public float getFloat(String key, float fallback) {
    float value = fallback;
    String raw = (String) this.values.get(key);
    if (raw != null) {
      try {
        value = Float.parseFloat(raw);
      } catch (Throwable t) {
        Logger.error(t);
      }
    }
    return value;
  }

  public int getInt(String key, int fallback) {
    int value = fallback;
    String raw = (String) this.values.get(key);
    if (raw != null) {
      try {
        value = Integer.parseInt(raw);
      } catch (Throwable t) {
        Logger.error(t);
      }
    }
    return value;
  }

  public long getLong(String key, long fallback) {
    long value = fallback;
    String raw = (String) this.values.get(key);
    if (raw != null) {
      try {
        value = Long.parseLong(raw);
      } catch (Throwable t) {
        Logger.error(t);
      }
    }
    return value;
  }

  public Rect getRect(String key, Rect fallback) {
    Rect result = fallback;
    String raw = (String) this.values.get(key);
    if (raw != null) {
      try {
        String[] parts = raw.split(",");
        // Fewer than four comma-separated parts keep the fallback without logging; parts after the
        // fourth are ignored.
        if (parts.length >= 4) {
          result = new Rect(
              Integer.parseInt(parts[0]),
              Integer.parseInt(parts[1]),
              Integer.parseInt(parts[2]),
              Integer.parseInt(parts[3]));
        }
      } catch (Throwable t) {
        Logger.error(t);
      }
    }
    return result;
  }

  public RectF getRectF(String key, RectF fallback) {
    RectF result = fallback;
    String raw = (String) this.values.get(key);
    if (raw != null) {
      try {
        String[] parts = raw.split(",");
        if (parts.length >= 4) {
          result = new RectF(
              Float.parseFloat(parts[0]),
              Float.parseFloat(parts[1]),
              Float.parseFloat(parts[2]),
              Float.parseFloat(parts[3]));
        }
      } catch (Throwable t) {
        Logger.error(t);
      }
    }
    return result;
  }

  public String getString(String key, String fallback) {
    String value = fallback;
    String raw = (String) this.values.get(key);
    if (raw != null) {
      value = raw;
    }
    return value;
  }

  /**
   * A present but empty value yields a new empty map, not the fallback. Pairs without a name
   * before '=' are dropped.
   */
  public Map getMap(String key, Map fallback) {
    Map result = fallback;
    String raw = (String) this.values.get(key);
    if (raw != null) {
      HashMap map = new HashMap();
      for (String pair : raw.split("&")) {
        if (pair.length() > 0) {
          int split = pair.indexOf("=");
          if (split > 0) {
            String name = decode(pair.substring(0, split).trim());
            String value = decode(pair.substring(split + 1));
            map.put(name, value);
          }
        }
      }
      result = map;
    }
    return result;
  }

  public FontFace getSerializable(String key, FontFace fallback) {
    FontFace result = fallback;
    String raw = (String) this.values.get(key);
    if (raw != null) {
      try {
        result = FontFace.fromKey(raw);
      } catch (Throwable t) {
        Logger.error(t);
      }
    }
    return result;
  }

  /**
   * An empty string, which putUri stores for null, gives the fallback.
   */
  public Uri getUri(String key, Uri fallback) {
    Uri result = fallback;
    String raw = (String) this.values.get(key);
    if (raw != null) {
      if (raw.isEmpty()) {
        result = fallback;
      } else {
        try {
          result = Uri.parse(raw);
        } catch (Throwable t) {
          Logger.error(t);
          result = fallback;
        }
      }
    }
    return result;
  }

  /**
   * Needs at least one character before the first '='; any later '=' stays in the value. The name
   * is trimmed before decoding, the value is not.
   */
  public boolean addEncodedPair(String input) {
    boolean added = false;
    if (input.length() > 0) {
      int split = input.indexOf("=");
      if (split > 0) {
        String name = decode(input.substring(0, split).trim());
        String value = decode(input.substring(split + 1));
        this.values.put(name, value);
        added = true;
      }
    }
    return added;
  }

  /**
   * Replaces all current entries, so input without a valid pair leaves the store empty.
   */
  public void parse(String input) {
    this.values.clear();
    for (String pair : input.split("&")) {
      if (pair.length() > 0) {
        int split = pair.indexOf("=");
        if (split > 0) {
          String name = decode(pair.substring(0, split).trim());
          String value = decode(pair.substring(split + 1));
          this.values.put(name, value);
        }
      }
    }
  }

  public void remove(String key) {
    this.values.remove(key);
  }

  public String serialize() {
    StringBuilder builder = new StringBuilder();
    int index = 0;
    for (Map.Entry entry : (Set<Map.Entry>) this.values.entrySet()) {
      String key = (String) entry.getKey();
      String value = (String) entry.getValue();
      if (index > 0) {
        builder.append('&');
      }
      builder.append(encode(key));
      builder.append("=");
      builder.append(encode(value));
      index += 1;
    }
    return builder.toString();
  }

  /**
   * Separates pairs with newlines instead of '&'. Because encode escapes newlines, each line holds
   * exactly one pair in the form addEncodedPair reads.
   */
  public void serializeTo(StringBuilder output) {
    int index = 0;
    for (Map.Entry entry : (Set<Map.Entry>) this.values.entrySet()) {
      String key = (String) entry.getKey();
      String value = (String) entry.getValue();
      if (index > 0) {
        output.append('\n');
      }
      output.append(encode(key));
      output.append("=");
      output.append(encode(value));
      index += 1;
    }
  }

  public void putBoolean(String key, boolean value) {
    this.values.put(key, value ? "1" : "0");
  }

  public void putFloat(String key, float value) {
    this.values.put(key, "" + value);
  }

  public void putInt(String key, int value) {
    this.values.put(key, "" + value);
  }

  public void putLong(String key, long value) {
    this.values.put(key, "" + value);
  }

  public void putRect(String key, Rect value) {
    this.values.put(key, value.left + "," + value.top + "," + value.right + "," + value.bottom);
  }

  public void putRectF(String key, RectF value) {
    this.values.put(key, value.left + "," + value.top + "," + value.right + "," + value.bottom);
  }

  public void putString(String key, String value) {
    // Null is stored as an empty string, so getString then returns "" rather than the fallback.
    this.values.put(key, value != null ? value : "");
  }

  /**
   * Entries with a null name or value are skipped. The pairs are escaped here, and the whole
   * string is escaped again by serialize, so parse removes one level and getMap the other. For
   * example, {a: "x&y"} is stored as "a=x%26y" and serialized as "a%3dx%2526y".
   */
  public void putMap(String key, Map values) {
    StringBuilder builder = new StringBuilder();
    int index = 0;
    for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
      String name = (String) entry.getKey();
      String value = (String) entry.getValue();
      if (name != null && value != null) {
        if (index > 0) {
          builder.append("&");
        }
        builder.append(encode(name));
        builder.append("=");
        builder.append(encode(value));
        index += 1;
      }
    }
    this.values.put(key, builder.toString());
  }
}
