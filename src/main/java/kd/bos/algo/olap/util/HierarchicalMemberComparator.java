/*
 * Orders members by their position in the hierarchy, and siblings by their mapped values, using
 * the MemberComparator helper.
 */
package kd.bos.algo.olap.util;

import java.util.Map;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;

/**
 * compare two members by hierarchy, then by value
 * 
 */
public class HierarchicalMemberComparator extends MemberComparator{
	public HierarchicalMemberComparator(Map mapMemberToValue,boolean desc) {
		super(mapMemberToValue,desc);
	}
	
	protected int compareInternal(Member m1, Member m2) throws OlapException {
		return compareHierarchicallyButSiblingsByValue(m1, m2);
	}
}
