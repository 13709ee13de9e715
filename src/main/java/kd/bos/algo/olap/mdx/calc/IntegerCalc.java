package kd.bos.algo.olap.mdx.calc;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;

/**
 * A calc whose value is an int.
 */
public interface IntegerCalc extends Calc {
	/**
	 * Returns a primitive, so an empty value cannot come back as null.
	 */
	int evaluateInteger(Evaluator evaluator) throws OlapException;
}
