/*
 * Builds and shows a dialog for reordering an array of items by drag, with a reset action, and
 * reports every user decision to an OrderDialogListener. showOrderDialog wraps the array in a data
 * source whose labels come from listener.formatItem, puts it in a draggable list under a title
 * row, and calls back on confirm, reset and dismissal. What confirming or resetting does to the
 * order is left to the listener.
 */
package app.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.filename.DialogHelper;
import lib.widget.AlertDialogController;
import lib.widget.ArrayDataSource;
import lib.widget.ChoiceListAdapter;
import lib.widget.DividerView;
import lib.widget.VerticalDividerView;
import lib.widget.ViewUtils;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;

public abstract class OrderDialog {

    /**
     * onConfirm fires after the dialog closes through button 0; onReset fires after the user
     * accepts a second prompt and is followed by a redraw; formatItem supplies each row's text;
     * onDismiss comes from the dialog's dismiss listener.
     */
    public static interface OrderDialogListener {

        public void onConfirm();

        public void onReset();

        public String formatItem(Context context, Object item);

        public void onDismiss();
    }

    /**
     * items is the array the list shows, and movableStart is handed unchanged to the data source
     * as its movable start.
     */
    public static void showOrderDialog(final Context context, final Object[] items, final int movableStart,
            final OrderDialogListener listener) {
        AlertDialogController dialog = new AlertDialogController(context);

        final ChoiceListAdapter adapter = new ChoiceListAdapter(new ArrayDataSource(items) {

            @Override
            public String formatItem(Context context, Object item) {
                return listener.formatItem(context, item);
            }

            @Override
            public int getMovableStart() {
                return movableStart;
            }
        });
        // Rows respond only to drags, not to clicks.
        adapter.setDragEnabled(true);
        adapter.setClickable(false);

        int defaultHeight = ViewUtils.getMinHeight(context);
        int buttonWidth = ResourceUtils.dpToPx(context, 64);
        int sizeW = ResourceUtils.getDimensionPixelSize(context, DimenIds.dialogPaddingHorizontal);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setGravity(Gravity.CENTER_VERTICAL);
        titleLayout.setPadding(sizeW, 0, sizeW, 0);
        titleLayout.setMinimumHeight(defaultHeight);
        content.addView(titleLayout);
        TextView textView = ViewUtils.createStartAlignedTextView(context);
        textView.setText(ResourceUtils.getString(context, 178));
        titleLayout.addView(textView, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        VerticalDividerView dividerView = new VerticalDividerView(context);
        dividerView.setDividerInsetRatio(0.5f);
        titleLayout.addView(dividerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        androidx.appcompat.widget.AppCompatImageButton resetButton = ViewUtils.createImageButton(context);
        resetButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.iconReset));
        resetButton.setBackgroundResource(DrawableIds.buttonBackground);
        ViewUtils.setTooltipText(resetButton, ResourceUtils.getString(context, 58));
        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reset asks for confirmation first; cancelling does nothing.
                DialogHelper.showConfirmDialog(context,
                        ResourceUtils.getString(context, 59),
                        ResourceUtils.getString(context, 58),
                        ResourceUtils.getString(context, 52), null, new DialogHelper.Callback() {

                    @Override
                    public void onConfirm() {
                        listener.onReset();
                        // Rows are rebound from the data source after the listener's reset, so the
                        // list shows whatever state the reset left.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancel() {
                    }
                }, "Reset.OrderDialog");
            }

        });
        titleLayout.addView(resetButton, new LinearLayout.LayoutParams(buttonWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        DividerView divider = new DividerView(context);
        divider.setPadding(0, 0, 0, ResourceUtils.dpToPx(context, 8));
        content.addView(divider);

        RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(context);
        // A default LinearLayoutManager stacks the rows vertically.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        adapter.attachToRecyclerView(recyclerView);
        // Weight 1 gives the list the height left below the title row and divider.
        content.addView(recyclerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {

            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                // The dialog closes before the callback; button 1 only closes it.
                dialog.dismiss();
                if (which == 0) {
                    listener.onConfirm();
                }
            }

        });
        dialog.setDismissListener(new AlertDialogController.OnDismissListener() {

            @Override
            public void onDismiss(AlertDialogController dialog) {
                listener.onDismiss();
            }
        });
        dialog.setCustomView(content);

        dialog.setSize(420, 0);
        dialog.show();
    }
}
