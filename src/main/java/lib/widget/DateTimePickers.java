/*
 * Shows a date dialog and a custom hour/minute/second dialog, and hands the chosen values to a
 * listener. The date path wraps the platform DatePickerDialog. The time path builds three
 * zero-padded NumberPickers in a centered row inside an AlertDialogController, and reads them only
 * when button 0 is pressed.
 */
package lib.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import app.core.CoreActivity;
import app.stringkeys.ResourceUtils;
import logging.Logger;

/**
 * Date and time pickers; the time picker also sets seconds.
 */
public abstract class DateTimePickers {

    public interface OnDateSetListener {
        /**
         * month is zero-based, as in Calendar.
         */
        void onDateSet(int year, int month, int day);
    }

    public interface OnTimeSetListener {
        void onTimeSet(int hourOfDay, int minute, int second);
    }

    public static void showDatePicker(CoreActivity activity, final OnDateSetListener listener, int year, int month, int day) {
        try {
            new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int y, int m, int d) {
                    listener.onDateSet(y, m, d);
                }
            }, year, month, day).show();
        } catch (Exception e) {
            // Any failure while creating or showing the dialog is logged and swallowed, so the
            // listener is then never called.
            Logger.error(e);
        }
    }

    private static NumberPicker addPicker(LinearLayout layout, int max, int value) {
        NumberPicker picker = ViewUtils.createNumberPicker(layout.getContext());
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue(value);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int v) {
                // Pads one-digit values to two digits, so 7 shows as 07; the picker's value stays
                // an int.
                return (v < 10 ? "0" : "") + v;
            }
        });
        layout.addView(picker);
        return picker;
    }

    public static void showTimePicker(CoreActivity activity, final OnTimeSetListener listener, int hour, int minute, int second) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        // Ranges are 0-23 for hours and 0-59 for minutes and seconds, and the pickers are added to
        // the row in this order.
        final NumberPicker hourPicker = addPicker(layout, 23, hour);
        final NumberPicker minutePicker = addPicker(layout, 59, minute);
        final NumberPicker secondPicker = addPicker(layout, 59, second);
        AlertDialogController dialog = new AlertDialogController(activity);
        dialog.setButtonText(1, ResourceUtils.getString(activity, 52));
        dialog.setButtonText(0, ResourceUtils.getString(activity, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController d, int button) {
                // The dialog is dismissed for every button; only button 0 then reports the three
                // current picker values.
                d.dismiss3();
                if (button == 0) {
                    listener.onTimeSet(hourPicker.getValue(), minutePicker.getValue(), secondPicker.getValue());
                }
            }
        });
        dialog.setCustomView(layout);
        dialog.show();
    }
}
