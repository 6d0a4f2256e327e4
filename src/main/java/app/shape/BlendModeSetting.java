/*
 * Keeps one chosen blend mode per instance as an index into a static list built once per process.
 * It applies that mode to a Paint or Canvas through either the BlendMode API or Porter-Duff
 * xfermodes, depending on the running API level. The list's contents and order differ between the
 * two branches, so an index is meaningful only within one run. Persistence therefore goes by entry
 * name through serialize, parseVersioned and selectByName. Index 0 is "normal" in both branches,
 * and the apply and draw helpers treat a null state like normal.
 */
package app.shape;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;

import app.filename.AppLinks;
import logging.Logger;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import lib.widget.AlertDialogController;
import lib.widget.ButtonBar;

/**
 * Selectable blend mode for paints and canvases.
 * Uses BlendMode on API 29+ and Porter-Duff modes on older versions.
 */
public final class BlendModeSetting {
    /**
     * Position in entries, 0 (normal) by default. The only bounds check is the one entries.get
     * makes, which throws when the index is out of range.
     */
    private int index = 0;
    private static final boolean useBlendModes;
    private static final ArrayList entries;
    /**
     * multiplyIndex and modulateIndex are fixed during class initialisation by reading the list
     * size right after the matching entry is added.
     */
    private static int multiplyIndex;
    private static int modulateIndex;

