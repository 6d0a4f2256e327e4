/*
 * A batch task that rewrites the EXIF date and offset fields of JPEG files. It either shifts each
 * file's own capture time by a fixed amount or stamps one fixed time on every file.
 * onSettingLoaded fills the fields from a preset, and onRun builds the panel whose pickers and
 * helper listener classes edit those fields. saveItem reads them for each file: it checks the JPEG
 * signature through processItem, works out the date and offset text, marks the metadata fields to
 * edit and passes the file to runEngine. setTime and setTimeOffset are package-private so the
 * date, time and offset callbacks can update them.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.resources.ThemeColors;
import app.exif.DateTimeParser;
import app.exif.ImageMetadata;
import app.fs.FileOps;
import app.fs.StreamUtils;
import app.resources3.DrawableIds;
import app.resources3.ViewIds;
import lib.exception.LException;
import lib.exception.LFileFormatException;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.AlertDialogController;
import lib.widget.ViewUtils;
import logging.Logger;
import app.stringkeys.ResourceUtils;
import app.database.SettingsDatabase;
import app.compat2.UriStreams;
import app.storage2.TemplateFormatter;

public class JpegTimeShiftTask extends BatchTask {
    /**
     * Direction of the shift. saveItem adds the shift when this is positive and subtracts it
     * otherwise; the picker dialog sets it to 1 or -1.
     */
    private int timeShiftSign;
    /**
     * Either "Shift" or "Set". onRun turns any other loaded value into "Shift", and getTitle
     * re-reads the mode from the radio buttons.
     */
    private String metadataTimeMode;
    /**
     * Shift parts as chosen in the picker, where the day runs 0-365, the hour 0-23, and the minute
     * and second 0-59. saveItem converts them to milliseconds.
     */
    private int timeShiftDay;
    private int timeShiftHour;
    private int timeShiftMinute;
    private int timeShiftSecond;
    /**
     * Pattern of EXIF date-time text. It parses and formats in the device's default time zone, and
     * Locale.US keeps the digits ASCII.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
    /**
     * Fixed time for Set mode, in the dateFormat pattern. The date, time and now buttons rebuild
     * it from the shared parts array.
     */
    String setTime;
    /**
     * Offset for Set mode, kept exactly as entered. It may be empty or invalid, and the button
     * then shows "--:--".
     */
    String setTimeOffset;
    /**
     * When true, the plain DateTime and OffsetTime fields are edited as well as the Original and
     * Digitized ones.
     */
    private boolean includeDateTimeField;
    private final TemplateFormatter messageBuilder;
    private final String dateTimeLabel;
    private final String dateTimeOffsetLabel;

    /**
     * Builds the title template and the two labels shown under the checkbox. The offset label is
     * the plain label plus one more resource string.
     */
    public JpegTimeShiftTask(Context context, String str, String toolUniqueId) {
        super(context, str, toolUniqueId);
        messageBuilder = new TemplateFormatter(ResourceUtils.getString(context, 261));
        dateTimeLabel = ResourceUtils.getString(context, 428) + ", " + ResourceUtils.getString(context, 429);
        dateTimeOffsetLabel = dateTimeLabel + ", " + ResourceUtils.getString(context, 430);
    }

    /**
     * Formats a signed shift for the picker preview and the shift button, showing the day count
     * only when it is positive. For example, sign -1 with 0 days and 1:05:00 gives " - 01:05:00",
     * and sign 1 with 2 days and 3:04:05 gives " + 2d 03:04:05". Any sign that is not below zero
     * shows as plus.
     */
    private String formatShift(int sign, int day, int hour, int minute, int second) {
        String sign2 = sign < 0 ? " - " : " + ";
        if (day > 0) {
            return String.format(Locale.US, "%s%dd %02d:%02d:%02d", sign2, Integer.valueOf(day), Integer.valueOf(hour), Integer.valueOf(minute), Integer.valueOf(second));
        } else {
            return String.format(Locale.US, "%s%02d:%02d:%02d", sign2, Integer.valueOf(hour), Integer.valueOf(minute), Integer.valueOf(second));
        }
    }

    /**
     * Date half of setTime. Calendar months are zero-based, so one is added and MONTH 0 becomes
     * "01".
     */
    final String formatDate(Calendar calendar) {
        return String.format(Locale.US, "%04d:%02d:%02d", Integer.valueOf(calendar.get(Calendar.YEAR)), Integer.valueOf(calendar.get(Calendar.MONTH) + 1), Integer.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * For display only: returns the offset unchanged when DateTimeParser accepts it, otherwise a
     * placeholder. The stored value is not changed.
     */
    final String formatOffset(String offset) {
        if (!DateTimeParser.isValidOffset(offset)) {
            return "--:--";
        }
        return offset;
    }

    /**
     * Time half of setTime, read from the 24-hour field.
     */
    final String formatTime(Calendar calendar) {
        return String.format(Locale.US, "%02d:%02d:%02d", Integer.valueOf(calendar.get(Calendar.HOUR_OF_DAY)), Integer.valueOf(calendar.get(Calendar.MINUTE)), Integer.valueOf(calendar.get(Calendar.SECOND)));
    }

    /**
     * Shows a dialog for editing the shift. Edits stay in the local sign array and the pickers
     * until button 0 is pressed. Only then are the task's fields and the given button updated, so
     * closing the dialog any other way discards the edits.
     */
    private void showShiftPicker(final Context context, final Button button) {
        AlertDialogController alertDialogController = new AlertDialogController(context);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final TextView textView = ViewUtils.createGravityTextView(context, 17);
        textView.setTextColor(ResourceUtils.getColor(context, ThemeColors.valueTextColor));
        ViewUtils.setTextSizePx(textView, ResourceUtils.getLargeTextSize(context));
        // Sign of the shift: 1 adds, -1 subtracts
        final int[] sign = {this.timeShiftSign};
        // Label resource ids, one for each picker column, in the same order as the pickers array.
        final int[] labelIds = {181, 183, 184, 185};
        final NumberPicker[] pickers = new NumberPicker[4];
        // Refreshes the preview text from the current sign and picker values. It runs after every
        // sign click or value change, and once before the dialog is shown.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                textView.setText(formatShift(sign[0], pickers[0].getValue(), pickers[1].getValue(), pickers[2].getValue(), pickers[3].getValue()));
            }
        };
        LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout2.setPadding(0, 0, 0, ResourceUtils.dpToPx(context, 8));
        linearLayout.addView(linearLayout2, new LinearLayout.LayoutParams(-1, -2));
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        final ImageButton plusButton = ViewUtils.createImageButton(context);
        plusButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_plus));
        linearLayout2.addView(plusButton, layoutParams);
        final ImageButton minusButton = ViewUtils.createImageButton(context);
        minusButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_minus));
        linearLayout2.addView(minusButton, layoutParams);
        linearLayout2.addView(textView, new LinearLayout.LayoutParams(0, -1, 2.0f));
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                plusButton.setSelected(true);
                minusButton.setSelected(false);
                sign[0] = 1;
                runnable.run();
            }
        });
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                plusButton.setSelected(false);
                minusButton.setSelected(true);
                sign[0] = -1;
                runnable.run();
            }
        });
        // Sets the starting highlight. Any sign that is not below zero highlights plus, which
        // matches how formatShift displays it.
        if (sign[0] < 0) {
            plusButton.setSelected(false);
            minusButton.setSelected(true);
        } else {
            plusButton.setSelected(true);
            minusButton.setSelected(false);
        }
        NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int value0, int value1) {
                runnable.run();
            }
        };
        LinearLayout linearLayout3 = new LinearLayout(context);
        linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout3.setGravity(Gravity.BOTTOM);
        linearLayout.addView(linearLayout3);
        int padding = ResourceUtils.dpToPx(context, 8);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-2, -2, 1.0f);
        for (int i = 0; i < 4; i++) {
            LinearLayout linearLayout4 = new LinearLayout(context);
            linearLayout4.setOrientation(LinearLayout.VERTICAL);
            // End padding separates the columns; the last of the four columns gets none.
            linearLayout4.setPaddingRelative(0, 0, i + 1 < 4 ? padding : 0, 0);
            linearLayout3.addView(linearLayout4, layoutParams2);
            TextView labelView = ViewUtils.createGravityTextView(context, 1);
            labelView.setSingleLine(true);
            labelView.setText(ResourceUtils.getString(context, labelIds[i]));
            linearLayout4.addView(labelView);
            NumberPicker numberPicker = ViewUtils.createNumberPicker(context);
            linearLayout4.addView(numberPicker);
            numberPicker.setOnValueChangedListener(valueChangeListener);
            pickers[i] = numberPicker;
        }
        // Each range is set before its value. The widest shift the pickers allow is 365 days
        // 23:59:59.
        pickers[0].setMinValue(0);
        pickers[0].setMaxValue(365);
        pickers[0].setValue(this.timeShiftDay);
        pickers[1].setMinValue(0);
        pickers[1].setMaxValue(23);
        pickers[1].setValue(this.timeShiftHour);
        pickers[2].setMinValue(0);
        pickers[2].setMaxValue(59);
        pickers[2].setValue(this.timeShiftMinute);
        pickers[3].setMinValue(0);
        pickers[3].setMaxValue(59);
        pickers[3].setValue(this.timeShiftSecond);
        // Shows the starting shift in the preview before any picker change has called the
        // runnable.
        runnable.run();
        alertDialogController.setButtonText(1, getString(52));
        alertDialogController.setButtonText(0, getString(54));
        alertDialogController.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int which) {
                controller.dismiss();
                // Button 0 commits the edits. Focus is cleared first so that a number still being
                // typed into a picker's field is applied before getValue reads it.
                if (which == 0) {
                    pickers[0].clearFocus();
                    pickers[1].clearFocus();
                    pickers[2].clearFocus();
                    pickers[3].clearFocus();
                    timeShiftSign = sign[0];
                    timeShiftDay = pickers[0].getValue();
                    timeShiftHour = pickers[1].getValue();
                    timeShiftMinute = pickers[2].getValue();
                    timeShiftSecond = pickers[3].getValue();
                    button.setText(formatShift(timeShiftSign, timeShiftDay, timeShiftHour, timeShiftMinute, timeShiftSecond));
                }
            }
        });
        alertDialogController.setCustomView(linearLayout);
        alertDialogController.show();
    }

    @Override
    public boolean canSkipSave() {
        return true;
    }

    /**
     * No bitmap is produced for this task; saveItem does the file work through runEngine.
     */
    @Override
    protected Bitmap processBitmap(Context context2, EffectResult effectResult, Bitmap bitmap) {
        return null;
    }

    /**
     * Only checks the input. It opens the file by Uri when one is set, otherwise by path, and
     * reads the first two bytes. A file that is too short or has other bytes raises
     * LFileFormatException. That exception, like any other Exception or OutOfMemoryError, is
     * wrapped, recorded with setError and turned into false. The stream is closed on every exit,
     * and any other Throwable is rethrown after closing.
     */
    @Override
    protected boolean processItem(Context context, EffectResult effectResult) {
        InputStream inputStream = null;
        try {
            FileEntry fileEntry = effectResult.entry;
            if (fileEntry.uri != null) {
                inputStream = UriStreams.openInputStream2(context, fileEntry.uri);
            } else {
                inputStream = UriStreams.openFileInput(fileEntry.path);
            }
            int read = inputStream.read();
            int read2 = inputStream.read();
            // A JPEG file starts with the SOI marker FF D8
            if (read < 0 || read2 < 0 || (read & 255) != 255 || (read2 & 255) != 216) {
                FileEntry fileEntry2 = effectResult.entry;
                throw new LFileFormatException(LBitmapCodec.formatName(LBitmapCodec.ImageFormat.JPEG), fileEntry2.uri != null ? fileEntry2.uri.toString() : fileEntry2.path);
            }
            if (inputStream != null) {
                StreamUtils.closeQuietly(inputStream);
            }
            return true;
        } catch (Exception | OutOfMemoryError e) {
            setError(LException.wrap(e), null);
            if (inputStream != null) {
                StreamUtils.closeQuietly(inputStream);
            }
            return false;
        } catch (Throwable th) {
            if (inputStream != null) {
                StreamUtils.closeQuietly(inputStream);
            }
            throw th;
        }
    }

    /**
     * Loads each setting with a default: Shift mode, plus sign, zero shift, no offset and DateTime
     * excluded. An empty stored time becomes the current time in dateFormat, so Set mode starts
     * from now.
     */
    @Override
    public void onSettingLoaded(SettingsDatabase.PresetEntry presetEntry) {
        this.metadataTimeMode = presetEntry.getString("MetadataTimeMode", "Shift");
        this.timeShiftSign = presetEntry.getInt("MetadataTimeShiftSign", 1);
        this.timeShiftDay = presetEntry.getInt("MetadataTimeShiftDay", 0);
        this.timeShiftHour = presetEntry.getInt("MetadataTimeShiftHour", 0);
        this.timeShiftMinute = presetEntry.getInt("MetadataTimeShiftMinute", 0);
        this.timeShiftSecond = presetEntry.getInt("MetadataTimeShiftSecond", 0);
        String string = presetEntry.getString("MetadataTimeSetTime", "");
        this.setTime = string;
        if (string == null || string.isEmpty()) {
            this.setTime = this.dateFormat.format(Calendar.getInstance().getTime());
        }
        this.setTimeOffset = presetEntry.getString("MetadataTimeSetTimeOffset", "");
        this.includeDateTimeField = presetEntry.getBoolean("MetadataTimeIncludeDateTimeField", false);
    }

    /**
     * Writes every field back under the same keys that onSettingLoaded reads, so a save and load
     * keep the values.
     */
    @Override
    public void onSettingReset(SettingsDatabase.PresetEntry presetEntry) {
        presetEntry.putString("MetadataTimeMode", this.metadataTimeMode);
        presetEntry.putInt("MetadataTimeShiftSign", this.timeShiftSign);
        presetEntry.putInt("MetadataTimeShiftDay", this.timeShiftDay);
        presetEntry.putInt("MetadataTimeShiftHour", this.timeShiftHour);
        presetEntry.putInt("MetadataTimeShiftMinute", this.timeShiftMinute);
        presetEntry.putInt("MetadataTimeShiftSecond", this.timeShiftSecond);
        presetEntry.putString("MetadataTimeSetTime", this.setTime);
        presetEntry.putString("MetadataTimeSetTimeOffset", this.setTimeOffset);
        presetEntry.putBoolean("MetadataTimeIncludeDateTimeField", this.includeDateTimeField);
    }

    /**
     * Saves one file. After the JPEG check it works out one date and one offset text and marks
     * which EXIF fields to edit. It then runs the engine into a temp path and moves the result to
     * the output path only when the engine returns a positive value.
     */
    @Override
    protected boolean saveItem(Context context, EffectResult effectResult) {
        if (!processItem(context, effectResult)) {
            return false;
        }
        String date = null;
        String offset = null;
        if ("Shift".equals(metadataTimeMode)) {
            // Shift mode starts from the file's own date. When that date is zero or below, it
            // falls back to the modified time and the device's current offset; otherwise dateText
            // supplies the offset.
            long originalDate = effectResult.dateMillis;
            if (originalDate <= 0) {
                originalDate = effectResult.modifiedMillis;
                offset = DateTimeParser.getOffsetString(Calendar.getInstance());
            } else {
                offset = effectResult.dateText;
            }
            // The seconds are summed as an int, which is large enough: the widest picker shift,
            // 365 days 23:59:59, is 31,622,399 s. For example, 1 day 2 h 3 min 4 s is 93,784 s,
            // which gives 93,784,000 ms.
            long shiftMillis = (timeShiftDay * 86400 + timeShiftHour * 3600 + timeShiftMinute * 60 + timeShiftSecond) * 1000L;
            if (timeShiftSign > 0) {
                originalDate += shiftMillis;
            } else {
                originalDate -= shiftMillis;
            }
            // SimpleDateFormat.format accepts a Number and treats it as epoch milliseconds.
            date = dateFormat.format(Long.valueOf(originalDate));
        } else {
            // Set mode writes the same fixed time and offset to every file.
            date = setTime;
            offset = setTimeOffset;
        }
        // Starting from a reset writer, every field gets an edited value. The Original and
        // Digitized fields get the date, and their Offset fields get the offset. DateTime and
        // OffsetTime get values only when includeDateTimeField is on. All other fields get an
        // empty string.
        effectResult.settings.exifWriter.reset();
        for (ImageMetadata.MetadataField metadataField : (List<ImageMetadata.MetadataField>) effectResult.settings.exifWriter.getFields()) {
            String name = metadataField.getName();
            if ("DateTimeOriginal".equals(name) || "DateTimeDigitized".equals(name) || (includeDateTimeField && "DateTime".equals(name))) {
                metadataField.setEditedValue(date);
            } else if ("OffsetTimeOriginal".equals(name) || "OffsetTimeDigitized".equals(name) || (includeDateTimeField && "OffsetTime".equals(name))) {
                metadataField.setEditedValue(offset);
            } else {
                metadataField.setEditedValue("");
            }
        }
        effectResult.settings.format = includeDateTimeField ? 5 : 4;
        effectResult.settings.flags = 4294967295L;
        effectResult.settings.updateNonEmptyOnly = true;
        String tempPath = getTempPath();
        FileEntry fileEntry = effectResult.entry;
        // runEngine writes to tempPath. A negative result deletes the temp file and shows the code
        // in the status message. Zero reports the same status message. A positive result leaves
        // the return value to moveResult.
        int errno = runEngine(context, fileEntry.uri, fileEntry.path, tempPath, effectResult, false, true);
        if (errno < 0) {
            FileOps.deletePathQuietly(tempPath);
            setStatusMessage(getString(260) + " : ret=" + errno);
            return false;
        } else if (errno == 0) {
            setStatusMessage(getString(260) + " : ret=" + errno);
            return false;
        } else {
            return moveResult(tempPath, effectResult.outputPath, effectResult);
        }
    }

    /**
     * Updates metadataTimeMode from the Shift radio in the panel. It then returns a message only
     * in Shift mode with an all-zero shift, which adds nothing to the time; every other case
     * returns null.
     */
    @Override
    public String getTitle(ToolPanel toolPanel) {
        if (((RadioButton) toolPanel.createView(0).findViewById(ViewIds.metadata_time_shift_mode_shift)).isChecked()) {
            this.metadataTimeMode = "Shift";
        } else {
            this.metadataTimeMode = "Set";
        }
        if (!"Shift".equals(this.metadataTimeMode) || this.timeShiftDay != 0 || this.timeShiftHour != 0 || this.timeShiftMinute != 0 || this.timeShiftSecond != 0) {
            return null;
        }
        this.messageBuilder.set("name", getString(470));
        return this.messageBuilder.format();
    }

    /**
     * Builds the settings panel: a Shift/Set radio row, the shift button, a Set-mode block with
     * date, time, offset and now buttons, and the DateTime checkbox. The widgets write straight
     * into this task's fields, which saveItem and onSettingReset read later.
     */
    @Override
    public void onRun(ToolPanel panel, final Context context, boolean z) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
        RadioGroup radioGroup = new RadioGroup(context);
        radioGroup.setOrientation(RadioGroup.HORIZONTAL);
        RadioGroup.LayoutParams layoutParams2 = new RadioGroup.LayoutParams(-1, -2, 1.0f);
        final RadioButton shiftRadio = ViewUtils.createRadioButton(context);
        shiftRadio.setId(ViewIds.metadata_time_shift_mode_shift);
        shiftRadio.setText(ResourceUtils.getString(context, 470));
        radioGroup.addView(shiftRadio, layoutParams2);
        final AppCompatRadioButton setRadio = ViewUtils.createRadioButton(context);
        setRadio.setId(ViewIds.metadata_time_shift_mode_set);
        setRadio.setText(ResourceUtils.getString(context, 471));
        radioGroup.addView(setRadio, layoutParams2);
        panel.attachToView(radioGroup);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final Button shiftButton = ViewUtils.createButton(context);
        shiftButton.setText(formatShift(this.timeShiftSign, this.timeShiftDay, this.timeShiftHour, this.timeShiftMinute, this.timeShiftSecond));
        shiftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShiftPicker(context, shiftButton);
            }
        });
        linearLayout.addView(shiftButton, layoutParams);
        final LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(linearLayout2, layoutParams);
        LinearLayout linearLayout3 = new LinearLayout(context);
        linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout2.addView(linearLayout3);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-2, -2, 1.0f);
        // A missing or unparsable setTime falls back to the current time, so the buttons start
        // from a valid date.
        Date parse = null;
        try {
            parse = this.dateFormat.parse(this.setTime);
        } catch (ParseException e) {
            Logger.error(e);
        } catch (Exception e2) {
            Logger.error(e2);
        }
        if (parse == null) {
            parse = new Date();
        }
        // This Calendar and the parts array are shared by the date, time and now buttons and their
        // listeners. Editing one half therefore keeps the other, and setTime is normalized here to
        // the date followed by the time.
        final Calendar instance = Calendar.getInstance();
        instance.setTime(parse);
        // Date and time parts of the time to set
        final String[] parts = {formatDate(instance), formatTime(instance)};
        this.setTime = parts[0] + " " + parts[1];
        final Button dateButton = ViewUtils.createButton(context);
        dateButton.setOnClickListener(new DatePickerClickListener(this, context, instance, parts, dateButton));
        linearLayout3.addView(dateButton, layoutParams3);
        dateButton.setText(parts[0]);
        final Button timeButton = ViewUtils.createButton(context);
        timeButton.setOnClickListener(new TimePickerClickListener(this, context, instance, parts, timeButton));
        linearLayout3.addView(timeButton, layoutParams3);
        timeButton.setText(parts[1]);
        final Button offsetButton = ViewUtils.createButton(context);
        offsetButton.setSingleLine(true);
        offsetButton.setOnClickListener(new DateTimeInputClickListener(this, context, offsetButton, instance));
        linearLayout3.addView(offsetButton, layoutParams3);
        offsetButton.setText(formatOffset(this.setTimeOffset));
        AppCompatButton nowButton = ViewUtils.createButton(context);
        nowButton.setText(ResourceUtils.getString(context, 472));
        // Resets the date, time and offset together from the device clock and refreshes all three
        // buttons.
        nowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instance.setTime(new Date());
                parts[0] = formatDate(instance);
                parts[1] = formatTime(instance);
                setTime = parts[0] + " " + parts[1];
                setTimeOffset = DateTimeParser.getOffsetString(instance);
                dateButton.setText(parts[0]);
                timeButton.setText(parts[1]);
                offsetButton.setText(formatOffset(setTimeOffset));
            }
        });
        linearLayout2.addView(nowButton);
        panel.attachToView(linearLayout);
        LinearLayout linearLayout4 = new LinearLayout(context);
        linearLayout4.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout4.setGravity(Gravity.TOP);
        LinearLayout linearLayout5 = new LinearLayout(context);
        linearLayout5.setOrientation(LinearLayout.VERTICAL);
        linearLayout4.addView(linearLayout5, new LinearLayout.LayoutParams(-1, -2, 1.0f));
        // The extra warning button is added only when GpsWarningButtons reports Android Q or
        // later.
        if (GpsWarningButtons.isAndroidQOrLater) {
            linearLayout4.addView(GpsWarningButtons.createGpsWarningButton(context, false), new LinearLayout.LayoutParams(-2, -2));
        }
        final TextView createStartAlignedTextView = ViewUtils.createStartAlignedTextView(context);
        createStartAlignedTextView.setPaddingRelative(ResourceUtils.dpToPx(context, 32), 0, 0, 0);
        ViewUtils.setTextSizePx(createStartAlignedTextView, ResourceUtils.getSmallTextSize(context));
        final CheckBox includeCheckBox = ViewUtils.createCheckBox(context);
        TemplateFormatter templateFormatter = new TemplateFormatter(ResourceUtils.getString(context, 474));
        templateFormatter.set("name", ResourceUtils.getString(context, 430));
        includeCheckBox.setText(templateFormatter.format());
        includeCheckBox.setChecked(this.includeDateTimeField);
        // Toggling the checkbox updates includeDateTimeField and switches between the two labels
        // built in the constructor.
        includeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                includeDateTimeField = includeCheckBox.isChecked();
                createStartAlignedTextView.setText(includeDateTimeField ? dateTimeOffsetLabel : dateTimeLabel);
            }
        });
        linearLayout5.addView(includeCheckBox);
        createStartAlignedTextView.setText(this.includeDateTimeField ? this.dateTimeOffsetLabel : this.dateTimeLabel);
        linearLayout5.addView(createStartAlignedTextView);
        panel.attachToView(linearLayout4);
        // Shows the shift button in Shift mode and the Set-mode block otherwise. Both radio clicks
        // and the starting selection go through this listener.
        View.OnClickListener modeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view12) {
                if (shiftRadio.isChecked()) {
                    shiftButton.setVisibility(View.VISIBLE);
                    linearLayout2.setVisibility(View.GONE);
                    return;
                }
                shiftButton.setVisibility(View.GONE);
                linearLayout2.setVisibility(View.VISIBLE);
            }
        };
        shiftRadio.setOnClickListener(modeListener);
        setRadio.setOnClickListener(modeListener);
        // Any mode other than "Set", including an unknown stored value, is forced to "Shift".
        if ("Set".equals(this.metadataTimeMode)) {
            setRadio.setChecked(true);
            modeListener.onClick(setRadio);
            return;
        }
        this.metadataTimeMode = "Shift";
        shiftRadio.setChecked(true);
        modeListener.onClick(shiftRadio);
    }
}
