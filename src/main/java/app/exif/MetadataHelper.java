/*
 * Converts IPTC data between MessageCodec bytes, MarkerReader record lists and ImageMetadata
 * fields. readIptcBlock and readExifBlock decode bytes into a MarkerReader, which readIptc and
 * extractTags turn into IptcTags or a name-to-value map. buildIptcBlock goes the other way: it
 * merges edited metadata fields with the existing records it does not replace, encodes them, and
 * serializes the records with one frame holding the encoded bytes. Failures are logged, and the
 * helpers return null or leave the map unchanged instead of throwing.
 */
package app.exif;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import logging.Logger;
import org.apache.commons.imaging.common.GenericImageMetadata;
import ndef.Frame;
import ndef.KnownType;
import ndef.ListPair;
import ndef.MessageCodec;
import ndef.Record;
import jpeg.marker.MarkerReader;
import org.apache.commons.imaging.ImageWriteException;

public abstract class MetadataHelper extends GenericImageMetadata {
    /**
     * Returns null when encoding fails, so callers must handle a missing result.
     */
    private static byte[] serialize(ListPair list) {
        try {
            return new MessageCodec().encode(list);
        } catch (ImageWriteException | IOException e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * Adds one entry per record in record order, duplicates included; any exception discards the
     * partial result and returns null.
     */
    public static IptcTags readIptc(MarkerReader reader) {
        if (reader == null) {
            return null;
        }
        try {
            IptcTags tags = new IptcTags("IPTC");
            List<Record> items = reader.config.getRecords();
            for (int i = 0; i < items.size(); i = i + 1) {
                Record item = items.get(i);
                tags.add(item.type.getName(), item.getText());
            }
            return tags;
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    // Keywords and subject references may occur several times
    private static boolean isListType(int type) {
        return type == KnownType.KEYWORDS.getType() || type == KnownType.SUBJECT_REFERENCE.getType();
    }

    /**
     * First groups record text by numeric type. List types are joined with newlines and skip blank
     * values, while for other types the last record wins. For example, keyword records "a" and " b
     * " become "a\nb". Then each tag definition with IPTC info copies its non-blank trimmed value
     * under the definition's name.
     */
    public static void extractTags(MarkerReader reader, HashMap outMap) {
        if (reader == null) {
            return;
        }
        SparseArray dataArr = new SparseArray();
        try {
            List<Record> items = reader.config.getRecords();
            for (int i = 0; i < items.size(); i++) {
                try {
                    Record item = (Record) items.get(i);
                    int key = item.type.getType();
                    if (isListType(key)) {
                        String v = item.getText();
                        if (v != null) {
                            v = v.trim();
                            if (v.length() > 0) {
                                String prev = (String) dataArr.get(key);
                                if (prev == null) {
                                    dataArr.put(key, v);
                                } else {
                                    dataArr.put(key, prev + "\n" + v);
                                }
                            }
                        }
                    } else {
                        dataArr.put(key, item.getText());
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        } catch (Exception e) {
            // A failure to get the record list leaves outMap untouched.
            Logger.error(e);
            return;
        }
        List<ImageMetadata.TagDefinition> defs = ImageMetadata.getTagDefinitions();
        for (ImageMetadata.TagDefinition def : defs) {
            if (def.iptcInfo != null) {
                String val = (String) dataArr.get(def.iptcInfo.iptcType.getType());
                if (val != null) {
                    String v2 = val.trim();
                    if (v2.length() > 0) {
                        outMap.put(def.name, v2);
                    }
                }
            }
        }
        // Date and time records are combined by DateTimeParser into the two EXIF-style keys;
        // nothing is written when it returns null.
        String[] dateTime = DateTimeParser.parseIptcDateTime((String) dataArr.get(KnownType.DATE_CREATED.getType()), (String) dataArr.get(KnownType.TIME_CREATED.getType()));
        if (dateTime != null) {
            outMap.put("DateTimeOriginal", dateTime[0]);
            outMap.put("OffsetTimeOriginal", dateTime[1]);
        }
    }

    public static MarkerReader readIptcBlock(byte[] data) {
        // Empty or null input returns null without decoding, and decode failures, OutOfMemoryError
        // included, also give null.
        if (data == null || data.length <= 0) {
            return null;
        }
        try {
            return new MarkerReader(new MessageCodec().decode(data));
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(e);
            return null;
        }
    }

    public static MarkerReader readExifBlock(byte[] data) {
        if (data == null || data.length <= 0) {
            return null;
        }
        try {
            // Same as readIptcBlock except that decoding goes through decodeWithOptions with null
            // options.
            return new MarkerReader(new MessageCodec().decodeWithOptions(data, null));
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(e);
            return null;
        }
    }

    public static byte[] writeIptcBytes(MarkerReader reader) {
        if (reader == null) {
            return null;
        }
        return serialize(reader.config);
    }

    public static byte[] buildIptcBlock(ImageMetadata metadata, MarkerReader reader) {
        ArrayList kept = new ArrayList();
        if (reader != null) {
            // Marks every record type that metadata fields can write, plus date and time, as
            // replaced; existing records of these types are dropped, and only the others are kept.
            SparseBooleanArray modified = new SparseBooleanArray();
            List<ImageMetadata.TagDefinition> defs = ImageMetadata.getTagDefinitions();
            for (ImageMetadata.TagDefinition def : defs) {
                if (def.iptcInfo != null) {
                    modified.put(def.iptcInfo.iptcType.getType(), true);
                }
            }
            modified.put(KnownType.DATE_CREATED.getType(), true);
            modified.put(KnownType.TIME_CREATED.getType(), true);
            try {
                List<Record> existing = reader.config.getRecords();
                for (int i = 0; i < existing.size(); i++) {
                    try {
                        Record rec = (Record) existing.get(i);
                        if (!modified.get(rec.type.getType())) {
                            kept.add(rec);
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            } catch (Exception e2) {
                Logger.error(e2);
            }
        }
        ArrayList newRecords = new ArrayList();
        String dateCreated = null;
        String timeZone = null;
        List<ImageMetadata.MetadataField> fields = metadata.getFields();
        for (ImageMetadata.MetadataField field : fields) {
            String[] tokens;
            ImageMetadata.IptcTag tag = field.getIptcTag();
            if (tag != null) {
                String val = field.getEffectiveValue();
                // A blank value makes no record, and since its type is marked replaced, the old
                // record is removed too.
                if (val.trim().length() > 0) {
                    if (isListType(tag.iptcType.getType())) {
                        // List values are split on newlines, trimmed and compacted in place;
                        // "a\n\n b" yields two records, "a" and "b".
                        tokens = val.split("\n");
                        int used = 0;
                        for (int t = 0; t < tokens.length; t++) {
                            tokens[t] = tokens[t].trim();
                            if (tokens[t].length() > 0) {
                                tokens[used] = tokens[t];
                                used++;
                            }
                        }
                        if (used > 0) {
                            for (int t2 = 0; t2 < used; t2++) {
                                newRecords.add(new Record(tag.iptcType, tokens[t2]));
                            }
                        }
                    } else {
                        newRecords.add(new Record(tag.iptcType, val));
                    }
                }
            }
            // Date and time are picked by field name, not by IPTC tag, and a later field with the
            // same name overwrites an earlier one.
            if ("DateTimeOriginal".equals(field.getName())) {
                dateCreated = field.getEffectiveValue();
            }
            if ("OffsetTimeOriginal".equals(field.getName())) {
                timeZone = field.getEffectiveValue();
            }
        }
        if (dateCreated != null) {
            String[] tokens2 = DateTimeParser.formatIptcDateTime(dateCreated, timeZone);
            if (tokens2 != null) {
                newRecords.add(new Record(KnownType.DATE_CREATED, tokens2[0]));
                newRecords.add(new Record(KnownType.TIME_CREATED, tokens2[1]));
            }
        }
        // Kept records come after the new ones in the output.
        newRecords.addAll(kept);
        // With no records at all, no block is built and null is returned.
        if (newRecords.size() <= 0) {
            return null;
        }
        byte[] iptcBytes;
        try {
            iptcBytes = new MessageCodec().encodeRecords(newRecords);
        } catch (ImageWriteException e3) {
            Logger.error(e3);
            return null;
        } catch (IOException e4) {
            Logger.error(e4);
            return null;
        } catch (Exception e5) {
            Logger.error(e5);
            return null;
        }
        List<Frame> frames = new ArrayList<>();
        byte[] iptcBlock = new byte[0];
        // 1028 (0x0404) is the Photoshop resource id of the IPTC block
        frames.add(new Frame(1028, iptcBlock, iptcBytes));
        ListPair pair = new ListPair(newRecords, frames);
        return serialize(pair);
    }
}
