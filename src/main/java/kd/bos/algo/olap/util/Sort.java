package kd.bos.algo.olap.util;

import kd.bos.algo.olap.OlapException;

/**
 * Stable in-place sort of an array by an ObjectComparator. A merge sort is used, which keeps equal
 * elements in their input order and needs no consistent comparator.
 */
public final class Sort {
	private Sort() {
	}

	public static void sort(Object[] a, ObjectComparator c) throws OlapException {
		if (a.length < 2) {
			return;
		}
		// The clone is the scratch buffer, and it starts with the same elements as a, as mergeSort
		// requires.
		mergeSort(a.clone(), a, 0, a.length, c);
	}

	/**
	 * Sorts src[lo, hi) into dest[lo, hi). Both hold the same elements in that range on entry;
	 * the halves are sorted into src, then merged into dest.
	 */
	private static void mergeSort(Object[] src, Object[] dest, int lo, int hi, ObjectComparator c)
			throws OlapException {
		if (hi - lo < 2) {
			return;
		}
		// The unsigned shift keeps the midpoint right even when lo + hi overflows an int.
		int mid = (lo + hi) >>> 1;
		// The roles are swapped so the halves are sorted into src, using dest as scratch, before
		// merging back into dest.
		mergeSort(dest, src, lo, mid, c);
		mergeSort(dest, src, mid, hi, c);
		int p = lo;
		int q = mid;
		for (int i = lo; i < hi; i++) {
			// on a tie the left element goes first
			if (q >= hi || (p < mid && c.compare(src[p], src[q]) <= 0)) {
				dest[i] = src[p++];
			} else {
				dest[i] = src[q++];
			}
		}
	}
}
