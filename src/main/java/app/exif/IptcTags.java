/*
 * Holds a titled set of key and value pairs as two parallel lists, where add appends to both at
 * the same index.
 */
package app.exif;

import java.util.ArrayList;

public class IptcTags {
    public final String title;
    public final ArrayList keys = new ArrayList();
    public final ArrayList values = new ArrayList();

    public IptcTags(String title) {
        this.title = title;
    }

    public void add(String key, String value) {
        keys.add(key);
        values.add(value);
    }
}
