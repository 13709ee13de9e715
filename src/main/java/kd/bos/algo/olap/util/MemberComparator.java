package kd.bos.algo.olap.util;

import java.util.Map;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;

/**
 * Orders members for MDX Order() by the values evaluated for them beforehand. Subclasses pick
 * pure value order (BASC/BDESC) or hierarchy with siblings by value (ASC/DESC).
 */
public abstract class MemberComparator implements ObjectComparator {
	/**
	 * Values are keyed by member. A member missing from the map is compared with a null value.
	 */
	private final Map mapMemberToValue;
	private final boolean desc;

	public MemberComparator(Map mapMemberToValue, boolean desc) {
		this.mapMemberToValue = mapMemberToValue;
		this.desc = desc;
	}

	public int compare(Object o1, Object o2) throws OlapException {
		// Both arguments must be Members, or the cast throws ClassCastException.
		return compareInternal((Member) o1, (Member) o2);
	}

	protected abstract int compareInternal(Member m1, Member m2) throws OlapException;

	/**
	 * Compares the mapped values with MDX null semantics (empty first), reversed when desc.
	 */
	protected int compareByValue(Member m1, Member m2) {
		int c = Util.compareValues(mapMemberToValue.get(m1), mapMemberToValue.get(m2));
		// Only the value order is reversed. The ordinal tie-break in
		// compareHierarchicallyButSiblingsByValue stays ascending.
		return desc ? -c : c;
	}

	/**
	 * An ancestor comes before its descendants whatever desc is. Otherwise the two branches are
	 * compared where they part: those siblings by value, then by ordinal.
	 */
	protected int compareHierarchicallyButSiblingsByValue(Member m1, Member m2) throws OlapException {
		if (Util.equals(m1, m2)) {
			return 0;
		}
		int d1 = depth(m1);
		int d2 = depth(m2);
		Member a1 = m1;
		Member a2 = m2;
		// The deeper member is raised to the depth of the other, so the two can then climb in
		// step.
		while (d1 > d2) {
			a1 = a1.getParentMember();
			d1--;
		}
		while (d2 > d1) {
			a2 = a2.getParentMember();
			d2--;
		}
		if (Util.equals(a1, m2)) {
			// m2 is an ancestor of m1
			return 1;
		}
		if (Util.equals(a2, m1)) {
			return -1;
		}
		// Both climb until they share a parent, and a1 and a2 are then siblings.
		while (!Util.equals(a1.getParentMember(), a2.getParentMember())) {
			a1 = a1.getParentMember();
			a2 = a2.getParentMember();
		}
		int c = compareByValue(a1, a2);
		if (c != 0) {
			return c;
		}
		// Siblings with equal values keep hierarchy order.
		return Integer.compare(a1.getOrdinal(), a2.getOrdinal());
	}

	private static int depth(Member m) {
		int d = 0;
		// A root has depth 0, and a member with a parent and a grandparent has depth 2.
		for (Member p = m.getParentMember(); p != null; p = p.getParentMember()) {
			d++;
		}
		return d;
	}
}
