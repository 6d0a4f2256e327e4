/*
 * Mutable event record: a type code plus a target string, a width and height, and three general
 * arguments, rendered as text by toString.
 */
package app.curve;

public class EditEvent {

    /**
     * The index is the event type code, so valid codes run from 0 (None) to 22 (Tap).
     */
    private static final String[] TYPE_NAMES = {
            "None",
            "ModeIn",
            "ModeOut",
            "BitmapLoaded",
            "BitmapChanged",
            "ZoomChanged",
            "ColorChanged",
            "FilterChanged",
            "FilterModeChanged",
            "FilterShapeChanged",
            "FilterBrushChanged",
            "OverlayController",
            "OverlayGraphicObjectChanged",
            "DrawingChanged",
            "PixelChanged",
            "CloneChanged",
            "CutoutChanged",
            "ObjectChanged",
            "RotationChanged",
            "CropChanged",
            "ResizeChanged",
            "ColorPickerChanged",
            "Tap"
    };

    public int type;
    public String target;
    public int width;
    public int height;
    public int argInt;
    public float argFloat;
    public Object argObject;

    public EditEvent(int type, String target, int width, int height, int argInt, float argFloat, Object argObject) {
        this.type = type;
        this.target = target;
        this.width = width;
        this.height = height;
        this.argInt = argInt;
        this.argFloat = argFloat;
        this.argObject = argObject;
    }

    @Override
    public String toString() {
        // type must lie within TYPE_NAMES; any other value makes this throw
        // ArrayIndexOutOfBoundsException. A null target or argObject prints as null.
        return TYPE_NAMES[type]+": target="+target+",width="+width+",height="+height+",argInt="+argInt+",argFloat="+argFloat+",argObject="+argObject;
    }
}
