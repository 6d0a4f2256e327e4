package app.exif;

import android.content.Context;

import androidx.core.util.Pair;

import app.stringkeys.ResourceUtils;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryType;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.fieldtypes.FieldType;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoAscii;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoBytes;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoGpsText;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoRationals;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputField;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import metadata.MetadataReader;
import ndef.KnownType;
import logging.Logger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.imaging.ImageWriteException;

/**
 * Holds both the original (current) and edited metadata fields.
 * Handles loading fields from image streams,
 * and writing modified metadata back.
 */
public class ImageMetadata {

	public static class TagDefinition {
		public String name;
		public String offsetName;
		public int tagId;
		public TagInfo tagInfo;
		public int kind;
		public XmpProperty xmpInfo;
		public IptcTag iptcInfo;
		public int group;

		public TagDefinition(String name, String offsetName, int tagId, TagInfo tagInfo, int kind, XmpProperty xmpInfo, IptcTag iptcInfo, int group) {
		    this.name = name;
			this.offsetName = offsetName;
			this.tagId = tagId;
			this.tagInfo = tagInfo;
			this.kind = kind;
			this.xmpInfo = xmpInfo;
			this.iptcInfo = iptcInfo;
			this.group = group;
		}

		/**
		 * Only date-time text fields count as secondary.
		 */
		public boolean isSecondary() {
			return kind == MetadataField.KIND_TEXT;
		}
	}

	/** EXIF 2.31 offset tags (0x9010-0x9012), which the library does not define */
	static final TagInfoAscii OFFSET_TIME = new TagInfoAscii("OffsetTime", 0x9010, 7, TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD);
	static final TagInfoAscii OFFSET_TIME_ORIGINAL = new TagInfoAscii("OffsetTimeOriginal", 0x9011, 7, TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD);
	static final TagInfoAscii OFFSET_TIME_DIGITIZED = new TagInfoAscii("OffsetTimeDigitized", 0x9012, 7, TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD);

