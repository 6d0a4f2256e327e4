/*
 * Static helpers that build a popup of actions for the host's selected shape and a settings dialog
 * for it. The host exposes the shape, its view, its scale and two comma-separated strings of
 * exclusion and anchor keys. showMenu shows a settings entry and six actions whose enabled and
 * checked states come from the shape. Lock ratio and the two flips toggle directly and notify the
 * host; settings opens showSettings, and the other ids open a child panel filled by
 * OptionPanelBuilder. showSettings maps the host's two strings onto six checkboxes plus a
 * ResizeHandleBar and writes new strings back only when their text changes.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatCheckBox;
import java.util.ArrayList;
import lib.widget.AlertDialogController;
import lib.widget.ButtonBar;
import lib.widget.DropdownPopup;
import lib.widget.PickerDialog;
import lib.widget.ViewUtils;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.shape.BaseShape;
import app.shape.GraphicShape;
import app.stringkeys.ResourceUtils;

public abstract class ObjectMenu {
    /**
     * getOptions and getAnchors return comma-separated keys read and rebuilt by showSettings;
     * onAction receives the shape and an action id or anchor value.
     */
    public interface ObjectMenuHost {
        BaseShape getItem();
        View getView();
        float getScale();
        void onAction(BaseShape shape, int action);
        String getOptions();
        void setOptions(String options);
        String getAnchors();
        void setAnchors(String anchors);
    }

    public static void showMenu(Context context, View buttonView, ObjectMenuHost host) {
        BaseShape shape = host.getItem();
        // Without a selected shape no menu is shown.
        if (shape == null) return;

        DropdownPopup popup = new DropdownPopup(context);

        ArrayList<DropdownPopup.PopupItem> items = new ArrayList<>();
        // 1000 lies outside the action ids, so the click handler can tell the settings entry
        // apart.
        items.add(new DropdownPopup.PopupItem(1000, ResourceUtils.getString(context, 71))); // Settings
        items.add(new DropdownPopup.PopupItem()); // separator

        // Parallel arrays: index i of ids, titles, enabled and selected describes one entry, so
        // all four must keep the same length and order.
        int[] ids      = { 4, 6, 5, 13, 20, 21 };
        String[] titles = {
                ResourceUtils.getString(context, 125) + " / " + ResourceUtils.getString(context, 152),
                ResourceUtils.getString(context, 135),
                ResourceUtils.getString(context, 172),
                ResourceUtils.getString(context, 631),
                ResourceUtils.getString(context, 126) + " (" + ResourceUtils.getString(context, 127) + ")",
                ResourceUtils.getString(context, 126) + " (" + ResourceUtils.getString(context, 128) + ")",
        };
        // Entry 13 stays disabled unless the shape is a GraphicShape that reports isRotatable.
        boolean[] enabled  = { true, shape.areHandlesVisible(), shape.canLockRatio(), false, shape.canEdit(), shape.canEdit() };
        // The lock-ratio entry is checked from isSizeValid, the same value its click handler
        // inverts.
        boolean[] selected = { false, false, shape.isSizeValid(), false, shape.isFlippedX(), shape.isFlippedY() };
        if (shape instanceof GraphicShape) {
            enabled[3] = ((GraphicShape)shape).isRotatable();
        }

        for (int i = 0; i < ids.length; i++) {
            DropdownPopup.PopupItem pi = new DropdownPopup.PopupItem(ids[i], titles[i]);
            pi.setEnabled(enabled[i]);
            pi.setSelected(selected[i]);
            items.add(pi);
        }

        DropdownPopup.PopupItem[] arr = items.toArray(new DropdownPopup.PopupItem[items.size()]);
        popup.setItems(arr, new DropdownPopup.OnItemClickListener() {
            @Override
            public void onItemClick(DropdownPopup p, int id) {
                if (id == 1000) {
                    showSettings(context, host);
                } else if (id == 5) {
                    // The capability is checked again at click time before toggling, and the host
                    // is notified only when a change was made.
                    if (shape.canLockRatio()) {
                        // The current lock state is read from isSizeValid, so a valid shape gets
                        // setLockRatio(false).
                        shape.setLockRatio(!shape.isSizeValid());
                        host.onAction(shape, id);
                    }
                } else if (id == 20) {
                    if (shape.canEdit()) {
                        shape.setFlipX(!shape.isFlippedX());
                        host.onAction(shape, id);
                    }
                } else if (id == 21) {
                    if (shape.canEdit()) {
                        shape.setFlipY(!shape.isFlippedY());
                        host.onAction(shape, id);
                    }
                } else {
                    // Every other id (4, 6 and 13) opens a child panel for that id.
                    showChildMenu(context, shape, id, host);
                }
            }
        });
        popup.showAbove(buttonView);
    }

    private static void showChildMenu(Context context, BaseShape shape, int id, ObjectMenuHost host) {
        // Sizes in the child panel are scaled by the inverse of the host's scale, e.g. host scale
        // 2 gives 0.5 before the density adjustment.
        float scale = ResourceUtils.scaleByDensity(context, 1f / host.getScale());
        View view = host.getView();
        DropdownPopup popup = new DropdownPopup(context);

        OptionPanelBuilder.fillPanel(context, new OptionPanelBuilder.PanelHost(popup),
                view.getWidth(), true, shape, scale, id, new OptionPanelBuilder.EditCallback() {
            @Override public void notifyUpdated(BaseShape s) {}
            // Only change notifications reach the host, with the anchor value passed as the
            // action.
            @Override public void notifyChanged(BaseShape s, int anchor) { host.onAction(s, anchor); }
            @Override public void notifySelected(PickerDialog d) {}
            @Override public void notifyDismissed() {}
        }, false);
        popup.setDismissCallback(new DropdownPopup.OnDismissCallback() {
            @Override
            public void onDismissed(DropdownPopup d) {
                // A GraphicShape is refreshed once the child popup closes.
                if (shape instanceof GraphicShape) ((GraphicShape)shape).onUpdate();
            }
        });
        popup.showAsDropDown(view, 2, 33, 0, 0, false);
    }

    private static void showSettings(Context context, final ObjectMenuHost host) {
        AlertDialogController dialog = new AlertDialogController(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int p = ResourceUtils.getDimensionPixelSize(context, DimenIds.dialogPadding);
        layout.setPadding(p, 0, p, 0);

        // Six boxes: 0 rotate, 1 rotate90, 2 resize, 3 snapAngle, 4 edge anchor, 5 center anchor,
        // matching the keys parsed and written below.
        int[] buttons = { 620, 621, 622, 623, 625, 626 };
        // defs are the values Reset restores; flags are the starting states, because exclusion
        // keys only uncheck boxes 0 to 3 and anchor keys only check boxes 4 and 5.
        final boolean[] defs = { true, false, true, true, false, false };
        final boolean[] flags = { true, true, true, true, false, false };
        final CheckBox[] boxes = new CheckBox[buttons.length];
        for (int i = 0; i < boxes.length; i++) {
            AppCompatCheckBox checkbox = ViewUtils.createCheckBox(context);
            checkbox.setText(ResourceUtils.getString(context, buttons[i]));
            checkbox.setChecked(flags[i]);
            layout.addView(checkbox);
            boxes[i] = checkbox;
        }
        final ResizeHandleBar handle = new ResizeHandleBar(context);
        int ss = ResourceUtils.dpToPx(context, 32);
        int sv = ResourceUtils.dpToPx(context, 8);
        handle.setPaddingRelative(ss, sv, 0, sv);
        // Inserted at layout position 3, directly after the resize box.
        layout.addView(handle, 3);

        // Registered before the exclusions are applied, so a "resize" key that unchecks box 2 also
        // disables the handle bar.
        boxes[2].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean checked) {
                handle.setEnabled(checked);
            }
        });

        final String exclusionInput = host.getOptions();
        // Splitting an empty string gives one empty key, which matches nothing and leaves the
        // starting states.
        final String[] exclusions = exclusionInput.split(",");
        handle.applyExclusions(exclusions);
        for (int i = 0; i < exclusions.length; i++) {
            String key = exclusions[i];
            if (key.equals("rotate")) {
                boxes[0].setChecked(false);
            } else if (key.equals("rotate90")) {
                boxes[1].setChecked(false);
            } else if (key.equals("resize")) {
                boxes[2].setChecked(false);
            } else if (key.equals("snapAngle")) {
                boxes[3].setChecked(false);
            }
        }

        final String inputAnchors = host.getAnchors();
        final String[] anchors = inputAnchors.split(",");
        for (int i = 0; i < anchors.length; i++) {
            String key = anchors[i];
            if (key.equals("edge")) {
                boxes[4].setChecked(true);
            } else if (key.equals("center")) {
                boxes[5].setChecked(true);
            }
        }

        ButtonBar buttonsBar = new ButtonBar(context);
        // The listener holds boxes, defs and handle, which ResetCallback reads to restore the
        // defaults.
        final ResetClickListener resetClickListener = new ResetClickListener(context, boxes, defs, handle);

        buttonsBar.addImageButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Unchecks every box if any is checked, otherwise checks them all.
                    boolean check = false;
                    // Any checked box makes the button uncheck all of them; if none is checked, it
                    // checks them all.
                    for (int i = 0; i < boxes.length; i++) {
                    if (!boxes[i].isChecked()) continue;
                    check = true;
                    break;
                }
                for (int i = 0; i < boxes.length; i++) {
                    boxes[i].setChecked(!check);
                }
            }
        });
        buttonsBar.addTextButton(ResourceUtils.getString(context, 58), DrawableIds.ic_reset, resetClickListener);
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController d, int which) {
                // Only button 0 saves; both buttons dismiss.
                if (which == 0) {
                    // Rebuilt in a fixed order with trailing commas, e.g. rotate and snapAngle
                    // unchecked with an empty handle config gives "rotate,snapAngle,".
                    String exclusions = "";
                    if (!boxes[0].isChecked()) exclusions += "rotate,";
                    if (!boxes[1].isChecked()) exclusions += "rotate90,";
                    if (!boxes[2].isChecked()) exclusions += "resize,";
                    exclusions += handle.getConfig();
                    if (!boxes[3].isChecked()) exclusions += "snapAngle,";
                    // Plain text comparison, so the same keys in a different order still count as
                    // a change and are written.
                    if (!exclusions.equals(exclusionInput)) host.setOptions(exclusions);

                    String anchors = "";
                    if (boxes[4].isChecked()) anchors += "edge,";
                    if (boxes[5].isChecked()) anchors += "center,";
                    // E.g. only center checked gives "center,", and it is written only if it
                    // differs from the host's string.
                    if (!anchors.equals(inputAnchors)) host.setAnchors(anchors);
                }
                d.dismiss();
            }
        });
        ScrollView scroll = new ScrollView(context);
        // Keeps the scrollbar visible so longer content is visibly scrollable.
        scroll.setScrollbarFadingEnabled(false);
        scroll.addView(layout);
        dialog.setCustomView(scroll);
        dialog.addExtraView(buttonsBar, true);
        dialog.show();
    }
}
