package kd.bos.algo.olap.mdx.calc;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;

/**
 * A calc whose value is a tuple, one member per hierarchy.
 */
public interface TupleCalc extends Calc {
	Member[] evaluateTuple(Evaluator evaluator) throws OlapException;
}
