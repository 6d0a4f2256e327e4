/*
 * Builds small read-only maps and sets, using androidx ArrayMap or ArraySet for up to 256 entries
 * and HashMap or HashSet with load factor 1 above that. The public builders fill a collection from
 * the private newMapWithCapacity or newSetWithCapacity and wrap it with
 * Collections.unmodifiableMap or unmodifiableSet. Zero- and one-element inputs get Collections'
 * shared empty or singleton instances instead.
 */
package app.util2;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class CollectionsUtils {
    /**
     * At or below this many entries the ArrayMap and ArraySet collections are used; above it, hash-based
     * ones.
     */
    private static final int MAX_ANDROID_ARRAY_MAP_CAPACITY = 256;

    /**
     * Duplicate keys keep the last value put, so the map can hold fewer than three entries.
     */
    public static Map mapOf(Object k1, Object v1, Object k2, Object v2, Object k3, Object v3) {
        Map result = newMapWithCapacity(3, false);
        result.put(k1, v1);
        result.put(k2, v2);
        result.put(k3, v3);
        return Collections.unmodifiableMap(result);
    }
    /**
     * Both arrays must be non-null and of equal length, or the length read or the check throws;
     * for example, 2 keys with 3 values raise IllegalArgumentException.
     */
    public static Map mapOfArrays(Object[] keys, Object[] vals) {
        int keysLen = keys.length;
        int valsLen = vals.length;
        if (keysLen != valsLen) {
            throw new IllegalArgumentException("Key and values array lengths not equal: "+keysLen+" != "+valsLen);
        }
        switch(keysLen) {
            case 0:
                return Collections.emptyMap();
            case 1:
                return Collections.singletonMap(keys[0], vals[0]);
            default:
                Map result = newMapWithCapacity(keysLen, false);
                // A key that appears again overwrites its earlier value.
                for (int i=0;i<keys.length;++i) {
                    result.put(keys[i], vals[i]);
                }
                return Collections.unmodifiableMap(result);
        }
    }

    /**
     * Equal elements collapse, so the set may hold one, two or three elements.
     */
    public static Set setOf(Object o1, Object o2, Object o3) {
        Set result = newSetWithCapacity(3, false);
        result.add(o1);
        result.add(o2);
        result.add(o3);
        return Collections.unmodifiableSet(result);
    }
    /**
     * Sizes 2 and 4 are filled element by element, size 3 reuses setOf, and sizes above 4 use
     * addAll; every result is read-only.
     */
    public static Set setOfArray(Object... os) {
        int len = os.length;
        switch (len) {
            case 0:
                return Collections.emptySet();
            case 1:
                return Collections.singleton(os[0]);
            case 2: {
                Object e0 = os[0];
                Object e1 = os[1];
                Set result = newSetWithCapacity(2, false);
                result.add(e0);
                result.add(e1);
                return Collections.unmodifiableSet(result);
            }
            case 3:
                return setOf(os[0], os[1], os[2]);
            case 4: {
                Object e0 = os[0];
                Object e1 = os[1];
                Object e2 = os[2];
                Object e3 = os[3];
                Set result = newSetWithCapacity(4, false);
                result.add(e0);
                result.add(e1);
                result.add(e2);
                result.add(e3);
                return Collections.unmodifiableSet(result);
            }
            default:
                Set result = newSetWithCapacity(len, false);
                Collections.addAll(result, os);
                return Collections.unmodifiableSet(result);
        }
    }

    private static Map newMapWithCapacity(int capacity, boolean immutable) {
        // Example: 300 keys exceed 256, so they get a HashMap sized for 300 with load factor 1,
        // which holds all 300 without resizing.
        if (capacity <= MAX_ANDROID_ARRAY_MAP_CAPACITY) {
            return new androidx.collection.ArrayMap(capacity);
        }
        return new HashMap<>(capacity, 1);
    }
    private static Set newSetWithCapacity(int capacity, boolean immutable) {
        // When immutable is true, the limit halves to 128 and the load factor is 0.75; every
        // caller here passes false.
        if (capacity <= (immutable?(MAX_ANDROID_ARRAY_MAP_CAPACITY/2):MAX_ANDROID_ARRAY_MAP_CAPACITY)) {
            return new androidx.collection.ArraySet(capacity);
        }
        return new HashSet(capacity, immutable ? 0.75f : 1);
    }

}
