/*
 * Resolves integer ids to type descriptors. A table built once from KnownType's values answers
 * fromId, and ids not in it are passed to KnownType.forUnknownType.
 */
package ndef;

import java.util.HashMap;
import java.util.Map;

import jpeg.marker.JpegMarkers;

public abstract class TypeRegistry implements JpegMarkers {
    private static final Map TYPES_BY_ID = new HashMap();

    static {
        for (KnownType type : KnownType.values()) {
            TYPES_BY_ID.put(type.getType(), type);
        }
    }

    public static final TypeDescriptor fromId(int id) {
        return TYPES_BY_ID.containsKey(id) ? (TypeDescriptor) TYPES_BY_ID.get(id) : KnownType.forUnknownType(id);
    }
}
