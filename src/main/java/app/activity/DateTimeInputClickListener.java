/*
 * Opens the DateTimeParser offset picker with the shared Calendar's current time and the task's
 * current offset. DateTimeInputCallback stores the result; this listener only reads the Calendar.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import java.util.Calendar;

import app.exif.DateTimeParser;

class DateTimeInputClickListener implements View.OnClickListener {
    final JpegTimeShiftTask task;
    final Context context;
    final Button button;
    final Calendar calendar;

    DateTimeInputClickListener(JpegTimeShiftTask cn, final Context contextpar, final Button b, final Calendar calparm) {
        this.task = cn;
        context = contextpar;
        button = b;
        calendar = calparm;
    }

    @Override
    public void onClick(View param) {
        DateTimeParser.showPicker(context, new DateTimeInputCallback(this), calendar.getTime(), task.setTimeOffset);
    }
}