    static {
        useBlendModes = Build.VERSION.SDK_INT >= 29;
        entries = new ArrayList();
        if (useBlendModes) {
            // On API 29+ the list has 19 entries, with normal at 0, multiply at 3 and modulate at
            // 4. Normal carries a null BlendMode, which setBlendMode then receives and which
            // clears any blending.
            entries.add(new BlendEntry("normal", 335, null));
            entries.add(new BlendEntry("sourceatop", 336, BlendMode.SRC_ATOP));
            entries.add(new BlendEntry("darken", 337, BlendMode.DARKEN));
            entries.add(new BlendEntry("multiply", 338, BlendMode.MULTIPLY));
            multiplyIndex = entries.size() - 1;
            entries.add(new BlendEntry("modulate", 339, BlendMode.MODULATE));
            modulateIndex = entries.size() - 1;
            entries.add(new BlendEntry("colorburn", 341, BlendMode.COLOR_BURN));
            entries.add(new BlendEntry("lighten", 342, BlendMode.LIGHTEN));
            entries.add(new BlendEntry("screen", 343, BlendMode.SCREEN));
            entries.add(new BlendEntry("colordodge", 344, BlendMode.COLOR_DODGE));
            entries.add(new BlendEntry("plus", 345, BlendMode.PLUS));
            entries.add(new BlendEntry("overlay", 346, BlendMode.OVERLAY));
            entries.add(new BlendEntry("softlight", 347, BlendMode.SOFT_LIGHT));
            entries.add(new BlendEntry("hardlight", 348, BlendMode.HARD_LIGHT));
            entries.add(new BlendEntry("difference", 349, BlendMode.DIFFERENCE));
            entries.add(new BlendEntry("exclusion", 350, BlendMode.EXCLUSION));
            entries.add(new BlendEntry("hue", 351, BlendMode.HUE));
            entries.add(new BlendEntry("saturation", 352, BlendMode.SATURATION));
            entries.add(new BlendEntry("color", 353, BlendMode.COLOR));
            entries.add(new BlendEntry("luminosity", 354, BlendMode.LUMINOSITY));
        } else {
            // The legacy list has 8 entries in a different order and no modulate entry.
            // modulateIndex is set equal to multiplyIndex (both 3), and names such as colorburn
            // are absent here, so selectByName falls back to normal for them.
            entries.add(new BlendEntry("normal", 335, PorterDuff.Mode.SRC_OVER, null));
            entries.add(new BlendEntry("sourceatop", 336, PorterDuff.Mode.SRC_ATOP, new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)));
            entries.add(new BlendEntry("screen", 343, PorterDuff.Mode.SCREEN, new PorterDuffXfermode(PorterDuff.Mode.SCREEN)));
            entries.add(new BlendEntry("multiply", 338, PorterDuff.Mode.MULTIPLY, new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)));
            multiplyIndex = entries.size() - 1;
            modulateIndex = entries.size() - 1;
            entries.add(new BlendEntry("darken", 337, PorterDuff.Mode.DARKEN, new PorterDuffXfermode(PorterDuff.Mode.DARKEN)));
            entries.add(new BlendEntry("lighten", 342, PorterDuff.Mode.LIGHTEN, new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN)));
            entries.add(new BlendEntry("overlay", 346, PorterDuff.Mode.OVERLAY, new PorterDuffXfermode(PorterDuff.Mode.OVERLAY)));
            entries.add(new BlendEntry("plus", 345, PorterDuff.Mode.ADD, new PorterDuffXfermode(PorterDuff.Mode.ADD)));
        }
    }

    /**
     * One selectable mode: the persisted name, a string resource label and the mode objects for
     * whichever API branch built it. The other branch's fields stay null.
     */
    private static class BlendEntry {
        private final Object blendMode;
        private final String name;
        private final PorterDuffXfermode xfermode;
        private final int labelId;
        private final int secondaryLabelId;
        private final PorterDuff.Mode porterMode;

        public BlendEntry(String name, int labelId, BlendMode blendMode) {
            this.name = name;
            this.labelId = labelId;
            this.secondaryLabelId = 0;
            this.porterMode = null;
            this.xfermode = null;
            this.blendMode = blendMode;
        }

        public BlendEntry(String name, int labelId, PorterDuff.Mode porterMode, PorterDuffXfermode xfermode) {
            this.name = name;
            this.labelId = labelId;
            // Only the legacy multiply entry (label 338) gets a secondary label, 339, the same
            // label the API 29 modulate entry uses. So on older devices multiply shows that label
            // in brackets, because it also stands in for modulate.
            labelId = labelId == 338 ? 339 : 0;
            this.secondaryLabelId = labelId;
            this.porterMode = porterMode;
            this.xfermode = xfermode;
            this.blendMode = null;
        }

        public String getLabel(Context context) {
            if (this.secondaryLabelId == 0) {
                return ResourceUtils.getString(context, labelId);
            }
            return ResourceUtils.getString(context, labelId) + " (" + ResourceUtils.getString(context, secondaryLabelId) + ")";
        }
    }

    /**
     * Applies the blend mode of the given state to the paint.
     * If state is null, clears the paint's blend mode.
     */
    public static void applyBlend(BlendModeSetting state, Paint paint) {
        if (state != null) {
            BlendModeSetting.BlendEntry entry = (BlendModeSetting.BlendEntry) entries.get(state.index);
            if (useBlendModes) {
                paint.setBlendMode((BlendMode) entry.blendMode);
            } else {
                paint.setXfermode(entry.xfermode);
            }
        } else if (useBlendModes) {
            paint.setBlendMode(null);
        } else {
            paint.setXfermode(null);
        }
    }

    /**
     * Applies the blend mode of the given state to the paint. On API 29+ the modulate
     * mode is replaced by multiply if {@code modulate} is set, otherwise by normal.
     * If state is null, clears the paint's blend mode.
     */
    public static void applyBlendModulate(BlendModeSetting state, Paint paint, boolean modulate) {
        if (state != null) {
            if (useBlendModes) {
                int index = state.index;
                if (index == modulateIndex) {
                    if (modulate) {
                        index = multiplyIndex;
                    } else {
                        index = 0;
                    }
                }
                // With modulateIndex 4 and modulate true, the paint gets entry 3's MULTIPLY. With
                // modulate false it gets entry 0's null mode, which clears blending.
                paint.setBlendMode((BlendMode) ((BlendModeSetting.BlendEntry) entries.get(index)).blendMode);
            } else {
                // The legacy branch ignores the modulate flag, since its modulate index already
                // points at the multiply entry.
                paint.setXfermode(((BlendModeSetting.BlendEntry) entries.get(state.index)).xfermode);
            }
        } else if (useBlendModes) {
            paint.setBlendMode(null);
        } else {
            paint.setXfermode(null);
        }
    }

    /**
     * Returns a new, independent instance only for a non-normal mode, so callers can hold null to
     * mean normal.
     */
    public static BlendModeSetting copyOrNull(BlendModeSetting state) {
        if (state != null && state.index != 0) {
            BlendModeSetting copy = new BlendModeSetting();
            copy.copyFrom(state);
            return copy;
        }
        return null;
    }

    public static void drawWithBlend(BlendModeSetting state, Canvas canvas, int color) {
        // A null state draws with entry 0.
        BlendModeSetting.BlendEntry entry = (BlendModeSetting.BlendEntry) entries.get(state != null ? state.index : 0);
        if (useBlendModes) {
            // Normal's BlendMode is null, so SRC_OVER is substituted because drawColor needs a
            // concrete mode. The legacy normal entry already carries SRC_OVER as its
            // PorterDuff.Mode.
            canvas.drawColor(color, (entry.blendMode != null) ? (BlendMode) entry.blendMode : BlendMode.SRC_OVER);
        } else {
            canvas.drawColor(color, entry.porterMode);
        }
    }

    /**
     * Returns (name, label) pairs in list order, so a pair's position equals the index that
     * selectByName assigns for that name.
     */
    public static ArrayList buildOptions(Context context) {
        ArrayList options = new ArrayList();
        Iterator iterator = entries.iterator();
        while(iterator.hasNext()) {
            BlendEntry entry = (BlendEntry) iterator.next();
            options.add(Pair.create(entry.name, entry.getLabel(context)));
        }
        return options;
    }

    /**
     * On older devices this is true for multiply, since both indices are 3 there.
     */
    public static boolean isModulate(BlendModeSetting state) {
        return state != null && state.index == modulateIndex;
    }

    public void copyFrom(BlendModeSetting state) {
        this.index = state.index;
    }

    public String getLabel(Context context) {
        return ((BlendEntry) entries.get(this.index)).getLabel(context);
    }

    public String getName() {
        return ((BlendEntry) entries.get(index)).name;
    }

    /**
     * Only values starting with "v2:" are read; any other value resets the mode to normal, and a
     * null value throws.
     */
    public void parseVersioned(String value) {
        if (value.startsWith("v2:")) {
            selectByName(value.substring(3));
        } else {
            selectByName("");
        }
    }

    /**
     * Returns the serialized state in versioned format: "v2:&lt;blendmode&gt;".
     */
    public String serialize() {
        return "v2:" + ((BlendEntry) entries.get(this.index)).name;
    }

    /**
     * Maps the aliases multiply2 and add to multiply and plus, then picks the first entry with
     * exactly that name. An unknown name, or one missing from this API level's list, selects index
     * 0. Example: "add" on API 28 selects plus at index 7.
     */
    public void selectByName(String name) {
        if ("multiply2".equals(name)) {
            name = "multiply";
        } else if ("add".equals(name)) {
            name = "plus";
        }
        for (int i = 0; i < entries.size(); i++) {
            if (((BlendEntry) entries.get(i)).name.equals(name)) {
                this.index = i;
                return;
            }
        }
        this.index = 0;
    }

    public void showPicker(Context context, TextView textView, ChangeListener callback, BaseShape shape) {
        AlertDialogController controller = new AlertDialogController(context);
        controller.setButtonText(1, ResourceUtils.getString(context, 52));
        ArrayList items = new ArrayList();
        // Items are added in list order, so the clicked position can be stored directly as the new
        // index.
        int count = entries.size();
        int i;
        for (i = 0; i < count; ++i) {
            String label = ((BlendEntry) entries.get(i)).getLabel(context);
            // On API 29+ only the modulate item gets a second line of text.
            if (useBlendModes && i == modulateIndex) {
                items.add(new AlertDialogController.ListItem(label, ResourceUtils.getString(context, 340)));
            } else {
                items.add(new AlertDialogController.ListItem(label));
            }
        }

        controller.setSingleChoiceItems(items, this.index);
        controller.setFlags(4L, true);
        controller.setFlags(2L, true);
        controller.setItemListener(new AlertDialogController.OnItemClickListener() {

            @Override
            public void onItemClick(AlertDialogController alert, int which) {
                // Dismisses the dialog before updating, then refreshes the label and notifies the
                // callback with the shape. A Throwable from the callback is logged so that it does
                // not escape the click handler.
                alert.dismiss3();
                index = which;
                if(textView != null) {
                    refreshText(textView);
                }

                if(callback != null) {
                    try {
                        callback.onChanged(shape);
                    } catch(Throwable e) {
                        Logger.error(e);
                    }
                }
            }
        });
        ButtonBar buttonBar = new ButtonBar(context);
        // The help button opens the FAQ page keyed "blend-modes".
        buttonBar.addTextButton(ResourceUtils.getString(context, 334), DrawableIds.ic_help, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLinks.openFaq(context, "blend-modes");
            }
        });
        controller.addExtraView(buttonBar, true);
        // Dialog buttons only close the dialog; the index changes solely through item clicks.
        controller.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController alert, int button) {
                alert.dismiss3();
            }
        });
        controller.show();
    }

    public void refreshText(TextView textView) {
        textView.setText(this.getLabel(textView.getContext()));
    }
}
