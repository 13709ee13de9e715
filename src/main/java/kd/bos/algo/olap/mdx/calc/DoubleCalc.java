package kd.bos.algo.olap.mdx.calc;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;

/**
 * A calc whose value is a double.
 */
public interface DoubleCalc extends Calc {
	/**
	 * A primitive double cannot be null, unlike the empty BigDecimalCalc result.
	 */
	double evaluateDouble(Evaluator evaluator) throws OlapException;
}
