/*
 * Opens the selection dialog over the panel's default and active slider arrays when the order
 * button is clicked, handing it a SaveOrderRunnable that stores and applies the chosen order.
 */
package app.activity;

import android.content.Context;
import android.view.View;

class OrderClickListener implements View.OnClickListener {
    final ColorPanel panel;
    final Context context;

    OrderClickListener(ColorPanel panel, Context context) {
        this.panel = panel;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        Context ctx = context;
        ColorPanel.FilterSlot[] defs = panel.defaultSliders;
        ColorPanel.FilterSlot[] active = panel.sliders;
        SelectionDialogs.showSelectionDialog(ctx, defs, active, new SaveOrderRunnable(this));
    }
}