	/** Standard tag definitions with user-facing resource key */
	private static final List TAG_DEFINITIONS;
	static {
		ArrayList list = new ArrayList();
		list.add(new TagDefinition("Make", null, 421, TiffTagConstants.TIFF_TAG_MAKE, MetadataField.KIND_PLAIN, new XmpProperty("tiff:Make", XmpProperty.TEXT_PLAIN), null, 0));
		list.add(new TagDefinition("Model", null, 422, TiffTagConstants.TIFF_TAG_MODEL, MetadataField.KIND_PLAIN, new XmpProperty("tiff:Model", XmpProperty.TEXT_PLAIN), null, 0));
		list.add(new TagDefinition("Software", null, 423, ExifTagConstants.EXIF_TAG_SOFTWARE, MetadataField.KIND_PLAIN, new XmpProperty("xmp:CreatorTool", XmpProperty.TEXT_PLAIN), null, 0));
		list.add(new TagDefinition("Artist", null, 424, TiffTagConstants.TIFF_TAG_ARTIST, MetadataField.KIND_PLAIN, new XmpProperty("dc:creator", XmpProperty.RDF_BAG), new IptcTag(KnownType.BYLINE), 0));
		list.add(new TagDefinition("Copyright", null, 425, TiffTagConstants.TIFF_TAG_COPYRIGHT, MetadataField.KIND_PLAIN, new XmpProperty("dc:rights", XmpProperty.LANG_ALT), new IptcTag(KnownType.COPYRIGHT_NOTICE), 0));
		list.add(new TagDefinition("ImageDescription", null, 426, TiffTagConstants.TIFF_TAG_IMAGE_DESCRIPTION, MetadataField.KIND_PLAIN, new XmpProperty("dc:description", XmpProperty.LANG_ALT), new IptcTag(KnownType.CAPTION_ABSTRACT), 1));
		list.add(new TagDefinition("UserComment", null, 427, ExifTagConstants.EXIF_TAG_USER_COMMENT, MetadataField.KIND_COMMENT, new XmpProperty("exif:UserComment", XmpProperty.LANG_ALT), null, 1));
		list.add(new TagDefinition("DateTimeOriginal", "OffsetTimeOriginal", 428, ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, MetadataField.KIND_TEXT, new XmpProperty("exif:DateTimeOriginal", XmpProperty.TEXT_PLAIN), null, 0));
		list.add(new TagDefinition("OffsetTimeOriginal", null, 431, OFFSET_TIME_ORIGINAL, MetadataField.KIND_OFFSET, null, null, 0));
		list.add(new TagDefinition("DateTimeDigitized", "OffsetTimeDigitized", 429, ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED, MetadataField.KIND_TEXT, new XmpProperty("exif:DateTimeDigitized", XmpProperty.TEXT_PLAIN), null, 0));
		list.add(new TagDefinition("OffsetTimeDigitized", null, 432, OFFSET_TIME_DIGITIZED, MetadataField.KIND_OFFSET, null, null, 0));
		list.add(new TagDefinition("DateTime", "OffsetTime", 430, TiffTagConstants.TIFF_TAG_DATE_TIME, MetadataField.KIND_TEXT, new XmpProperty("xmp:ModifyDate", XmpProperty.TEXT_PLAIN), null, 0));
		list.add(new TagDefinition("OffsetTime", null, 433, OFFSET_TIME, MetadataField.KIND_OFFSET, null, null, 0));
		list.add(new TagDefinition("Gps", null, 439, null, MetadataField.KIND_PLAIN, null, null, 0));
		list.add(new TagDefinition("AuthorTitle", null, 440, null, MetadataField.KIND_PLAIN, new XmpProperty("photoshop:AuthorsPosition", XmpProperty.TEXT_PLAIN), new IptcTag(KnownType.BYLINE_TITLE), 0));
		list.add(new TagDefinition("Title", null, 441, null, MetadataField.KIND_PLAIN, new XmpProperty("dc:title", XmpProperty.LANG_ALT), new IptcTag(KnownType.OBJECT_NAME), 2));
		list.add(new TagDefinition("HeadLine", null, 442, null, MetadataField.KIND_PLAIN, new XmpProperty("photoshop:Headline", XmpProperty.TEXT_PLAIN), new IptcTag(KnownType.HEADLINE), 2));
		list.add(new TagDefinition("Keywords", null, 443, null, MetadataField.KIND_PLAIN, new XmpProperty("dc:subject", XmpProperty.RDF_BAG), new IptcTag(KnownType.KEYWORDS), 1));
		list.add(new TagDefinition("SubjectCode", null, 444, null, MetadataField.KIND_PLAIN, new XmpProperty("Iptc4xmpCore:SubjectCode", XmpProperty.RDF_BAG), new IptcTag(KnownType.SUBJECT_REFERENCE), 1));
		list.add(new TagDefinition("JobIdentifier", null, 445, null, MetadataField.KIND_PLAIN, new XmpProperty("photoshop:TransmissionReference", XmpProperty.TEXT_PLAIN), new IptcTag(KnownType.ORIGINAL_TRANSMISSION_REFERENCE), 0));
		list.add(new TagDefinition("DescriptionWriter", null, 446, null, MetadataField.KIND_PLAIN, new XmpProperty("photoshop:CaptionWriter", XmpProperty.TEXT_PLAIN), new IptcTag(KnownType.WRITER_EDITOR), 2));
		list.add(new TagDefinition("Credit", null, 447, null, MetadataField.KIND_PLAIN, new XmpProperty("photoshop:Credit", XmpProperty.TEXT_PLAIN), new IptcTag(KnownType.CREDIT), 2));
		list.add(new TagDefinition("Source", null, 448, null, MetadataField.KIND_PLAIN, new XmpProperty("photoshop:Source", XmpProperty.TEXT_PLAIN), new IptcTag(KnownType.SOURCE), 0));
		list.add(new TagDefinition("CopyrightStatus", null, 449, null, MetadataField.KIND_BOOLEAN, new XmpProperty("xmpRights:Marked", XmpProperty.TEXT_PLAIN), null, 0));
		list.add(new TagDefinition("CopyrightUrl", null, 450, null, MetadataField.KIND_PLAIN, new XmpProperty("xmpRights:WebStatement", XmpProperty.TEXT_PLAIN), null, 0));
		list.add(new TagDefinition("Instructions", null, 451, null, MetadataField.KIND_PLAIN, new XmpProperty("photoshop:Instructions", XmpProperty.TEXT_PLAIN), new IptcTag(KnownType.SPECIAL_INSTRUCTIONS), 1));
		list.add(new TagDefinition("Rating", null, 452, null, MetadataField.KIND_PLAIN, new XmpProperty("xmp:Rating", XmpProperty.TEXT_PLAIN), null, 0));
		list.add(new TagDefinition("Sublocation", null, 453, null, MetadataField.KIND_PLAIN, new XmpProperty("Iptc4xmpCore:Location", XmpProperty.TEXT_PLAIN), new IptcTag(KnownType.SUBLOCATION), 0));
		list.add(new TagDefinition("City", null, 454, null, MetadataField.KIND_PLAIN, new XmpProperty("photoshop:City", XmpProperty.TEXT_PLAIN), new IptcTag(KnownType.CITY), 0));
		list.add(new TagDefinition("State", null, 455, null, MetadataField.KIND_PLAIN, new XmpProperty("photoshop:State", XmpProperty.TEXT_PLAIN), new IptcTag(KnownType.PROVINCE_STATE), 0));
		list.add(new TagDefinition("Country", null, 456, null, MetadataField.KIND_PLAIN, new XmpProperty("photoshop:Country", XmpProperty.TEXT_PLAIN), new IptcTag(KnownType.COUNTRY_PRIMARY_LOCATION_NAME), 0));
		TAG_DEFINITIONS = Collections.unmodifiableList(list);
	}

	/** EXIF version bytes "0231", "0230", or "0220" */
	private static final byte[] EXIF_VERSION_HIGH = new byte[]{'0', '2', '3', '1'};
	private static final byte[] EXIF_VERSION_MID  = new byte[]{'0', '2', '3', '0'};
	private static final byte[] EXIF_VERSION_LOW  = new byte[]{'0', '2', '2', '0'};

    private byte[] rawExifBytes = null;
    private final ArrayList fields = new ArrayList();

    public static List getTagDefinitions() {
        return TAG_DEFINITIONS;
    }

