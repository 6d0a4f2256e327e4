/*
 * Each picker builds its dialog through dialog(), shows a custom view or a list, and passes the
 * choice to its listener after dismissing, except showSingleSizePicker, which calls back before
 * dismissing. List pickers go through showList, whose buttons only close it, so a choice is
 * reported by tapping a row. No state is kept between calls apart from the constant PIXEL_SIZES
 * table.
 */
package app.filename;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.activity.CropRatio;
import app.exif.Resolution;
import app.storage2.FormatUtils;
import app.stringkeys.ResourceUtils;
import lib.widget.AlertDialogController;
import numbers.FloatFormat;

/**
 * Dialogs that give a size to the size fields of the editor: a physical size at a density, a
 * paper size, a common pixel size, or the same area at another ratio.
 */
public final class SizeDialogs {
    public interface SizeChosenListener {
        void onSizeChosen(float width, float height, int unit);
    }

    public interface DimensionsListener {
        void onDimensionsChosen(int width, int height);
    }

    public interface PresetCallback {
        void onSelected(int width, int height);
    }

    /** Common pixel sizes, landscape. */
    private static final int[][] PIXEL_SIZES = {{640, 480}, {800, 600}, {1024, 768}, {1280, 720}, {1280, 800},
            {1600, 1200}, {1920, 1080}, {2560, 1440}, {3840, 2160}};

    private SizeDialogs() {
    }

    /**
     * Every dialog shares title 152 and the label of button 1.
     */
    private static AlertDialogController dialog(Context context, int titleId) {
        AlertDialogController dialog = new AlertDialogController(context);
        dialog.setTitle2(ResourceUtils.getString(context, titleId));
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        return dialog;
    }

    /**
     * A size entered in any unit at a density; it comes back in unit (0 pixels, else the length
     * unit of FloatFormat).
     */
    public static void showSingleSizePicker(Context context, float width, float height, final int unit, final SizeChosenListener listener) {
        final SizeInputView input = new SizeInputView(context);
        input.loadDefaultDensity();
        input.setSizes(width, height, unit);
        AlertDialogController dialog = dialog(context, 152);
        dialog.setButtonText(0, ResourceUtils.getString(context, 49));
        dialog.setCustomView(input);
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController d, int which) {
                int pw = input.getPixelWidth(), ph = input.getPixelHeight();
                if (which == 0) {
                    // With a size that is zero or negative, button 0 returns without dismissing,
                    // so the dialog stays open.
                    if (pw <= 0 || ph <= 0) return;
                    // The density is saved only when a size is accepted.
                    input.saveDensity();
                    float w = pw, h = ph;
                    if (unit != 0) {
                        Resolution r = input.getDensityHolder();
                        // A density whose unit is 2 is multiplied by 2.54 before use, e.g. 118.11
                        // becomes 300.
                        float dpi = r.getUnit() == 2 ? r.getValue() * 2.54f : r.getValue();
                        w = FloatFormat.convert(pw, 0, dpi, 1, unit);
                        h = FloatFormat.convert(ph, 0, dpi, 1, unit);
                    }
                    // With unit 0 the pixel counts are returned unchanged.
                    listener.onSizeChosen(w, h, unit);
                }
                d.dismiss3();
            }
        });
        dialog.show();
    }

    /** A paper size; it comes back in inches (unit 1), turned when the paper is landscape. */
    public static void showSizePicker(Context context, float width, float height, int unit, String sizeId, final SizeChosenListener listener) {
        final AlertDialogController dialog = dialog(context, 152);
        final PaperSizeView paper = new PaperSizeView(context, false, true);
        if (sizeId != null) paper.setPaperSizeId(sizeId);
        // A square size starts as orientation 0.
        paper.setPaperOrientation(width <= height ? 0 : 1);
        paper.setOnEventListener(new PaperSizeView.PaperSizeListener() {
            @Override
            public void onOrientationChanged(int orientation) {
            }

            @Override
            public void onSizeChanged(String tag, float w, float h) {
                // For landscape paper the width and height from the view are swapped, so the
                // listener gets the longer side first.
                boolean turn = paper.getPaperOrientation() == 1;
                dialog.dismiss3();
                listener.onSizeChosen(turn ? h : w, turn ? w : h, 1);
            }
        });
        dialog.setCustomView(paper);
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController d, int which) {
                d.dismiss3();
            }
        });
        dialog.show();
    }

    /** A common pixel size, portrait when the current size is. */
    public static void showSizePresets(Context context, int width, int height, final PresetCallback callback) {
        // A square size counts as landscape here.
        final boolean portrait = height > width;
        ArrayList<AlertDialogController.ListItem> items = new ArrayList<>();
        for (int[] s : PIXEL_SIZES) {
            // A size such as 1920 x 1080 is listed as 1080 x 1920 when portrait.
            items.add(new AlertDialogController.ListItem(portrait ? FormatUtils.formatSizeInt(s[1], s[0]) : FormatUtils.formatSizeInt(s[0], s[1])));
        }
        showList(context, items, new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(AlertDialogController d, int which) {
                d.dismiss3();
                int[] s = PIXEL_SIZES[which];
                // which indexes PIXEL_SIZES directly, because the rows were added in the table's
                // order.
                callback.onSelected(portrait ? s[1] : s[0], portrait ? s[0] : s[1]);
            }
        });
    }

    /** The same number of pixels as width x height at one of the crop ratios. */
    public static void showDimensionsDialog(Context context, int width, int height, final DimensionsListener listener) {
        // Sides below 1 count as 1, and the product is taken in long so that large sizes don't
        // overflow.
        final long area = (long) Math.max(width, 1) * Math.max(height, 1);
        final List<int[]> sizes = new ArrayList<>();
        ArrayList<AlertDialogController.ListItem> items = new ArrayList<>();
        for (Object o : CropRatio.getPresets()) {
            CropRatio r = (CropRatio) o;
            // Presets without positive sides are skipped, and sizes and items grow together so
            // that which indexes both.
            if (r.getWidth() <= 0 || r.getHeight() <= 0) continue;
            int w = (int) Math.max(1, Math.round(Math.sqrt((double) area * r.getWidth() / r.getHeight())));
            // Taking w as the root of area times the ratio keeps the area about the same. For 1920
            // x 1080 at 4:3, the area is 2073600, w = round(sqrt(2764800)) = 1663 and h =
            // round(1663 * 3 / 4) = 1247.
            int h = (int) Math.max(1, Math.round((double) w * r.getHeight() / r.getWidth()));
            sizes.add(new int[]{w, h});
            items.add(new AlertDialogController.ListItem(r.toLabel(context, false), FormatUtils.formatSizeInt(w, h)));
        }
        showList(context, items, new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(AlertDialogController d, int which) {
                d.dismiss3();
                listener.onDimensionsChosen(sizes.get(which)[0], sizes.get(which)[1]);
            }
        });
    }

    private static void showList(Context context, ArrayList<AlertDialogController.ListItem> items, AlertDialogController.OnItemClickListener listener) {
        AlertDialogController dialog = dialog(context, 152);
        // -1 leaves no row checked.
        dialog.setSingleChoiceItems(items, -1);
        dialog.setItemListener(listener);
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController d, int which) {
                d.dismiss3();
            }
        });
        dialog.show();
    }
}
