package metadata;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.common.ImageMetadata.ImageMetadataItem;
import org.apache.commons.imaging.formats.tiff.TiffDirectory;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryType;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;

import java.nio.charset.StandardCharsets;

/**
 * The TIFF metadata of an image (commons-imaging's TiffImageMetadata) with what the app reads
 * beyond it: every GPS value of the position, and whether the position was redacted.
 */
public class MetadataReader extends TiffImageMetadata {

    /** GPS values: degrees, metres, km/h and km; a value the file lacks is NaN, never null */
    public static class GpsData {
        public Double latitude;
        public Double longitude;
        public Double altitude;
        public int altitudeRef;
        public Double speed;
        public Double bearing;
        public Double distance;
        public String dateStamp;
    }

    /**
     * Copies the parsed directories into this object, so that getGPS and findField search the same
     * data.
     */
    public MetadataReader(TiffImageMetadata parsed) {
        super(parsed.contents);
        for (ImageMetadataItem directory : parsed.getDirectories()) {
            add(directory);
        }
    }

    /** Null without a GPS position; throws when the position is malformed */
    public GpsData readGps() throws ImageReadException {
        GPSInfo gps = getGPS();
        if (gps == null) {
            return null;
        }
        GpsData data = new GpsData();
        // The values are signed: south latitudes and west longitudes come out negative.
        data.latitude = gps.getLatitudeAsDegreesNorth();
        data.longitude = gps.getLongitudeAsDegreesEast();
        data.altitude = readNumber(GpsTagConstants.GPS_TAG_GPS_ALTITUDE);
        TiffField ref = findField(GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF, true);
        // With no reference tag this is 0, the same as an explicit 0 reference.
        data.altitudeRef = ref != null ? ref.getIntValue() : 0;
        // NaN stays NaN after the multiplication. For example, 10 with reference "M" gives
        // 16.09344 km/h.
        data.speed = readNumber(GpsTagConstants.GPS_TAG_GPS_SPEED) * toKilometres(GpsTagConstants.GPS_TAG_GPS_SPEED_REF);
        // The bearing is stored as read, with no conversion.
        data.bearing = readNumber(GpsTagConstants.GPS_TAG_GPS_DEST_BEARING);
        data.distance = readNumber(GpsTagConstants.GPS_TAG_GPS_DEST_DISTANCE) * toKilometres(GpsTagConstants.GPS_TAG_GPS_DEST_DISTANCE_REF);
        TiffField date = findField(GpsTagConstants.GPS_TAG_GPS_DATE_STAMP, true);
        data.dateStamp = date != null ? date.getStringValue() : null;
        return data;
    }

    private double readNumber(TagInfo tag) throws ImageReadException {
        TiffField field = findField(tag, true);
        return field != null ? field.getDoubleValue() : Double.NaN;
    }

    /** Kilometres per unit of a speed or distance reference: K (the default), M for miles, N for nautical miles */
    private double toKilometres(TagInfo refTag) throws ImageReadException {
        TiffField ref = findField(refTag, true);
        // Trimmed because ASCII tag values may carry padding.
        String unit = ref != null ? ref.getStringValue().trim() : "K";
        return "M".equals(unit) ? 1.609344 : "N".equals(unit) ? 1.852 : 1.0;
    }

    /**
     * Whether the GPS position was redacted: Android's GPS redaction zeroes the values but keeps
     * the GPS directory, which leaves a latitude with no hemisphere (its reference is all NUL
     * bytes).
     */
    public boolean isGpsRedacted() throws ImageReadException {
        // Without a GPS directory, or without a latitude reference, the result is false.
        TiffDirectory gps = findDirectory(TiffDirectoryType.EXIF_DIRECTORY_GPS.directoryType);
        TiffField ref = gps != null ? gps.findField(GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF) : null;
        // trim() strips NUL bytes, so an all-NUL reference becomes "" and counts as redacted. Only
        // N or S, in either case, counts as a real hemisphere.
        return ref != null && !new String(ref.getByteArrayValue(), StandardCharsets.US_ASCII).trim().matches("[NnSs]");
    }
}
