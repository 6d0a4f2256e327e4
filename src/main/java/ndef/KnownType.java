package ndef;

import org.apache.commons.imaging.formats.jpeg.iptc.IptcType;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypeLookup;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypes;

/**
 * IPTC application record types the editor reads and writes; ids and names are those of the
 * library's IptcTypes constant of the same name.
 */
public enum KnownType implements TypeDescriptor {
    RECORD_VERSION, OBJECT_NAME, SUBJECT_REFERENCE, KEYWORDS, SPECIAL_INSTRUCTIONS, DATE_CREATED,
    TIME_CREATED, BYLINE, BYLINE_TITLE, CITY, SUBLOCATION, PROVINCE_STATE, COUNTRY_PRIMARY_LOCATION_NAME,
    ORIGINAL_TRANSMISSION_REFERENCE, HEADLINE, CREDIT, SOURCE, COPYRIGHT_NOTICE, CAPTION_ABSTRACT,
    WRITER_EDITOR;

    public final int type;
    public final String label;

    /**
     * Each constant's name must match an IptcTypes constant exactly; otherwise valueOf throws and
     * the enum fails to initialise.
     */
    KnownType() {
        IptcTypes t = IptcTypes.valueOf(name());
        type = t.type;
        label = t.name;
    }

    public String getName() {
        return label;
    }

    public int getType() {
        return type;
    }

    /** A descriptor for an id that has no constant here, named as the library names it. */
    public static TypeDescriptor forUnknownType(final int id) {
        final IptcType t = IptcTypeLookup.getIptcType(id);
        return new TypeDescriptor() {
            public String getName() {
                return t.getName();
            }

            public int getType() {
                return id;
            }
        };
    }
}
