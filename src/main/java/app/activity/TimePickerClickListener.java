/*
 * Opens the time picker when the time button is tapped. The picker starts at the hour of day,
 * minute and second of the shared Calendar. TimePickerCallback writes the picked values back into
 * that Calendar, the parts array, the task's setTime and this button.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import java.util.Calendar;

import app.core.CoreActivity;
import lib.widget.DateTimePickers;

class TimePickerClickListener implements View.OnClickListener {
    final JpegTimeShiftTask task;
    final Context context;
    final Calendar calendar;
    final String[] parts;
    final Button button;

    TimePickerClickListener(JpegTimeShiftTask ttask, final Context contextt, final Calendar calat, final String[] st, final Button buttont) {
        this.task = ttask;
        this.context = contextt;
        this.calendar = calat;
        this.parts = st;
        this.button = buttont;
    }

    @Override
    public void onClick(View v) {
        DateTimePickers.showTimePicker(CoreActivity.requireCoreActivity(context), new TimePickerCallback(this), calendar.get(11), calendar.get(12), calendar.get(13));
    }
}
