/*
 * Holds a position as signed decimal degrees, together with its degree, minute and second parts
 * and hemisphere letters, all fixed at construction. Optional altitude, speed, bearing, distance
 * and date are set only by create. The factories accept decimal pairs, degree-minute-second values
 * with letters, free text matching COORDINATE_PATTERN, or per-axis comma-separated strings, and
 * each returns null when the position fails isValid. The formatting methods produce decimal,
 * summary, DMS and comma-separated texts. parse reads back the decimal and summary forms, and
 * fromStrings reads what getLatitudeString and getLongitudeString produce.
 */
package app.exif;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GpsInfo {
    private static final byte[] GPS_VERSION_ID = new byte[]{0x02, 0x00, 0x00, 0x00};
    /**
     * Matches two DMS groups, each with degrees, minutes, optional seconds and a hemisphere
     * letter, for example 48°51'29.88"N 2°17'40.2"E. The symbols may also be d, m, s or a space,
     * and letter case is ignored. Groups 1 to 4 and 5 to 8 hold the two groups, in either order.
     */
    private static final Pattern COORDINATE_PATTERN = Pattern.compile(
            "^\\s*(\\d{1,3})\\s*[°d ]\\s*([0-6]?\\d)\\s*['m ]\\s*(?:([0-6]?\\d(?:[,.]\\d+)?)\\s*(?:\"|''|s)?)?\\s*([NSEW])[ ,;/]?\\s*" +
                    "(\\d{1,3})\\s*[°d ]\\s*([0-6]?\\d)\\s*['m ]\\s*(?:([0-6]?\\d(?:[,.]\\d+)?)\\s*(?:\"|''|s)?)?\\s*([NSEW])$",
            Pattern.CASE_INSENSITIVE
    );
    private final double latitude, longitude;
    private final double latDegrees, latMinutes, latSeconds;
    private final double lonDegrees, lonMinutes, lonSeconds;
    private final String latitudeRef, longitudeRef;
    /** Altitude in metres (negative below sea level), speed in km/h, bearing in degrees, distance in km; NaN when unknown */
    private double altitude = Double.NaN, speed = Double.NaN, bearing = Double.NaN, distance = Double.NaN;
    private String dateStamp;

    public GpsInfo(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;

        final double[] latTmp = new double[3];
        latitudeRef = decompose(latitude, true, latTmp);
        latDegrees = latTmp[0];
        latMinutes = latTmp[1];
        latSeconds = latTmp[2];

        final double[] lonTmp = new double[3];
        longitudeRef = decompose(longitude, false, lonTmp);
        lonDegrees = lonTmp[0];
        lonMinutes = lonTmp[1];
        lonSeconds = lonTmp[2];
    }

    /**
     * Splits the absolute value into whole degrees, whole minutes and fractional seconds, and
     * returns the letter for its sign, with zero counting as N or E. For example, 48.8583 gives
     * 48, 51 and about 29.88, since 0.8583 × 60 = 51.498 and 0.498 × 60 = 29.88.
     */
    private static String decompose(double value, boolean isLatitude, double[] outDms) {
        String ref;
        if (value >= 0) ref = isLatitude ? "N" : "E";
        else {
            ref = isLatitude ? "S" : "W";
            value = Math.abs(value);
        }
        final double min = value % 1.0 * 60.0;
        final double sec = min % 1.0 * 60.0;
        outDms[0] = (long) value;
        outDms[1] = (long) min;
        outDms[2] = sec;
        return ref;
    }

    /**
     * Builds the comma-separated text that parseCoordinate reads back, dropping trailing zero
     * parts. Whole seconds give d,m,s; zero seconds give d,m, or just d when minutes are also
     * zero; otherwise the minutes become decimal with six places. For example, longitude -0.25
     * gives 0,15W and latitude 48.5 gives 48,30N. %S prints the letter in upper case.
     */
    private static String formatDms(double coord, boolean isLat) {
        final String ref;
        if (coord >= 0) ref = isLat ? "N" : "E";
        else {
            ref = isLat ? "S" : "W";
            coord = Math.abs(coord);
        }
        final long degrees = (long) coord;
        final double min = coord % 1.0 * 60.0;
        final long minutes = (long) min;
        final double sec = min % 1.0 * 60.0;
        // Seconds less than 1e-6 above a whole number count as whole and are truncated.
        if ((sec - Math.floor(sec)) < 1e-6) {
            final int sec2 = (int) sec;
            if (sec2 == 0) {
                if (minutes == 0)
                    return String.format(Locale.US, "%d%S", degrees, ref);
                else
                    return String.format(Locale.US, "%d,%d%S", degrees, minutes, ref);
            } else {
                return String.format(Locale.US, "%d,%d,%d%S", degrees, minutes, sec2, ref);
            }
        } else
            return String.format(Locale.US, "%d,%.6f%S", degrees, minutes + sec / 60.0, ref);
    }

    /**
     * Drops the .0 of whole values, so 35.0 prints as 35 and 29.88 stays 29.88.
     */
    private static String formatNumber(double num) {
        final int num2 = (int) num;
        return num2 == num ? "" + num2 : "" + num;
    }

    /**
     * Reads one axis as degrees, as degrees,minutes, or as degrees,minutes,seconds. keepDigits
     * strips letters, symbols and any minus sign, so the sign comes only from a trailing S or W on
     * the last part used, matched case-sensitively. For example, "0,15W" gives -(0 + 15/60) =
     * -0.25.
     */
    private static Double parseCoordinate(String s, boolean isLatitude) {
        final String negativeSuffix = isLatitude ? "S" : "W";
        String[] parts = s.split(",");
        if (parts.length >= 3) {
            parts[0] = parts[0].trim();
            parts[1] = parts[1].trim();
            parts[2] = parts[2].trim();
            int sign = parts[2].endsWith(negativeSuffix) ? -1 : 1;
            double deg = Double.parseDouble(keepDigits(parts[0]));
            double min = Double.parseDouble(keepDigits(parts[1]));
            double sec = Double.parseDouble(keepDigits(parts[2]));
            return (deg + min / 60.0 + sec / 3600.0) * sign;
        } else if (parts.length >= 2) {
            parts[0] = parts[0].trim();
            parts[1] = parts[1].trim();
            int sign = parts[1].endsWith(negativeSuffix) ? -1 : 1;
            double deg = Double.parseDouble(keepDigits(parts[0]));
            double min = Double.parseDouble(keepDigits(parts[1]));
            return (deg + min / 60.0) * sign;
        } else if (parts.length >= 1) {
            parts[0] = parts[0].trim();
            int sign = parts[0].endsWith(negativeSuffix) ? -1 : 1;
            double deg = Double.parseDouble(keepDigits(parts[0]));
            return deg * sign;
        } else {
            return null;
        }
    }

    /**
     * A position with the other GPS values of a file. altitudeRef 1 puts the altitude below sea
     * level; NaN, or a null date, stands for a value the file lacks.
     */
    public static GpsInfo create(double latitude, double longitude, double altitude, int altitudeRef,
                                 double speed, double bearing, double distance, String dateStamp) {
        final GpsInfo info = new GpsInfo(latitude, longitude);
        // altitudeRef 1 flips the sign so the field holds signed metres.
        info.altitude = altitudeRef == 1 ? -altitude : altitude;
        info.speed = speed;
        info.bearing = bearing;
        info.distance = distance;
        info.dateStamp = dateStamp;
        // Only the position is validated; the other values are stored as given.
        return info.isValid() ? info : null;
    }

    /**
     * Adds minutes/60 and seconds/3600 to the degrees, then negates for S or W. The letters are
     * trimmed and upper-cased, and any letter other than N or S for latitude, or E or W for
     * longitude, yields null. For example, 48, 51, 29.88 and N give 48 + 0.85 + 0.0083 = 48.8583.
     */
    public static GpsInfo fromDms(double latDeg, double latMin, double latSec, String latHemi,
                                  double lonDeg, double lonMin, double lonSec, String lonHemi) {
        latHemi = latHemi.trim().toUpperCase(Locale.US);
        double lat = latDeg + (latMin / 60.0) + (latSec / 3600.0);
        if ("S".equals(latHemi)) {
            lat = -lat;
        } else if (!"N".equals(latHemi)) {
            return null;
        }

        lonHemi = lonHemi.trim().toUpperCase(Locale.US);
        double lon = lonDeg + (lonMin / 60.0) + (lonSec / 3600.0);
        if ("W".equals(lonHemi)) {
            lon = -lon;
        } else if (!"E".equals(lonHemi)) {
            return null;
        }

        final GpsInfo info = new GpsInfo(lat, lon);
        return info.isValid() ? info : null;
    }

    public static GpsInfo parse(String s) {
        if (s == null || s.isEmpty())
            return null;

        try {
            Matcher m = COORDINATE_PATTERN.matcher(s);
            if (m.find()) {
                // the seconds groups are optional in the pattern
                double[] v1 = new double[]{
                        Double.parseDouble(m.group(1)),
                        Double.parseDouble(m.group(2)),
                        m.group(3) != null ? Double.parseDouble(m.group(3)) : 0.0,
                };
                final String h1 = m.group(4);
                double[] v2 = new double[]{
                        Double.parseDouble(m.group(5)),
                        Double.parseDouble(m.group(6)),
                        m.group(7) != null ? Double.parseDouble(m.group(7)) : 0.0,
                };
                final String h2 = m.group(8);
                // The group whose letter is N or S becomes the latitude; when both or neither are,
                // null is returned. fromDms then rejects the other group unless its letter is E or
                // W.
                if (isHemisphere(h1) && !isHemisphere(h2))
                    return fromDms(v1[0], v1[1], v1[2], h1, v2[0], v2[1], v2[2], h2);
                else if (!isHemisphere(h1) && isHemisphere(h2))
                    return fromDms(v2[0], v2[1], v2[2], h2, v1[0], v1[1], v1[2], h1);
                else return null;
            }
            // This fallback handles decimal pairs such as the start of getSummary output. The
            // first two comma-separated fields are parsed, Double.parseDouble ignoring surrounding
            // spaces, and later fields are ignored. Number errors are swallowed and give null.
            if (s.length() >= 3) {
                String[] parts = s.split(",");
                if (parts.length >= 2) {
                    final double lat = Double.parseDouble(parts[0]);
                    final double lon = Double.parseDouble(parts[1]);
                    GpsInfo gps = new GpsInfo(lat, lon);
                    return gps.isValid() ? gps : null;
                }
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Each axis is parsed with its own negative letter, S for latitude and W for longitude.
     */
    public static GpsInfo fromStrings(String latitude, String longitude) {
        if (latitude == null || longitude == null) return null;
        final Double lat = parseCoordinate(latitude, true);
        final Double lon = parseCoordinate(longitude, false);
        if (lat == null || lon == null) return null;
        final GpsInfo info = new GpsInfo(lat, lon);
        return info.isValid() ? info : null;
    }

    /**
     * Keeps only digits and dots, so "29.88N" becomes "29.88" and "-5" becomes "5".
     */
    private static String keepDigits(String val) {
        String result = "";
        for (int i = 0; i < val.length(); ++i) {
            char ch = val.charAt(i);
            if (ch == '.' || (ch >= '0' && ch <= '9'))
                result += ch;
        }
        return result;
    }

    /**
     * For example, 48.85830004 becomes 48.8583; the getters and toDecimalString use it.
     */
    public static double roundTo7Places(double value) {
        return (double) Math.round(value * 10000000.0) / 10000000.0;
    }

    private static double roundTo3Places(double value) {
        return (double) Math.round(value * 1000.0) / 1000.0;
    }

    /**
     * Only N and S count, which is how parse tells the latitude group from the longitude group.
     */
    private static boolean isHemisphere(String val) {
        val = val.toUpperCase(Locale.US);
        return "N".equals(val) || "S".equals(val);
    }

    // returns a human-readable representation
    public String toDecimalString() {
        // For example, "48.8583, 2.2945", which the fallback in parse reads back.
        return roundTo7Places(latitude) + ", " + roundTo7Places(longitude);
    }

    /**
     * The decimal position followed by the known values, e.g. "48.8583, 2.2945, 35 m, 12 km/h,
     * 90°, 1.5 km, 2021:03:04". parse reads the position back from it.
     */
    public String getSummary() {
        final StringBuilder sb = new StringBuilder(toDecimalString());
        if (!Double.isNaN(altitude)) sb.append(", ").append(formatNumber(roundTo3Places(altitude))).append(" m");
        if (!Double.isNaN(speed)) sb.append(", ").append(formatNumber(roundTo3Places(speed))).append(" km/h");
        if (!Double.isNaN(bearing)) sb.append(", ").append(formatNumber(roundTo3Places(bearing))).append("°");
        if (!Double.isNaN(distance)) sb.append(", ").append(formatNumber(roundTo3Places(distance))).append(" km");
        if (dateStamp != null && !dateStamp.trim().isEmpty()) sb.append(", ").append(dateStamp.trim());
        return sb.toString();
    }

    // returns a human-readable compact representation
    public String toDmsString() {
        // Uses the parts stored at construction, with seconds rounded to three places, for example
        // 48°51'29.88"N 2°17'40.2"E.
        final String str = ""
                + formatNumber(latDegrees) + "°" + formatNumber(latMinutes) + "'"
                + formatNumber(roundTo3Places(latSeconds)) + "\"" + latitudeRef + " "
                + formatNumber(lonDegrees) + "°" + formatNumber(lonMinutes) + "'"
                + formatNumber(roundTo3Places(lonSeconds)) + "\"" + longitudeRef;
        return str;
    }

    public byte[] getVersionId() {
        return GPS_VERSION_ID;
    }

    public double getLatitude() {
        return roundTo7Places(latitude);
    }

    /**
     * Copies degrees, minutes and unrounded seconds into the first three slots of outDms, and
     * returns the hemisphere letter.
     */
    public String getLatitudeDms(double[] outDms) {
        outDms[0] = latDegrees;
        outDms[1] = latMinutes;
        outDms[2] = latSeconds;
        return latitudeRef;
    }

    public double getLongitude() {
        return roundTo7Places(longitude);
    }

    public String getLongitudeDms(double[] outDms) {
        outDms[0] = lonDegrees;
        outDms[1] = lonMinutes;
        outDms[2] = lonSeconds;
        return longitudeRef;
    }

    public String getLatitudeString() {
        return formatDms(latitude, true);
    }

    public String getLongitudeString() {
        return formatDms(longitude, false);
    }

    public String getVersion() {
        return "2.0.0.0";
    }

    /**
     * The bounds are inclusive, so ±90 and ±180 pass.
     */
    public boolean isValid() {
        return !Double.isNaN(latitude) && latitude >= -90.0 && latitude <= 90.0
                && !Double.isNaN(longitude) && longitude >= -180.0 && longitude <= 180.0;
    }
}
