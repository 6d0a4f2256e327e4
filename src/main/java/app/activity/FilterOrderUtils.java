package app.activity;

import android.content.Context;

import app.stringkeys.ResourceUtils;

/**
 * Orders the slider slots of the colour panel by a saved list of their keys.
 */
final class FilterOrderUtils {
    private FilterOrderUtils() {
    }

    /** Fills out from defaults in the saved order; keys the order lacks keep their default place. */
    static void showNamedPicker(String order, ColorPanel.FilterSlot[] defaults, ColorPanel.FilterSlot[] out) {
        new ArgReorderer() {
            @Override
            public String keyOf(Object item) {
                return ((ColorPanel.FilterSlot) item).key;
            }
        }.reorder(order, defaults, out);
    }

    static String joinTitles(ColorPanel.FilterSlot[] slots) {
        StringBuilder sb = new StringBuilder();
        for (ColorPanel.FilterSlot slot : slots) {
            sb.append(sb.length() > 0 ? "," : "").append(slot.key);
        }
        return sb.toString();
    }

    /** Lets the user reorder active; onChanged runs after a confirmed change. */
    static void showSelectionDialog(Context context, final ColorPanel.FilterSlot[] defaults,
                                    final ColorPanel.FilterSlot[] active, final Runnable onChanged) {
        final ColorPanel.FilterSlot[] working = active.clone();
        OrderDialog.showOrderDialog(context, working, 0, new OrderDialog.OrderDialogListener() {
            @Override
            public void onConfirm() {
                if (!java.util.Arrays.equals(working, active)) {
                    System.arraycopy(working, 0, active, 0, active.length);
                    onChanged.run();
                }
            }

            @Override
            public void onReset() {
                System.arraycopy(defaults, 0, working, 0, working.length);
            }

            @Override
            public String formatItem(Context context, Object item) {
                return ResourceUtils.getString(context, ((ColorPanel.FilterSlot) item).labelId);
            }

            @Override
            public void onDismiss() {
            }
        });
    }
}
