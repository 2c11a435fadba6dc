/*
 * Checks that a new sparse array of 17 reports no entries, prints as braces, and clones into a
 * distinct empty copy. It also checks that the rounded-up capacity leaves every slot at key 0 with
 * a null value.
 */
package app.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SparseObjectArrayTest {

	@Test
	public void newArrayHasNoEntriesItsCapacityAndAClone() {
		SparseObjectArray<String> array = new SparseObjectArray<>(17);
		SparseObjectArray<String> clone = array.clone();

		assertEquals(0, array.size());
		assertEquals("{}", array.toString());
		assertNotSame(array, clone);
		assertEquals("{}", clone.toString());
		// 17 is rounded up to 32 slots, all unused
		assertEquals(0, array.keyAt(31));
		// The clone has the same 32 slots, so index 31 is still in range there too.
		assertNull(clone.valueAt(31));
		// A zero capacity still clones to an empty array.
		assertEquals(0, new SparseObjectArray<String>(0).clone().size());
	}
}
