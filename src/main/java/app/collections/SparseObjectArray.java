/*
 * Maps int keys to objects in two parallel arrays, where keys[i] pairs with values[i] for every i
 * below size. Slots whose value is the TOMBSTONE sentinel are dropped by compact. keyAt, valueAt
 * and size run compact first whenever garbage is set, so the indexes callers see count only the
 * remaining entries.
 */
package app.collections;

/**
 * SparseObjectArrays map integers to Objects.
 */
public class SparseObjectArray<E> implements Cloneable {
	private int[] keys;
	private Object[] values;
	private int size;

	public SparseObjectArray() {
		// With no capacity given, the map starts with room for 10 entries before idealSize rounds
		// it.
		this(10);
	}

	/**
	 * Creates a new SparseObjectArray containing no mappings.
	 */
	public SparseObjectArray(int initialCapacity) {
		// A zero capacity shares the ArrayHelpers empty arrays instead of allocating a pair of
		// zero-length arrays for each instance.
		if (initialCapacity == 0) {
			keys = ArrayHelpers.EMPTY_INTS;
			values = ArrayHelpers.EMPTY_OBJECTS;
		} else {
			int initialSize = ArrayHelpers.idealSize(initialCapacity);
			keys = new int[initialSize];
			values = new Object[initialSize];
		}
		size = 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public SparseObjectArray<E> clone() {
		SparseObjectArray<E> clone = null;
		try {
			clone = (SparseObjectArray<E>) super.clone();
			// The key and value arrays are cloned so the copy and the original do not write into
			// the same storage; the value objects themselves are still shared.
			clone.keys = keys.clone();
			clone.values = values.clone();
		} catch (CloneNotSupportedException cnse) {
			// The class implements Cloneable, so super.clone() is not expected to throw here.
			throw new AssertionError(cnse);
		}
		return clone;
	}

	public int keyAt(int index) {
		if (garbage) {
			compact();
		}

		return keys[index];
	}

	@SuppressWarnings("unchecked")
	public E valueAt(int index) {
		if (garbage) {
			compact();
		}

		return (E) values[index];
	}

	/**
	 * Slides each non-TOMBSTONE entry down over the dropped ones, keeping order. For example,
	 * values [a, TOMBSTONE, c] with size 3 keeps a at 0, skips slot 1, and moves c to slot 1,
	 * ending with size 2.
	 */
	private void compact() {
		int size = this.size;
		int[] keys = this.keys;
		Object[] values = this.values;
		int i = 0;
		int index = 0;
		while (i < size) {
			Object value = values[i];
			if (value != TOMBSTONE) {
				if (i != index) {
					keys[index] = keys[i];
					values[index] = value;
					// Nulls out the slot an entry moved from so the array past size holds no
					// reference to it.
					values[i] = null;
				}
				index++;
			}
			i++;
		}
		garbage = false;
		this.size = index;
	}

	/**
	 * Returns the number of key-value mappings that this SparseArray
	 * currently stores.
	 */
	public int size() {
		if (garbage) {
			compact();
		}
		return size;
	}

	@Override
	public String toString() {
		// size() compacts first, so the loop below reads the current size field and live indexes.
		if (size() <= 0) {
			return "{}";
		}

		// The capacity guesses about 28 characters per entry.
		StringBuilder buffer = new StringBuilder(size * 28);
		buffer.append('{');
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				buffer.append(", ");
			}
			int key = keyAt(i);
			buffer.append(key);
			buffer.append('=');
			E value = valueAt(i);
			// A map that holds itself prints "(this Map)" so toString does not recurse forever.
			if (value != this) {
				buffer.append(value);
			} else {
				buffer.append("(this Map)");
			}
		}
		buffer.append('}');
		return buffer.toString();
	}
	private boolean garbage = false;
	private static final Object TOMBSTONE = new Object();
}
