package app.activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/// Generic base for reordering arrays of objects from a comma-separated saved order string.
/// Subclasses supply the key mapping via [keyOf].
public abstract class ArgReorderer {

	/** Maps [objects] into [reordered] according to [savedOrder]; objects missing from it are inserted after their preceding object. */
	public void reorder(String savedOrder, Object[] objects, Object[] reordered) {
		reorderByKeys(savedOrder, objects, reordered, objects.length);
	}

	/// Generalized reorder that inserts objects missing from [savedOrder] after their preceding object.
	/// Objects beyond [stableCount] are always appended at the end in order.
	public void reorderByKeys(String savedOrder, Object[] objects, Object[] reordered, int stableCount) {
		// Requires reordered to be at least as long as objects and keyOf to be non-null for every
		// object; keys match case-insensitively.
		int count = objects.length;
		HashMap<String, Integer> keyToIndex = new HashMap<String, Integer>();
		for (int i = 0; i < count; i++) {
			reordered[i] = objects[i];
			// Duplicate keys keep only the last index, so earlier objects with that key are placed
			// as missing.
			keyToIndex.put(keyOf(objects[i]).toLowerCase(Locale.US), Integer.valueOf(i));
		}
		if (savedOrder == null) return;
		ArrayList<Object> ordered = new ArrayList<Object>();
		String[] keys = savedOrder.split(",");
		for (String key : keys) {
			Integer idx = keyToIndex.get(key.toLowerCase(Locale.US));
			if (idx == null) continue;
			int i = idx.intValue();
			// A key repeated in savedOrder is used only once.
			if (reordered[i] == null) continue;
			ordered.add(reordered[i]);
			reordered[i] = null;
		}
		for (int i = 0; i < count; i++) {
			if (reordered[i] == null) continue;
			if (i < stableCount) {
				// Missing object goes right after its predecessor in objects; if the predecessor
				// is also missing yet or absent, indexOf gives -1 and it goes first.
				int pos = (i > 0 ? ordered.indexOf(objects[i - 1]) : -1) + 1;
				ordered.add(Math.min(Math.max(0, pos), ordered.size()), reordered[i]);
			}
			else {
				ordered.add(reordered[i]);
			}
		}
		for (int i = 0; i < count; i++) {
			reordered[i] = ordered.get(i);
		}
	}

	/** Returns the key string used to match [item] against saved order entries. */
	public abstract String keyOf(Object item);
}
