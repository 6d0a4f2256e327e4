/*
 * Applies a date picked in the dialog opened by DatePickerClickListener to the shared Calendar,
 * the date half of the parts array, the task's setTime and the date button.
 */
package app.activity;

import lib.widget.DateTimePickers;

class DatePickerCallback implements DateTimePickers.OnDateSetListener {
    final DatePickerClickListener listener;

    DatePickerCallback(DatePickerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDateSet(int year, int month, int day) {
        listener.calendar.set(1, year);
        // Calendar field 2 is MONTH and is zero-based, so formatDate adds one when it builds the
        // label.
        listener.calendar.set(2, month);
        listener.calendar.set(5, day);
        DatePickerClickListener clickListener = listener;
        clickListener.parts[0] = clickListener.task.formatDate(listener.calendar);
        listener.task.setTime = listener.parts[0] + " " + listener.parts[1];
        DatePickerClickListener clickListener2 = listener;
        clickListener2.button.setText(listener.parts[0]);
    }
}
