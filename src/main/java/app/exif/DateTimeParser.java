package app.exif;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date and time texts of the metadata fields. EXIF date-times are "yyyy:MM:dd HH:mm:ss", and a
 * compound value adds the sub-second digits after a '.', e.g. "2021:03:05 14:07:09.250". Time
 * zone offsets are "+HH:MM"; XMP uses ISO 8601 and IPTC "yyyyMMdd" with "HHmmss+HHMM".
 */
public final class DateTimeParser {
    /**
     * Group 1 is always the 19-character date-time, so applyOffset and formatIptcDateTime can cut
     * it at fixed positions. Group 2 holds the sub-second digits without the '.'.
     */
    private static final Pattern EXIF_DATE = Pattern.compile("(\\d{4}:\\d{2}:\\d{2} \\d{2}:\\d{2}:\\d{2})(?:\\.(\\d+))?");
    /**
     * Accepts ':', '/' or '-' between the date parts, and they need not match each other. A space
     * or 'T' may come before the time. Group 7 keeps its leading '.'.
     */
    private static final Pattern LOOSE_DATE = Pattern.compile("(\\d{4})[:/-](\\d{2})[:/-](\\d{2})[ T](\\d{2}):(\\d{2}):(\\d{2})(\\.\\d+)?");
    /**
     * Needs an explicit sign, hours 00-23 and minutes 00-59. "Z" does not match, so callers turn
     * it into "+00:00" first.
     */
    private static final Pattern OFFSET = Pattern.compile("[+-]([01]\\d|2[0-3]):[0-5]\\d");
    /**
     * Every part after the year is optional, but a time needs at least hours and minutes. The
     * offset can only follow a time.
     */
    private static final Pattern XMP_DATE = Pattern.compile("(\\d{4})(?:-(\\d{2})(?:-(\\d{2})(?:T(\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d+))?)?(Z|[+-]\\d{2}:\\d{2})?)?)?)?");
    /**
     * The digits are not range-checked, so "996199" is accepted as a time.
     */
    private static final Pattern IPTC_TIME = Pattern.compile("(\\d{2})(\\d{2})(\\d{2})(?:([+-]\\d{2})(\\d{2}))?");

    public interface DateCallback {
        void onValueSet(String value);
    }

    private DateTimeParser() {
    }

    /** Brings "yyyy-MM-dd HH:mm:ss" and similar spellings to the EXIF form; other texts come back trimmed. */
    public static String normalize(String value) {
        String s = value.trim();
        Matcher m = LOOSE_DATE.matcher(s);
        // Text in the EXIF form matches as well and comes back unchanged.
        if (!m.matches()) return s;
        // For example, "2021-03-05T14:07:09.25" becomes "2021:03:05 14:07:09.25".
        return m.group(1) + ":" + m.group(2) + ":" + m.group(3) + " " + m.group(4) + ":" + m.group(5) + ":" + m.group(6) + (m.group(7) != null ? m.group(7) : "");
    }

    /**
     * Splits a compound EXIF date-time into the date-time and the sub-second digits ("" when
     * absent). split may be null to only check the form.
     */
    public static boolean splitSubSeconds(String value, String[] split) {
        if (value == null) return false;
        // Whitespace around the value is ignored.
        Matcher m = EXIF_DATE.matcher(value.trim());
        if (!m.matches()) return false;
        if (split != null) {
            split[0] = m.group(1);
            split[1] = m.group(2) != null ? m.group(2) : "";
        }
        return true;
    }

    /** The digits of a sub-second tag, or null when it holds anything else. */
    public static String normalizeSubSeconds(String subSeconds) {
        if (subSeconds == null) return null;
        String s = subSeconds.trim();
        return s.matches("\\d+") ? s : null;
    }

    public static boolean isValidOffset(String offset) {
        return offset != null && OFFSET.matcher(offset).matches();
    }

