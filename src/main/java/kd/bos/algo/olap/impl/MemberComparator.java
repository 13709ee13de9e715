/*
 * Orders OLAP members for sorting. Members whose isInner is true sort after those whose isInner is
 * false. Remaining ties are broken by a member property (optionally descending), by keys, or by
 * collated names.
 */
package kd.bos.algo.olap.impl;

import java.util.Comparator;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.util.Util;

public class MemberComparator implements Comparator {

	String orderBy;

	boolean desc;

	public MemberComparator(String orderBy, String orderMethod) {
		this.orderBy = orderBy;
		// Any orderMethod other than "desc" in any letter case, null included, keeps ascending
		// order.
		if ("desc".equalsIgnoreCase(orderMethod)) {
			this.desc = true;
		}

	}

	boolean byValue = false;

	/**
	 * This constructor leaves orderBy null, so compare skips the property branch.
	 */
	public MemberComparator(boolean byValue) {
		this.byValue = byValue;
	}

	@Override
	public int compare(Object o1, Object o2) {

		Member m1 = (Member) o1;
		Member m2 = (Member) o2;

		if (m1.isInner() && !m2.isInner()) {
			return 1;
		}

		if (!m1.isInner() && m2.isInner()) {
			return -1;
		}

		// 此处扩展 根据某个property来排序
		if (orderBy != null) {
			Object v1 = m1.getProperty("orderBy");
			Object v2 = m2.getProperty("orderBy");
			return Util.compare(v1, v2) * (desc ? -1 : 1);

		} else if (byValue) {
			Object key1 = m1.getKey();
			Object key2 = m2.getKey();

			// If either key is null, the members are compared by name below.
			if (key1 != null && key2 != null) {
				return Util.compare(key1, key2);
			}

		}

		String v1 = m1.getName();
		String v2 = m2.getName();

		return Util.collator.compare(v1, v2);

	}

}
