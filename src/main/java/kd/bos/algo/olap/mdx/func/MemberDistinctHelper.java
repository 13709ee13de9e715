package kd.bos.algo.olap.mdx.func;

import java.util.Arrays;

import kd.bos.algo.olap.util.Util;

/**
 * Hash key for a set element: a member compares as itself, a tuple (Member[]) by its content,
 * so equal tuples held in different arrays are found as duplicates.
 */
public class MemberDistinctHelper {
	private final Object element;

	public MemberDistinctHelper(Object element) {
		this.element = element;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MemberDistinctHelper)) {
			return false;
		}
		Object other = ((MemberDistinctHelper) o).element;
		// Arrays.equals compares element by element, so tuples with equal members in the same
		// order match; a different order does not.
		if (element instanceof Object[] && other instanceof Object[]) {
			return Arrays.equals((Object[]) element, (Object[]) other);
		}
		return Util.equals(element, other);
	}

	@Override
	public int hashCode() {
		// Arrays hash by content to agree with equals above.
		if (element instanceof Object[]) {
			return Arrays.hashCode((Object[]) element);
		}
		return Util.objectHashCode(element);
	}
}
