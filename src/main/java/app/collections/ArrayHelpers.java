/*
 * Provides shared empty arrays and a rule that rounds a capacity up to a power of two.
 */
package app.collections;

public class ArrayHelpers {

	public static final int[] EMPTY_INTS = new int[0];
	public static final Object[] EMPTY_OBJECTS = new Object[0];

	/**
	 * Rounds the capacity up to a power of two; capacities past 2^30 are kept as they are.
	 */
	public static int idealSize(int capacity) {
		int size = Integer.highestOneBit(capacity);
		// For 17 the highest bit is 16, which differs, so the result is 32. Both 16 and 0 equal
		// their own highest bit and come back unchanged.
		return size == capacity || size >= (1 << 30) ? capacity : size << 1;
	}
}