    /**
	 * Normalizes a date-time value; when it carries an offset,
	 * the offset is replaced by the value of the associated EXIF offset tag, if any.
	 */
	private String resolveValue(TiffImageMetadata reader, String value, TagInfo offsetTagInfo) {
		// Null means the tag was missing; it is passed through so that MetadataField later stores
		// it as "".
		if (value == null) {
			return value;
		}

		String dateTime = DateTimeParser.normalize(value);

		// Split compound dateTime value
		String[] split = new String[]{"", ""};
		// splitSubSeconds puts the date-time part in split[0]. Any sub-seconds embedded in the value
		// are dropped and replaced by the separate sub-second tag, e.g. a date-time plus tag
		// "250" gives split[0] + ".250".
		if (DateTimeParser.splitSubSeconds(dateTime, split)) {
			// If value contains offset, then add dot separator and read associated EXIF offset tag, if any
			String associated = null;
			try {
				// A failure while reading the offset tag is logged and treated as no offset, so
				// the date-time is still returned without one.
				TiffField entry = reader.findField(offsetTagInfo, true);
				if (entry != null) {
					associated = entry.getStringValue();
				}
			}
			catch (Exception ignore) {
				Logger.error(ignore);
			}

			// Append optional EXIF offset value to date-time compound value
			String offset = DateTimeParser.normalizeSubSeconds(associated);
			if ((offset != null) && (offset.length() > 0)) {
				return split[0] + '.' + offset;
			}

			// The offset tag is absent or normalizes to empty, so only the bare date-time is kept.
			return split[0];
		}
		return dateTime;
	}

	/**
	 * Validates EXIF version tag bytes.
	 * Only four ASCII digits are allowed.
	 */
	private byte[] validateVersion(byte[] version) {
		if (version != null) {
			if (version.length == 4) {
				// A byte outside '0'..'9' rejects the whole version, so it can be compared safely
				// in maxVersion and decoded as UTF-8 in getExifString.
				for (int i = 0; i < 4; ++i) {
					byte b = version[i];
					if (b < '0' || b > '9') {
						return null;
					}
				}
				return version;
			}
		}
		// Null also covers a wrong length, e.g. a three-byte version.
		return null;
	}

    /**
     * Create cross-links between field entries.
     * Relation: field.offsetEntry.counterpart == field
     */
    private void linkEntries() {
        // Temp map with field names
        HashMap fieldMap = new HashMap();
        Iterator i = fields.iterator();
        while (i.hasNext()) {
            MetadataField field = (MetadataField) i.next();
            fieldMap.put(field.name, field);
        }

        // Resolve links and initialize default fields
        i = fields.iterator();
        while (i.hasNext()) {
            MetadataField field = (MetadataField) i.next();

            // Offset refers to counterpart field
            if (field.offsetName != null) {
                // Tags with no matching name in the list leave offsetEntry null. This needs the
                // first pass to have mapped every field, which is why there are two loops.
                field.offsetEntry = (MetadataField) fieldMap.get(field.offsetName);
                if (field.offsetEntry != null) {
                    // Update cross-link
                    field.offsetEntry.counterpart = field;
                }
            }

            // Initialize default field
            if (!field.isOffsetKind() && field.editedValue.isEmpty() && (field.sourceValue.length() > 0)) {
                field.originalValue = field.sourceValue;
                field.editedValue = field.sourceValue;
                // modified marks a value taken from the default; writeGpsIfChanged reads it to
                // force a write even when the GPS text matches what was read.
                field.modified = true;

                if (field.offsetEntry != null) {
                    field.offsetEntry.originalValue = field.offsetEntry.sourceValue;
                    field.offsetEntry.editedValue = field.offsetEntry.sourceValue;
                    field.offsetEntry.modified = true;
                }
            }
        }
    }

    /**
     * Returns null when the value does not parse. If formatting latitude or longitude fails, that
     * pair is left out and the rest of the summary is still returned.
     */
    public static ArrayList readExifSummary(String value) {
		GpsInfo gps = GpsInfo.parse(value);
		if (gps == null) {
			return null;
		}

        ArrayList summary = new ArrayList();

        // GPS version
        StringBuilder ver = new StringBuilder();
		byte[] b = gps.getVersionId();
		for (int i = 0; i < b.length; ++i) {
			if (i > 0) {
				ver.append(", ");
			}
			ver.append(b[i]);
		}
        summary.add(Pair.create(GpsTagConstants.GPS_TAG_GPS_VERSION_ID.name, ver.toString()));

		// Latitude
        try {
			double[] d = new double[3];
			String lat = gps.getLatitudeDms(d);
		    summary.add(Pair.create(GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF.name, lat));
		    summary.add(Pair.create(GpsTagConstants.GPS_TAG_GPS_LATITUDE.name, RationalNumber.valueOf(d[0]).toString() + ", " + RationalNumber.valueOf(d[1]).toString() + ", " + RationalNumber.valueOf(d[2]).toString()));
        } catch (Exception ex) {
            Logger.error(ex);
        }

		// Longitude
		try {
			double[] d = new double[3];
			String lon = gps.getLongitudeDms(d);
		    summary.add(Pair.create(GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF.name, lon));
		    summary.add(Pair.create(GpsTagConstants.GPS_TAG_GPS_LONGITUDE.name, RationalNumber.valueOf(d[0]).toString() + ", " + RationalNumber.valueOf(d[1]).toString() + ", " + RationalNumber.valueOf(d[2]).toString()));
        } catch (Exception ex) {
            Logger.error(ex);
        }

		return summary;
    }

