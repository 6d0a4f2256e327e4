/*
 * Applies a time picked in the dialog opened by TimePickerClickListener, where fields 11, 12 and
 * 13 are Calendar's HOUR_OF_DAY, MINUTE and SECOND. It rewrites the time half of the parts array
 * and then rebuilds setTime from both halves, so an earlier date choice is kept.
 */
package app.activity;

import lib.widget.DateTimePickers;

class TimePickerCallback implements DateTimePickers.OnTimeSetListener {
    final TimePickerClickListener listener;

    TimePickerCallback(TimePickerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute, int second) {
        listener.calendar.set(11, hourOfDay);
        listener.calendar.set(12, minute);
        listener.calendar.set(13, second);
        TimePickerClickListener clickListener = listener;
        clickListener.parts[1] = clickListener.task.formatTime(listener.calendar);
        listener.task.setTime = listener.parts[0] + " " + listener.parts[1];
        listener.button.setText(listener.parts[1]);
    }
}
