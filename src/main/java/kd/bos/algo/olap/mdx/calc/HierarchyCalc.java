package kd.bos.algo.olap.mdx.calc;

import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;

/**
 * A calc whose value is a hierarchy.
 */
public interface HierarchyCalc extends Calc {
	/**
	 * GenericCalc implements this by casting the value of evaluate.
	 */
	Hierarchy evaluateHierarchy(Evaluator evaluator) throws OlapException;
}
