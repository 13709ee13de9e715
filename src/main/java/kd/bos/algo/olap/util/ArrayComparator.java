/*
 * Base comparator for tuples held as Member arrays, where the Object entry point casts and
 * delegates to the typed compare.
 */
package kd.bos.algo.olap.util;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;

public abstract class ArrayComparator implements ObjectComparator{
	int arity;
	ArrayComparator(int arity) {
		this.arity=arity;
	}
	public int compare(Object o1, Object o2) throws OlapException {
		// Both arguments must be Member arrays, or these casts throw ClassCastException.
		Member[] a1=(Member[])o1;
		Member[] a2=(Member[])o2;
		return compare(a1,a2);
	}

	protected abstract int compare(Member[] a1, Member[] a2) throws OlapException;

}
