package kd.bos.algo.olap.mdx.calc;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;

/**
 * A calc whose value is a boolean; evaluate returns a Boolean.
 */
public interface BooleanCalc extends Calc {
	/**
	 * The primitive form of evaluate, which returns the same value boxed.
	 */
	boolean evaluateBoolean(Evaluator evaluator) throws OlapException;
}
