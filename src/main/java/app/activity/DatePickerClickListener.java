/*
 * Opens the date picker when the date button is tapped. The picker starts at the year, month and
 * day of the Calendar that the date, time and now buttons share. DatePickerCallback then writes
 * the choice back through this listener's fields.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import java.util.Calendar;

import app.core.CoreActivity;
import lib.widget.DateTimePickers;

class DatePickerClickListener implements View.OnClickListener {
    final JpegTimeShiftTask task;
    final Context context;
    final Calendar calendar;
    final String[] parts;
    final Button button;

    DatePickerClickListener(JpegTimeShiftTask task_par, final Context context_par, final Calendar cl, final String[] tx, final Button but) {
        task = task_par;
        context = context_par;
        calendar = cl;
        parts = tx;
        button = but;
    }

    @Override
    public void onClick(View v) {
        DateTimePickers.showDatePicker(CoreActivity.requireCoreActivity(context), new DatePickerCallback(this), calendar.get(1), calendar.get(2), calendar.get(5));
    }
}
