package kd.bos.algo.olap.util;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.func.FuncUtil2;

/** used for hierarchize function
 * 
 */
public class HierarchizeComparator implements ObjectComparator{
	
	/**
     * true to sort children after parents, false to sort them before.
     */
    private final boolean post;

    /**
     * Creates a collating order based on hierarchy.
     *
     * @param post <code>true</code> to sort children after parents,
     *             <code>false</code> to sort them before
     */
    public HierarchizeComparator(boolean post) {
        this.post = post;
    }
    
	public int compare(Object o1, Object o2)
			throws OlapException {
		// Both objects must be Members.
		return FuncUtil2.compareHierarchically((Member) o1, (Member) o2, post);
	}
}
