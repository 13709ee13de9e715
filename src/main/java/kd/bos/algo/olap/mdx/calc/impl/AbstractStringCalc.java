package kd.bos.algo.olap.mdx.calc.impl;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.StringCalc;

/**
 * Base for string calcs; evaluate returns the String from evaluateString, which may be null.
 */
public abstract class AbstractStringCalc extends AbstractCalc implements StringCalc {
	/**
	 * Returned by getCalcs as is, so AbstractCalc.optimize writes its results into this array.
	 */
	protected final Calc[] calcs;

	protected AbstractStringCalc(Exp exp, Calc[] calcs) {
		super(exp);
		this.calcs = calcs;
	}

	public Object evaluate(Evaluator evaluator) throws OlapException {
		// May return null, unlike the bases built on primitive values.
		return evaluateString(evaluator);
	}

	public Calc[] getCalcs() {
		return calcs;
	}
}
