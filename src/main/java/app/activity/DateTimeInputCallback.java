/*
 * Stores the offset entered in the DateTimeParser picker on the task and shows it on the offset
 * button, or "--:--" when formatOffset rejects it.
 */
package app.activity;

import app.exif.DateTimeParser;

class DateTimeInputCallback implements DateTimeParser.DateCallback {
    final DateTimeInputClickListener listener;

    DateTimeInputCallback(DateTimeInputClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onValueSet(String str) {
        this.listener.task.setTimeOffset = str;
        this.listener.button.setText(this.listener.task.formatOffset(this.listener.task.setTimeOffset));
    }
}
