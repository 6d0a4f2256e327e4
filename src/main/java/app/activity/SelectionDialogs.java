/*
 * Static helpers for arrays of ColorPanel.FilterSlot: reordering by each slot's key, showing an
 * order dialog, and joining keys into one comma-separated string. showSelectionDialog lets the
 * dialog rearrange a private copy and writes it back into target only on confirm, after which the
 * caller's callback runs; reset refills the copy from array.
 */
package app.activity;

import android.content.Context;

import logging.Logger;
import app.stringkeys.ResourceUtils;

public abstract class SelectionDialogs {

    @SuppressWarnings("SameParameterValue")
    public static void showNamedPicker(
            String description, ColorPanel.FilterSlot[] initial,
            ColorPanel.FilterSlot[] working) {
        // The anonymous ArgReorderer only supplies each slot's key; reorder does the work.
        new ArgReorderer() {
            @Override
            public String keyOf(Object s) {
                return ((ColorPanel.FilterSlot) s).key;
            }
        }.reorder(description, initial, working);
    }

    public static void showSelectionDialog(Context context,
                                           final ColorPanel.FilterSlot[] array, final ColorPanel.FilterSlot[] target,
                                           final Runnable onConfirm) {
        final int count = target.length;
        // The dialog edits this copy, so closing it without confirming leaves target unchanged.
        final ColorPanel.FilterSlot[] working = new ColorPanel.FilterSlot[count];
        for (int i = 0; i < count; i++) {
            working[i] = target[i];
        }
        OrderDialog.showOrderDialog(context, working, 0,
                new OrderDialog.OrderDialogListener() {

                    @Override
                    public void onConfirm() {
                        for (int i = 0; i < count; i++) {
                            target[i] = working[i];
                        }

                        try {
                            // An exception from the callback is logged, so it cannot escape the
                            // dialog's confirm handler.
                            onConfirm.run();
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }

                    @Override
                    public void onReset() {
                        // Reset copies the first count entries of array, so array must be at least
                        // as long as target.
                        for (int i = 0; i < count; i++) {
                            working[i] = array[i];
                        }
                    }

                    @Override
                    public String formatItem(Context context, Object o) {
                        return formatSlot(context, (ColorPanel.FilterSlot) o);
                    }

                    private String formatSlot(Context context, ColorPanel.FilterSlot s) {
                        return ResourceUtils.getString(context, s.labelId);
                    }

                    @Override
                    public void onDismiss() {
                        ActionHelper.handleEvent(this);
                    }

                });
    }

    /**
     * Joins keys with commas and no spaces: keys a, b and c give "a,b,c", and an empty array
     * yields an empty result.
     */
    public static String joinTitles(ColorPanel.FilterSlot[] slots) {
        String titles = "";
        for (int i = 0; i < slots.length; i++) {
            titles += (i > 0 ? "," : "") + slots[i].key;
        }
        return titles;
    }

}
