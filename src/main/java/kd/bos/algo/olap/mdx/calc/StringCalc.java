package kd.bos.algo.olap.mdx.calc;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;

/**
 * A calc whose value is a string; evaluate returns the String.
 */
public interface StringCalc extends Calc {
	String evaluateString(Evaluator evaluator) throws OlapException;
}
