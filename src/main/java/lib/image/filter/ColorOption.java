package lib.image.filter;

import filter.FilterParameter;

/**
 * A colour parameter. Flag bits: 1 the eyedropper may pick from the photo, 2 alpha can be edited,
 * 4 the colour is picked by tapping the photo (picker mode), 8 picking shows the original photo.
 */
public class ColorOption extends FilterParameter {
    private final int flags;
    private int color;

    public ColorOption(String key, String label, int color, int flags) {
        super(key, label);
        // Stored as given, alpha included, whether or not alpha editing is enabled.
        this.color = color;
        // The flags are fixed at construction; only the colour can change.
        this.flags = flags;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isEyedropperAllowed() {
        return (flags & 1) != 0;
    }

    public boolean isAlphaEnabled() {
        return (flags & 2) != 0;
    }

    public boolean isColorPickerMode() {
        return (flags & 4) != 0;
    }

    public boolean isPickerEnabled() {
        return (flags & 8) != 0;
    }
}
