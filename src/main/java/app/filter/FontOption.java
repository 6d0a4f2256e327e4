/*
 * Holds a font face as a filter parameter, which callers read and replace through the getter and
 * setter.
 */
package app.filter;

import app.shape.FontFace;
import filter.FilterParameter;

/**
 * A font parameter.
 */
public class FontOption extends FilterParameter {
    /**
     * Not final, so setFace can replace it.
     */
    private FontFace face;

    public FontOption(String key, String label, FontFace face) {
        super(key, label);
        this.face = face;
    }

    public FontFace getFace() {
        return face;
    }

    public void setFace(FontFace face) {
        this.face = face;
    }
}
