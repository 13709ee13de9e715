package kd.bos.algo.olap.mdx.calc;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;

/**
 * A calc whose value is a Number, or null when empty.
 */
public interface NumberCalc extends Calc {
	/**
	 * Null, not zero, marks an empty cell, so callers must test for null first.
	 */
	Number evaluateNumber(Evaluator evaluator) throws OlapException;
}
