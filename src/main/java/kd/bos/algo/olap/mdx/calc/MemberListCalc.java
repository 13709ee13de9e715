package kd.bos.algo.olap.mdx.calc;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.mdx.Evaluator;

/**
 * A list calc whose elements are members.
 */
public interface MemberListCalc extends ListCalc {
	/**
	 * HierarchyLeafMembersCalc filters the list its superclass returns from this.
	 */
	IMemberList evaluateMemberList(Evaluator evaluator) throws OlapException;
}
