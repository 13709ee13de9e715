package kd.bos.algo.olap.util;

import java.util.Map;

import kd.bos.algo.olap.Member;

public class BreakMemberComparator extends MemberComparator {
	public BreakMemberComparator(Map mapMemberToValue, boolean desc) {
		super(mapMemberToValue, desc);
	}
	
	/**
	 * Ignores hierarchy and orders members purely by their mapped value.
	 */
	protected int compareInternal(Member m1, Member m2) {
		return compareByValue(m1, m2);
	}
}
