/*
 * Holds a typed record whose payload is either raw bytes or a string, and converts between them
 * using UTF-8 or ISO-8859-1. isUtf8 chooses the charset lazily and caches the result in utf8State
 * (-1 unknown, 0 no, 1 yes); setUtf8 can override it. getText and getBytes2 read through that
 * flag, and BY_TYPE orders records by their type's integer id.
 */
package ndef;

import java.io.UnsupportedEncodingException;
import java.util.Comparator;

public class Record {
    public final TypeDescriptor type;
    /**
     * Each constructor sets one of rawBytes and text and leaves the other null.
     */
    private byte[] rawBytes;
    private String text;
    private int utf8State;

    public Record(TypeDescriptor type, String text) {
        this.utf8State = -1;
        this.type = type;
        this.rawBytes = null;
        this.text = text;
    }

    public Record(TypeDescriptor type, byte[] bytes) {
        this.utf8State = -1;
        this.type = type;
        this.rawBytes = bytes;
        this.text = null;
    }

    /**
     * Raw bytes flagged UTF-8 are returned as is when forceUTF8 is set, and otherwise decoded and
     * re-encoded as ISO-8859-1, where unmappable characters become '?'. Raw bytes not flagged
     * UTF-8 are returned as is unless forceUTF8 is set, in which case they are transcoded to
     * UTF-8. The pass-through cases return the stored array itself, not a copy. Returns null when
     * there is no payload or the charset is unsupported.
     */
    public byte[] getBytes2(boolean forceUTF8) {
        byte[] ret = null;
        if (this.rawBytes != null) {
            try {
                if (isUtf8()) {
                    return forceUTF8 ? this.rawBytes : new String(this.rawBytes, "UTF-8").getBytes("ISO-8859-1");
                } else {
                    return forceUTF8 ? new String(this.rawBytes, "ISO-8859-1").getBytes("UTF-8") : this.rawBytes;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return ret;
            }
        } else if (this.text != null) {
            try {
                return this.text.getBytes(forceUTF8 ? "UTF-8" : "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return ret;
            }
        } else {
            return null;
        }
    }

    public String getTypeName() {
        return this.type.getName();
    }

    /**
     * With raw bytes and no setUtf8 call the answer is always false. For text, a round trip
     * through ISO-8859-1 decides it: "é" survives, so false, while "€" comes back as "?", so true.
     * Every path caches its answer, so the check runs only once.
     */
    public boolean isUtf8() {
        if (this.utf8State > 0) {
            return true;
        }
        if (this.utf8State == 0) {
            return false;
        }
        if (this.rawBytes != null) {
            this.utf8State = 0;
            return false;
        } else if (this.text != null) {
            try {
                String encoded = new String(this.text.getBytes("ISO-8859-1"), "ISO-8859-1");
                if (!encoded.equals(this.text)) {
                    this.utf8State = 1;
                    return true;
                }
                this.utf8State = 0;
                return false;
            } catch (UnsupportedEncodingException e) {
                this.utf8State = 0;
                return false;
            }
        } else {
            this.utf8State = 0;
            return false;
        }
    }

    /**
     * Raw bytes are decoded with the charset chosen by isUtf8, which may fix the cached flag on
     * first use. Stored text is returned unchanged.
     */
    public String getText() {
        if (this.rawBytes != null) {
            try {
                return new String(this.rawBytes, isUtf8() ? "UTF-8" : "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        } else if (this.text != null) {
            return this.text;
        } else {
            return null;
        }
    }

    /**
     * Replaces any cached or detected value, which changes how later getText and getBytes2 calls
     * convert.
     */
    public void setUtf8(boolean utf8) {
        this.utf8State = utf8 ? 1 : 0;
    }

    /**
     * Sorts in ascending order of the type's integer id.
     */
    public static final Comparator BY_TYPE = new Comparator() {
        public int compareByType(Record v1, Record v2) {
            return v1.type.getType() - v2.type.getType();
        }

        @Override
        public int compare(Object obj, Object obj2) {
            return compareByType((Record) obj, (Record) obj2);
        }
    };

}
