/*
 * Hands out fixed-size Object arrays grouped by string key and reuses an array only while the
 * caller's flag bit is unset on it. Each key maps to a chain of entries. obtain walks the chain
 * for the first entry without the bit, sets the bit and returns its array, or appends a new entry
 * that already carries the bit. The iterator visits every array of every chain, with keys in
 * insertion order.
 */
package app.activity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;

/**
 * Used to return existing Object arrays without
 * creating new instances to others.
 */
public class ObjectArrayPool implements Iterable {
    private final int size;
    private final LinkedHashMap pools;

    public ObjectArrayPool(int size) {
        this.size = size;
        pools = new LinkedHashMap<>();
    }

    /**
     * Example: obtain("a", 1) twice returns two different arrays. A following obtain("a", 2)
     * returns the first array and sets its flags to 3. A flag of 0 always matches the first entry,
     * and obtain itself only sets bits.
     */
    public Object[] obtain(String key, int flag) {
        PoolEntry entry = (PoolEntry) pools.get(key);
        if (entry != null) {
            if ((entry.flags & flag) == 0) {
                entry.flags |= flag;
                return entry.items;
            }
            while (entry.next != null) {
                entry = entry.next;
                if ((entry.flags & flag) == 0) {
                    entry.flags |= flag;
                    return entry.items;
                }
            }
            entry.next = new PoolEntry(size, flag);
            return entry.next.items;
        } else {
            entry = new PoolEntry(size, flag);
            pools.put(key, entry);
            return entry.items;
        }
    }

    @Override
    public Iterator iterator() {
        return new PoolIterator(pools.values().iterator());
    }

    private static class PoolIterator implements Iterator {
        private final Iterator source;
        private PoolEntry current;

        public PoolIterator(Iterator source) {
            this.source = source;
        }

        /**
         * Finishes the current key's chain before moving to the head entry of the next key.
         */
        @Override
        public Object[] next() {
            if(current != null && current.next != null) {
                current = current.next;
            } else if(source.hasNext()) {
                current = (PoolEntry) source.next();
            } else {
                throw new NoSuchElementException();
            }
            return current.items;
        }

        @Override
        public boolean hasNext() {
            return (current != null && current.next != null) ||
                source.hasNext();
        }
    }

    private static class PoolEntry {
        final public Object[] items;
        public int flags;
        public PoolEntry next;

        public PoolEntry(int size, int flags) {
            this.next = null;
            this.flags = flags;
            this.items = new Object[size];
        }
    }
}