    /** "+HH:MM" of the calendar's zone at its time, summer time included. */
    public static String getOffsetString(Calendar calendar) {
        // Both fields are in milliseconds, so this gives minutes. For example, +5:30 gives 330,
        // written as "+05:30", and -3:30 gives -210, written as "-03:30".
        int minutes = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000;
        return String.format(Locale.US, "%c%02d:%02d", minutes < 0 ? '-' : '+', Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    /** Reads a compound date-time in the given offset, or in the device zone when it is not valid. */
    public static Date parseDate(String value, String offset) {
        String[] split = new String[2];
        if (!splitSubSeconds(value, split)) return null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        // Strict parsing, so a month 13 or a day 32 gives null instead of rolling over.
        format.setLenient(false);
        // A null or malformed offset leaves the format in the device's default zone.
        if (isValidOffset(offset)) format.setTimeZone(TimeZone.getTimeZone("GMT" + offset));
        // This form of parse returns null on failure instead of throwing.
        Date date = format.parse(split[0], new ParsePosition(0));
        if (date == null || split[1].isEmpty()) return date;
        // The digits are read as a decimal fraction and cut to milliseconds. For example, "5"
        // gives 500, "25" gives 250 and "123456" gives 123.
        int ms = Integer.parseInt((split[1] + "00").substring(0, 3));
        return new Date(date.getTime() + ms);
    }

    /** The XMP (ISO 8601) form of a compound date-time with the offset appended, or null. */
    public static String applyOffset(String text, String offset) {
        String[] split = new String[2];
        if (!splitSubSeconds(text, split)) return null;
        String d = split[0];
        // For example, "2021:03:05 14:07:09.250" with "+01:00" gives
        // "2021-03-05T14:07:09.250+01:00".
        return d.substring(0, 4) + "-" + d.substring(5, 7) + "-" + d.substring(8, 10) + "T" + d.substring(11)
                + (split[1].isEmpty() ? "" : "." + split[1]) + (isValidOffset(offset) ? offset : "");
    }

    /** Splits an XMP date into the compound EXIF date-time and the offset ("" when absent), or null. */
    public static String[] splitDateTime(String xmpDate) {
        // xmpDate must not be null, because trim would throw.
        Matcher m = XMP_DATE.matcher(xmpDate.trim());
        if (!m.matches()) return null;
        // A missing month or day becomes 01, a missing time becomes 00:00:00 and missing seconds
        // become 00. For example, "2021-03" gives "2021:03:01 00:00:00".
        String dateTime = m.group(1) + ":" + (m.group(2) != null ? m.group(2) : "01") + ":" + (m.group(3) != null ? m.group(3) : "01") + " "
                + (m.group(4) != null ? m.group(4) + ":" + m.group(5) + ":" + (m.group(6) != null ? m.group(6) : "00") : "00:00:00")
                + (m.group(7) != null ? "." + m.group(7) : "");
        // "Z" becomes "+00:00" so that the result passes isValidOffset.
        String offset = m.group(8) == null ? "" : "Z".equals(m.group(8)) ? "+00:00" : m.group(8);
        return new String[]{dateTime, offset};
    }

    /** IPTC DateCreated and TimeCreated of a compound date-time and an offset, or null. */
    public static String[] formatIptcDateTime(String dateTime, String offset) {
        String[] split = new String[2];
        if (!splitSubSeconds(dateTime, split)) return null;
        String d = split[0];
        // Sub-seconds are dropped. For example, "2021:03:05 14:07:09" with "+01:00" gives
        // {"20210305", "140709+0100"}.
        return new String[]{d.substring(0, 4) + d.substring(5, 7) + d.substring(8, 10),
                d.substring(11, 13) + d.substring(14, 16) + d.substring(17, 19) + (isValidOffset(offset) ? offset.replace(":", "") : "")};
    }

    /** EXIF date-time and offset of IPTC DateCreated and TimeCreated, or null without a valid date. */
    public static String[] parseIptcDateTime(String date, String time) {
        // The date must be exactly eight digits. A missing or malformed time gives midnight with
        // no offset.
        if (date == null || !date.trim().matches("\\d{8}")) return null;
        String d = date.trim();
        Matcher m = IPTC_TIME.matcher(time != null ? time.trim() : "");
        boolean hasTime = m.matches();
        String dateTime = d.substring(0, 4) + ":" + d.substring(4, 6) + ":" + d.substring(6, 8) + " "
                + (hasTime ? m.group(1) + ":" + m.group(2) + ":" + m.group(3) : "00:00:00");
        // For example, "+0100" gives "+01:00".
        return new String[]{dateTime, hasTime && m.group(4) != null ? m.group(4) + ":" + m.group(5) : ""};
    }

    public static String nowAsXmpDate() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1. The result is local time with its offset and
        // no sub-seconds.
        return String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)) + getOffsetString(c);
    }

    /**
     * Lets the user pick a time zone offset, in quarter hours from -12:00 to +14:00. The current
     * value is checked, or else the device zone's offset at the given date.
     */
    public static void showPicker(Context context, final DateCallback callback, Date date, String current) {
        final ArrayList<String> offsets = new ArrayList<>();
        // q counts quarter hours, 105 entries in all. For example, -48 gives "-12:00", -3 gives
        // "-00:45" and 56 gives "+14:00".
        for (int q = -48; q <= 56; q++) {
            offsets.add(String.format(Locale.US, "%c%02d:%02d", q < 0 ? '-' : '+', Math.abs(q) / 4, Math.abs(q) % 4 * 15));
        }
        Calendar calendar = Calendar.getInstance();
        if (date != null) calendar.setTime(date);
        // An offset outside the list, such as "+05:20", "-00:00" or "+20:00", gives -1, and then
        // nothing is checked.
        int checked = offsets.indexOf(isValidOffset(current) ? current : getOffsetString(calendar));
        new AlertDialog.Builder(context).setSingleChoiceItems(offsets.toArray(new String[0]), checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is closed before the callback runs.
                dialog.dismiss();
                callback.onValueSet(offsets.get(which));
            }
        }).show();
    }
}
