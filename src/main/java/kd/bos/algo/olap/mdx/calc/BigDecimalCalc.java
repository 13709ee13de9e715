package kd.bos.algo.olap.mdx.calc;

import java.math.BigDecimal;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;

/**
 * A calc whose value is a BigDecimal, or null when empty.
 */
public interface BigDecimalCalc extends Calc {
	/**
	 * Returns null, not zero, when empty, so callers must check before arithmetic.
	 */
	BigDecimal evaluateBigDecimal(Evaluator evaluator) throws OlapException;
}
