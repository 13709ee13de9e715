package kd.bos.algo.olap.mdx.calc;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.mdx.Evaluator;

/**
 * A calc whose value is a list of members or tuples.
 */
public interface ListCalc extends Calc {
	/**
	 * ExceptCalc returns a member list only when its left list is an IMemberList.
	 */
	IList evaluateList(Evaluator evaluator) throws OlapException;
}
