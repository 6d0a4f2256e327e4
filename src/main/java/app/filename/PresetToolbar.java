/*
 * Vertical panel with a list area on top and a control row below. The row holds a backup button
 * and, pushed to the end by a flexible space, add and delete icon buttons. The delete button's
 * selected state works as a toggle, reported to the listener through onDeleteToggled. Pressing add
 * first turns that toggle off and notifies the listener, then reports onAddClicked. Callers fill
 * the list through getRecyclerView and register a ToolbarListener, and exceptions thrown by the
 * listener are logged.
 */
package app.filename;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import app.activity.BackupActivity;
import logging.Logger;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import lib.widget.ViewUtils;

public class PresetToolbar extends LinearLayout {

    private final RecyclerView recyclerView;
    private final LinearLayout controlLayout;

    private final ImageButton addButton;
    private final ImageButton deleteButton;

    private ToolbarListener listener;

    public PresetToolbar(final Context context) {
        super(context);

        setOrientation(VERTICAL);

        recyclerView = ViewUtils.createHorizontalRecyclerView(context);
        LayoutParams lp = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // Weight 1 gives the list the height left over after the control row.
        this.addView(recyclerView, lp);

        controlLayout = new LinearLayout(context);
        controlLayout.setOrientation(LinearLayout.HORIZONTAL);
        controlLayout.setPadding(0, ResourceUtils.dpToPx(context, 8), 0, 0);
        addView(controlLayout);

        AppCompatButton backupBtn = ViewUtils.createButton(context);
        backupBtn.setText(ResourceUtils.getString(context, 714));
        controlLayout.addView(backupBtn, new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        View sep = new Space(context);
        // A zero-width space with weight 1 takes up the spare width, pushing the icon buttons to
        // the end of the row.
        controlLayout.addView(sep, new LayoutParams(
                0, 1, 1));

        // Both icon buttons share this 48 dp minimum width and take the full row height.
        int minWidth = ResourceUtils.dpToPx(context, 48);

        lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);

        addButton = ViewUtils.createImageButton(context);
        addButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.addIcon));
        ViewUtils.setTooltipText(addButton, ResourceUtils.getString(context, 73));
        addButton.setMinimumWidth(minWidth);
        this.controlLayout.addView(addButton, lp);

        deleteButton = ViewUtils.createImageButton(context);
        deleteButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.deleteIcon));
        ViewUtils.setTooltipText(deleteButton, ResourceUtils.getString(context, 74));
        deleteButton.setMinimumWidth(minWidth);
        this.controlLayout.addView(deleteButton, lp);

        backupBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mainIntent = new Intent(context, BackupActivity.class);
                // Starts the backup activity from the given context; no result is read back.
                context.startActivity(mainIntent);
            }
        });

        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving delete mode before the add means the listener never gets an add while
                // rows show remove buttons.
                if (deleteButton.isSelected()) {
                    deleteButton.setSelected(false);
                    if (listener != null) {
                        try {
                            listener.onDeleteToggled(false);
                        } catch (Exception e) {Logger.error(e);}
                    }
                }
                if (listener != null) {
                    try {
                        listener.onAddClicked();
                    } catch (Exception e) {Logger.error(e);}
                }
            }
        });

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click flips the selected state, and the listener receives the new value.
                boolean newVal = !deleteButton.isSelected();
                deleteButton.setSelected(newVal);
                if (listener != null) {
                    try {
                        listener.onDeleteToggled(newVal);
                    } catch (Exception e) {Logger.error(e);}
                }
            }
        });
    }

    public void setOnEventListener(ToolbarListener listener) {
        this.listener = listener;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Hides the add button completely rather than disabling it, so the row lays out without it.
     */
    public void setAddButtonEnabled(boolean v) {
        addButton.setVisibility(v ? VISIBLE : GONE);
    }

    public void setControlLayoutEnabled(boolean v) {
        controlLayout.setVisibility(v ? VISIBLE : GONE);
    }

    /**
     * onDeleteToggled receives the new state, and onAddClicked comes after any toggle-off that a
     * click on add causes.
     */
    public interface ToolbarListener {
        void onDeleteToggled(boolean selected);
        void onAddClicked();
    }
}
