/*
 * Orders member tuples for hierarchizing by comparing them member by member, where the first
 * position that differs decides the result.
 */
package kd.bos.algo.olap.util;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.func.FuncUtil2;

public class HierarchizeArrayComparator extends ArrayComparator {

	/**
     * true to sort children after parents, false to sort them before.
     */
    private final boolean post;
    
    public HierarchizeArrayComparator(int arity,boolean post) {
    	super(arity);
        this.post = post;
    }

	protected int compare(Member[] a1, Member[] a2) throws OlapException {
		// Only the first arity positions are compared, so each array needs at least arity members,
		// and tuples equal there return 0.
		for (int i=0; i<arity; i++) {
			Member m1=a1[i];
			Member m2=a2[i];
			int c=FuncUtil2.compareHierarchically(m1, m2, post);
			if (c!=0)
				return c;
		}
		return 0;
	}
}