    /**
     * Get highest applicable or original EXIF version, e.g. "0231", "0230" or "0220"
     */
    private byte[] getExifVersionBytes() {
		if (rawExifBytes == null) {
			return null;
		}

        boolean hasTimeOffset = false;
        boolean hasModifyOffset = false;

        Iterator i = fields.iterator();
        while (i.hasNext()) {
			MetadataField field = (MetadataField) i.next();
			if (field.isTextKind()) {
				// Check for date time compound value
				if (!hasModifyOffset) {
					String[] split = new String[]{"", ""};
					if (DateTimeParser.splitSubSeconds(field.getEffectiveValue(), split)) {
						if (split[1].length() > 0) {
							hasModifyOffset = true;
						}
					}
				}

				if (!hasTimeOffset) {
					MetadataField offset = field.offsetEntry;
					if (offset != null) {
						if (offset.isOffsetKind()) {
							String offsetValue = offset.getEffectiveValue();
							if (offsetValue.length() > 0) {
								hasTimeOffset = true;
							}
						}
					}
				}
			}
        }

        // Determine required EXIF version
        if (hasTimeOffset) {
            return maxVersion(rawExifBytes, EXIF_VERSION_HIGH);
        }
		if (hasModifyOffset) {
            return maxVersion(rawExifBytes, EXIF_VERSION_MID);
        }
        // Without any offset the version read from the file or baseline is kept unchanged, even
        // when it is below EXIF_VERSION_MID.
        return rawExifBytes;
    }

    /**
     * Split compound date-time string.
     * @param dateTime Array whose first element contains the date-time value
     * @param offset String containing optional named offset value, e.g. -08:00
     * @return Name-value pairs of date and time
     */
    public static ArrayList buildDateTimePairs(String[] dateTime, String offset) {
        // Only dateTime[0] is read.
        String[] split = DateTimeParser.formatIptcDateTime(dateTime[0], offset);
        if (split == null) {
            return null;
        }

        ArrayList pairs = new ArrayList();
        pairs.add(Pair.create(KnownType.DATE_CREATED.label, split[0]));
        pairs.add(Pair.create(KnownType.TIME_CREATED.label, split[1]));
        return pairs;
    }

    /**
     * Parse GPS string value. Create name-value pairs of GPS version, latitude and longitude.
     */
    public static ArrayList buildGpsPairs(String value) {
        GpsInfo gps = GpsInfo.parse(value);
        if (gps == null) {
            return null;
        }

        ArrayList pairs = new ArrayList();
        pairs.add(Pair.create("exif:GPSVersionID", gps.getVersion()));
        pairs.add(Pair.create("exif:GPSLatitude", gps.getLatitudeString()));
        pairs.add(Pair.create("exif:GPSLongitude", gps.getLongitudeString()));
        return pairs;
    }

    /**
     * Compare two EXIF versions. Return highest applicable version.
     * @param a Value A
     * @param b Value B
     * @return a or b, whichever has a higher version section number
     */
    private byte[] maxVersion(byte[] a, byte[] b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }

