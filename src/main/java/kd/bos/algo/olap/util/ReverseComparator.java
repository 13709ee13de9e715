/*
 * Inverts another comparator's order by negating its result; for example, a wrapped result of 1
 * becomes -1.
 */
package kd.bos.algo.olap.util;

import kd.bos.algo.olap.OlapException;

public class ReverseComparator implements ObjectComparator {

	ObjectComparator comparator;

	public ReverseComparator(ObjectComparator comparator) {
		this.comparator = comparator;
	}

	@Override
	public int compare(Object o1, Object o2) throws OlapException {

		int c = comparator.compare(o1, o2);

		return -c;
	}

}