        // Expect [0-9]{4} bytes
        for (int i = 0; i < 4; ++i) {
            if (a[i] > b[i]) {
                return a;
            }
            if (a[i] < b[i]) {
                return b;
            }
        }
        // Equal versions return a, so the version already read wins over the constant.
        return a;
    }

    /** Write GPS metadata to output set */
    private void writeGpsMetadata(TiffOutputSet outputSet, GpsInfo gps) throws ImageWriteException {
		TiffOutputDirectory gpsDir = outputSet.getOrCreateGPSDirectory();

		// GPS version bytes
		TagInfoBytes gpsVersionTag = GpsTagConstants.GPS_TAG_GPS_VERSION_ID;
		// Each tag is removed before it is added, so repeated writes replace the values instead of
		// duplicating them.
		gpsDir.removeField(gpsVersionTag);
		gpsDir.add(gpsVersionTag, gps.getVersionId());

		// Latitude as ASCII
		double[] d = new double[3];
		// formatLatitude fills d with degrees, minutes and seconds as a side effect; the rational
		// tag below depends on that, so this call must come first.
		String[] latValues = new String[]{gps.getLatitudeDms(d)};
		TagInfoAscii latTag = GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF;
		gpsDir.removeField(latTag);
		gpsDir.add(latTag, latValues);

		// Latitude as rational values (degrees, minutes, seconds)
		TagInfoRationals latValTag = GpsTagConstants.GPS_TAG_GPS_LATITUDE;
		gpsDir.removeField(latValTag);
		gpsDir.add(latValTag, RationalNumber.valueOf(d[0]), RationalNumber.valueOf(d[1]), RationalNumber.valueOf(d[2]));

		// Longitude as ASCII
		double[] lonDegrees = new double[3];
		// A separate array keeps the longitude parts apart from the latitude ones held in d.
		String[] lonValues = new String[]{gps.getLongitudeDms(lonDegrees)};
		TagInfoAscii lonTag = GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF;
		gpsDir.removeField(lonTag);
		gpsDir.add(lonTag, lonValues);

		// Longitude as rational values (degrees, minutes, seconds)
		TagInfoRationals lonValTag = GpsTagConstants.GPS_TAG_GPS_LONGITUDE;
		gpsDir.removeField(lonValTag);
		gpsDir.add(lonValTag, RationalNumber.valueOf(lonDegrees[0]), RationalNumber.valueOf(lonDegrees[1]), RationalNumber.valueOf(lonDegrees[2]));
    }

    /** Write EXIF version */
    private void writeExifVersion(TiffOutputDirectory exifDir) {
        TagInfo versionTag = ExifTagConstants.EXIF_TAG_EXIF_VERSION;
        try {
            // The old version tag is removed first, so a null version means the written file has
            // no version tag at all.
            exifDir.removeField(versionTag);
            byte[] ver = getExifVersionBytes();
            if (ver == null) {
                return;
            }

            exifDir.add(new TiffOutputField(versionTag.tag, versionTag, FieldType.UNDEFINED, ver.length, ver));
        }
        catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /** Write EXIF metadata field to its output directory */
    private void writeField(TiffOutputDirectory rootDir, TiffOutputDirectory exifDir, TagInfo tagInfo, String value) {
		// IPTC/XMP-only fields and "Gps" have no TagInfo and are never written through this path.
		if (tagInfo == null) {
			return;
		}

		TiffOutputDirectory dir = rootDir;
		TiffDirectoryType directory = tagInfo.directoryType;
		// Only the root and EXIF IFD directories are written; a tag that belongs to any other
		// directory is skipped without error.
		if (directory != TiffDirectoryType.TIFF_DIRECTORY_ROOT) {
			if (directory != TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD) {
				return;
			}
			dir = exifDir;
		}

		try {
			// Remove primary date-time tag or any other EXIF tag
			if (dir.findField(tagInfo) != null) {
				dir.removeField(tagInfo);
			}

			// Remove offset tag only
			TagInfoAscii offsetTag = null;
			if (tagInfo.tag == TiffTagConstants.TIFF_TAG_DATE_TIME.tag) {
				offsetTag = ExifTagConstants.EXIF_TAG_SUB_SEC_TIME;
			}
			else if (tagInfo.tag == ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL.tag) {
				offsetTag = ExifTagConstants.EXIF_TAG_SUB_SEC_TIME_ORIGINAL;
			}
			else if (tagInfo.tag == ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED.tag) {
				offsetTag = ExifTagConstants.EXIF_TAG_SUB_SEC_TIME_DIGITIZED;
			}
			if (offsetTag != null) {
				// The old offset tag is removed even when the new value carries no offset, so a
				// stale offset never survives next to a rewritten date-time.
				exifDir.removeField(offsetTag);
			}

			// Store date-time field and optional offset tag
			if ((value != null) && (value.length() > 0)) {
				if (offsetTag != null) {
					// Write split 'compound' date-time value
					String[] split = new String[]{"", ""};
					// When the compound value cannot be split, neither the date-time nor its
					// offset is written, and both tags stay removed.
					if (DateTimeParser.splitSubSeconds(value, split)) {
						// The cast assumes the three date-time tags are ASCII tags; any other
						// TagInfo type here would throw ClassCastException, which is not caught by
						// the ImageWriteException handler.
						dir.add((TagInfoAscii) tagInfo, split[0]);
						if (split[1].length() > 0) {
							exifDir.add(offsetTag, split[1]);
						}
					}
				}
				else if (tagInfo instanceof TagInfoGpsText) {
					dir.add((TagInfoGpsText) tagInfo, value);
				}
				else if (tagInfo instanceof TagInfoAscii) {
					dir.add((TagInfoAscii) tagInfo, value);
				}
			}
		}
		catch (ImageWriteException ex) {
			Logger.error(ex);
		}
    }

    /** Initialize field list defaults */
    public void reset() {
        rawExifBytes = null;
        fields.clear();
        Iterator i = TAG_DEFINITIONS.iterator();
        while (i.hasNext()) {
            TagDefinition tag = (TagDefinition) i.next();

            TagInfo info = tag.tagInfo;
            // Software field defaults to the application name
			String appName = (info == ExifTagConstants.EXIF_TAG_SOFTWARE) ? "Photo Editor (com.example)" : "";
            fields.add(new MetadataField(tag.name, tag.offsetName, tag.tagId, info, tag.xmpInfo, tag.iptcInfo, appName, "", tag.kind, tag.group));
        }
        linkEntries();
    }

    /**
     * Initialize field values from the fields of other metadata.
     * Optionally, fields without an edited value are not merged.
     */
    public void mergeFrom(ImageMetadata other, boolean onlyNonEmpty) {
        HashMap otherMap = new HashMap();

        // Copy filtered array
        Iterator i = other.fields.iterator();
        while (i.hasNext()) {
			MetadataField rhs = (MetadataField) i.next();
			String rhsValue = rhs.getEditedValue();

			// Optionally omit any fields without a value
			if (onlyNonEmpty) {
				if (rhsValue.isEmpty()) {
				    continue;
                }
			}

            otherMap.put(rhs.getName(), rhs);
        }

        i = fields.iterator();
        while (i.hasNext()) {
			MetadataField lhs = (MetadataField) i.next();
			MetadataField rhs = (MetadataField) otherMap.get(lhs.getName());
            if (rhs != null) {
                // Initialize new value
                lhs.setEditedValue(rhs.getEditedValue());
            }
        }
    }

    /** Returns the EXIF version bytes as a string */
    public String getExifString() {
        byte[] ver = getExifVersionBytes();
        if (ver == null) {
            return null;
        }
        return new String(ver, StandardCharsets.UTF_8);
    }

    /** Find field by name */
    public MetadataField findField(String name) {
        Iterator i = fields.iterator();
        while (i.hasNext()) {
            MetadataField field = (MetadataField) i.next();
            // The name must not be null, otherwise equals throws.
            if (name.equals(field.getName())) {
                return field;
            }
        }
        return null;
    }

    public String getValue(String name) {
        MetadataField field = findField(name);
        // An unknown name gives "" rather than null.
        return (field != null) ? field.getOriginalValue() : "";
    }

    public String getEditedValue(String name) {
        MetadataField field = findField(name);
        return (field != null) ? field.getEditedValue() : "";
    }

    public List getFields() {
        // This returns the live list, so changes made by callers affect this instance directly.
        return fields;
    }

    public boolean isAvailable(MetadataReader reader) {
        try {
			if (reader != null) {
                return reader.isGpsRedacted();
			}
			return  false;
		}
		catch (Exception ignore) {
            Logger.error(ignore);
		}
		return false;
    }

	/**
	 * Load metadata fields from image file.
	 * @param reader Wrapper for image metadata
	 * @param baseline Default values by field name, and the "ExifVersion" value
	 */
	public GpsInfo load(MetadataReader reader, HashMap baseline) {
		rawExifBytes = null;

		// Read EXIF version
		byte[] versionA = null;
		try {
			if (reader != null) {
				TiffField field = reader.findField(ExifTagConstants.EXIF_TAG_EXIF_VERSION, true);
				if (field != null) {
					// Only an UNDEFINED-typed entry (data type 4) is read as a version; an entry
					// stored under any other type leaves versionA null, so a mistyped tag cannot
					// override the baseline.
					if (field.getFieldType() == FieldType.UNDEFINED) {
						versionA = validateVersion(field.getByteArrayValue());
					}
				}
			}
		}
		catch (Exception ignore) {
			Logger.error(ignore);
		}

		byte[] versionB = null;
		try {
			String value = (String) baseline.get("ExifVersion");
			if (value != null) {
				byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
				versionB = validateVersion(bytes);
			}
		}
		catch (Exception ignore) {
			Logger.error(ignore);
		}

		// Use highest EXIF version, if any
		rawExifBytes = maxVersion(versionA, versionB);

		GpsInfo parsedGps = null;

		// Read actual values whenever available
		fields.clear();
		Iterator i = TAG_DEFINITIONS.iterator();
		while (i.hasNext()) {
			TagDefinition tag = (TagDefinition) i.next();

			String value = null;

			// Compose GPS summary
			if ("Gps".equals(tag.name)) {
				if (reader != null) {
					try {
						MetadataReader.GpsData gpsData = reader.readGps();
						if (gpsData != null) {
							// A malformed GPS directory throws here; the catch then logs it and
							// leaves parsedGps null, and the field becomes "".
							parsedGps = GpsInfo.create(gpsData.latitude.doubleValue(),
								gpsData.longitude.doubleValue(),
								gpsData.altitude.doubleValue(),
								gpsData.altitudeRef,
								gpsData.speed.doubleValue(),
								gpsData.bearing.doubleValue(),
								gpsData.distance.doubleValue(),
								gpsData.dateStamp);
						}
					} catch (Exception ignore) {
						Logger.error(ignore);
					}
					if (parsedGps != null) {
						// String representation for field setting
						value = parsedGps.getSummary();
					} else {
						value = "";
					}
				}
			} else {
				// Read value
				try {
					if (reader != null) {
						if (tag.tagInfo != null) {
							TiffField field = reader.findField(tag.tagInfo, true);
							if (field != null) {
								value = field.getStringValue();
							}
						}
					}
				} catch (Exception ignore) {
					Logger.error(ignore);
				}

				// Special case: date-time field requires compound formatting
				if ("DateTime".equals(tag.name)) {
					value = resolveValue(reader, value, ExifTagConstants.EXIF_TAG_SUB_SEC_TIME);
				} else if ("DateTimeOriginal".equals(tag.name)) {
					value = resolveValue(reader, value, ExifTagConstants.EXIF_TAG_SUB_SEC_TIME_ORIGINAL);
				} else if ("DateTimeDigitized".equals(tag.name)) {
					value = resolveValue(reader, value, ExifTagConstants.EXIF_TAG_SUB_SEC_TIME_DIGITIZED);
				}
			}

			// The baseline entry keyed by the tag name becomes the default used by linkEntries; a
			// missing key gives an empty default.
			fields.add(new MetadataField(tag.name, tag.offsetName, tag.tagId, tag.tagInfo, tag.xmpInfo, tag.iptcInfo, value, (String) baseline.get(tag.name), tag.kind, tag.group));
		}

		// Create field entry cross-links
		linkEntries();

		return parsedGps;
	}

    /**
     * Write modified GPS data, if any.
	 * NOTE: outputSet may contain preloaded GPS directory.
     */
    public void writeGpsIfChanged(TiffOutputSet outputSet, TiffOutputDirectory existingGpsDir, boolean optimize) {
		MetadataField gpsEntry = findField("Gps");
		if (gpsEntry == null) {
			return;
		}

		// Modified ?
		String exifValue = gpsEntry.getOriginalValue();
		GpsInfo gps = GpsInfo.parse(gpsEntry.getEditedValue());
		String varValue;
		if (gps != null) {
			varValue = gps.getSummary();
		}
		else {
			varValue = "";
		}

		// When optimizing, an untouched GPS value is dropped by removing the preloaded directory
		// instead of being rewritten. A value that fails to parse compares as "", so one that was
		// empty when read also counts as unchanged.
		if (optimize && (!gpsEntry.modified) && exifValue.equals(varValue)) {
			// Unchanged GPS value when optimizing
			if (existingGpsDir != null) {
				// The output set cannot drop a directory, so the preloaded one is emptied instead.
				for (TiffOutputField f : existingGpsDir.getFields()) {
					existingGpsDir.removeField(f.tag);
				}
			}
		} else if (gps != null) {
			try {
				writeGpsMetadata(outputSet, gps);
			} catch (ImageWriteException ex) {
				Logger.error(ex);
			}
		}
    }

	/**
	 * Write all metadata fields to the EXIF directories.
	 */
    public void writeAll(TiffOutputDirectory rootDir, TiffOutputDirectory exifDir) {
		Iterator i = fields.iterator();
		while (i.hasNext()) {
			MetadataField field = (MetadataField) i.next();
			writeField(rootDir, exifDir, field.getTagInfo(), field.getEffectiveValue());
		}
		// The version is written last because it depends on the effective values of all the
		// fields.
		writeExifVersion(exifDir);
    }

	/**
	 * Write date-time fields and their offset fields to the EXIF directories.
	 * The modification date-time is only written when forceWrite is true.
	 */
    public void writeChanged(TiffOutputDirectory rootDir, TiffOutputDirectory exifDir, boolean forceWrite) {
        Iterator i = fields.iterator();
        while (i.hasNext()) {
			MetadataField field = (MetadataField) i.next();
			if (field.isTextKind()) {
				// Skip or override modification date-time ?
				if (forceWrite || !"DateTime".equals(field.getName())) {
					writeField(rootDir, exifDir, field.getTagInfo(), field.getEffectiveValue());

					MetadataField offset = field.offsetEntry;
					// Each offset field is written through its own tag; writeField removes only
					// the offset tags tied to the date-time tags, so this write is separate from
					// the date-time write above.
					if (offset != null && offset.isOffsetKind()) {
						writeField(rootDir, exifDir, offset.getTagInfo(), offset.getEffectiveValue());
					}
				}
			}
		}
        writeExifVersion(exifDir);
    }

    // -------------------------------------------------------------------------
    // Class local fields
    // -------------------------------------------------------------------------

	/**
	 * Editable metadata field with original, edited and default values
	 */
    public static class MetadataField {

		public static final int KIND_PLAIN        = 0;
		public static final int KIND_TEXT         = 1;  // Date-time text, may include UTC offset value
		public static final int KIND_OFFSET       = 2;
		public static final int KIND_COMMENT      = 3;
		public static final int KIND_BOOLEAN      = 4;  // Text contains "true" or "false" value

        private String name;
        private String offsetName;
        private int tagId;
        private TagInfo tagInfo;                    // TagInfo may be NULL for editable text fields
		private XmpProperty xmpProperty;			// XMP property, if any
		private IptcTag iptcTag;                    // IPTC field info, if any
        private String originalValue;   // Value read for the field
        private String editedValue;
        private String sourceValue;     // Optional value for default initialization of 'empty' source
        private int kind;               // Metadata value type
		private int flags;			// Metadata use
        private boolean modified;       // Initialized from the default value
        private MetadataField counterpart;		// Date-time field this offset field belongs to
		private MetadataField offsetEntry;		// Offset field of this date-time field

        public MetadataField(String name, String offsetName, int tagId, TagInfo tagInfo, XmpProperty xmpProperty, IptcTag iptcTag, String originalValue, String sourceValue, int kind, int flags) {
			this.name = name;
			this.offsetName = offsetName;
			this.tagId = tagId;
            this.tagInfo = tagInfo;
            this.xmpProperty = xmpProperty;
            this.iptcTag = iptcTag;
            // Values are trimmed and null becomes "", so callers can test isEmpty() without
            // checking for null.
            this.originalValue = (originalValue != null) ? originalValue.trim() : "";
			editedValue = this.originalValue;
			this.sourceValue = (sourceValue != null) ? sourceValue.trim() : "";
			this.kind = kind;
			this.flags = flags;
            modified = false;
			counterpart = null;
			offsetEntry = null;
        }

		/**
		 * Returns the value, or an empty string when a date-time value cannot be split,
		 * or an offset value is invalid or its date-time counterpart cannot be split.
		 */
        public String validateValue(String value, String offset) {
        	// splitSubSeconds is used here only as a format check; passing null means no parts are
        	// written out.
        	if (kind == KIND_TEXT) {
				if (!value.isEmpty()) {
					// NOTE: counterpart value is not used
					if (!DateTimeParser.splitSubSeconds(value, null)) {
						return "";
					}
				}
			} else if (kind == KIND_OFFSET) {
				// An offset is valid only when it parses and its date-time counterpart, passed as
				// offset, can be split; an offset with no date-time is dropped.
				if (!value.isEmpty() && (!DateTimeParser.isValidOffset(value) || !DateTimeParser.splitSubSeconds(offset, null))) {
					return "";
				}
			}
        	return value;
		}

		/**
		 * Inject offset value into non-empty compound date value.
		 * @param text Date and optional time
		 * @param counterpartValue Value of the counterpart field, used for non date-time fields
		 * @param offset Edited offset value; when absent or invalid, the default value of the offset field is used
		 */
		public String resolveWithOffset(String text, String counterpartValue, String offset) {
			if (kind == KIND_TEXT) {
				String resolved = "";
				if ((!text.isEmpty()) && DateTimeParser.splitSubSeconds(text, null)) {
					// An invalid edited offset falls back to the default held in the offset
					// field's sourceValue, and an invalid default falls back to no offset.
					if (!offset.isEmpty() && !DateTimeParser.isValidOffset(offset)) {
						// Ignore invalid edited value
						offset = "";
					}
					if (offset.isEmpty()) {
						MetadataField entry = offsetEntry;
						if (entry != null) {
							// Use default offset field value
							offset = entry.sourceValue;
							if (!offset.isEmpty() && !DateTimeParser.isValidOffset(offset)) {
								// Ignore invalid default value
								offset = "";
							}
						}
					}

					// If applying the offset fails, the result is "" rather than the bare
					// date-time.
					String result = DateTimeParser.applyOffset(text, offset);
					if (result != null) {
						resolved = result;
					}
				}
				return resolved;
			}
			// Fields that are not date-time text, offset fields included, are only validated, with
			// no offset injected.
			return validateValue(text, counterpartValue);
		}

		public boolean isTextKind() {
			return kind == KIND_TEXT;
		}

		public boolean isOffsetKind() {
			return kind == KIND_OFFSET;
		}

		/**
		 * Whether the value is empty, or for boolean fields neither "true" nor "false".
		 */
		public boolean isEmptyOrInvalid(String value) {
        	String s = (value != null) ? value.trim() : "";
        	if (kind == KIND_BOOLEAN) {
        		// Boolean fields count as empty unless they hold "true" or "false", case ignored.
        		return (!"true".equalsIgnoreCase(s) && !"false".equalsIgnoreCase(s));
			}
        	return s.isEmpty();
		}

        public boolean hasTagInfo() {
            return (tagInfo != null);
        }

        public void setEditedValue(String value) {
            editedValue = (value != null) ? value.trim() : "";
        }

        /** Returns offset field or NULL */
        public MetadataField getOffsetEntry() {
        	return offsetEntry;
		}

        /** Machine readable name */
        public String getName() {
            return name;
        }

		public String getTagName() {
			return (tagInfo != null) ? tagInfo.name : "";
		}

		public IptcTag getIptcTag() {
			return iptcTag;
		}

        /** Localized label */
        public String getLabel(Context context) {
            return ResourceUtils.getString(context, tagId);
        }

		public String getDisplayName(Context context) {
			String text = ResourceUtils.getString(context, tagId);
			// EXIF-backed fields get no suffix; the suffix names only the non-EXIF stores.
			if (tagInfo != null) {
				return text;
			} else if (iptcTag != null) {
				if (xmpProperty != null) {
					return text + " (IPTC/XMP)";
				} else {
					return text + " (IPTC)";
				}
			} else if (xmpProperty != null) {
				return text + " (XMP)";
            } else {
				return text;
			}
		}

		public int getFlags() {
			return flags;
		}

		public String getOriginalValue() {
            return originalValue;
        }

        public MetadataField getCounterpart() {
            return counterpart;
        }

        /** Returns tag specification used for EXIF access */
        public TagInfo getTagInfo() {
            return tagInfo;
        }

        /** Edited value */
        public String getEditedValue() {
            return editedValue;
        }

		public XmpProperty getXmpProperty() {
			return xmpProperty;
		}

        /** Edited value, validated against the counterpart value */
        public String getEffectiveValue() {
        	// Primary field value
        	String value = getEditedValue();

        	// Paired field value
			String counterpartValue = "";
			MetadataField field = counterpart;
			if (field != null) {
				counterpartValue = field.getEditedValue();
			}

			return validateValue(value, counterpartValue);
        }

        /**
		 * Returns the field value with the edited or default offset injected for date-time fields.
		 * Returns empty string when a date-time value is absent or invalid.
		 */
		public String getEffectiveValueWithOffset() {
			// Primary field value
			String text = getEditedValue();

			// Paired counterpart value
			String counterpartValue = "";

			// Edited offset (may be invalid)
			String offset = "";

			MetadataField field = counterpart;
			if (field != null) {
				counterpartValue = field.getEditedValue();
			}

			field = offsetEntry;
			if (field != null) {
				offset = field.getEditedValue();
			}

			return resolveWithOffset(text, counterpartValue, offset);
		}

    }

	/**
	 * XMP property name with its namespace and value form.
	 */
	public static class XmpProperty {
		private static final int TEXT_PLAIN = 0;
		private static final int LANG_ALT = 1;
		private static final int RDF_BAG = 2;

		// XML namespace URI
		public String namespaceUri;

		// XML prefixed name
		public String name;

		// Simple text, RDF/alt, or RDF/bag
		public boolean isLangAlt;
		public boolean isArray;

		public XmpProperty(String name, int attrType) {
			if (name.startsWith("dc:")) {
				namespaceUri = "http://purl.org/dc/elements/1.1/";
			} else if (name.startsWith("tiff:")) {
				namespaceUri = "http://ns.adobe.com/tiff/1.0/";
			} else if (name.startsWith("exif:")) {
				namespaceUri = "http://ns.adobe.com/exif/1.0/";
			} else if (name.startsWith("xmp:")) {
				namespaceUri = "http://ns.adobe.com/xap/1.0/";
			} else if (name.startsWith("xmpRights:")) {
				namespaceUri = "http://ns.adobe.com/xap/1.0/rights/";
			} else if (name.startsWith("photoshop:")) {
				namespaceUri = "http://ns.adobe.com/photoshop/1.0/";
			} else if (name.startsWith("Iptc4xmpCore:")) {
				namespaceUri = "http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/";
			} else {
				// An unknown prefix leaves namespaceUri null.
				namespaceUri = null;
			}

			this.name = name;
			// At most one of the two flags is true; TEXT_PLAIN leaves both false.
			isLangAlt = (attrType == LANG_ALT);
			isArray = (attrType == RDF_BAG);
		}
	}

	/** IPTC record type of a field */
	public static class IptcTag {
		public KnownType iptcType;

		public IptcTag(KnownType iptcType) {
			this.iptcType = iptcType;
		}
	}
}
