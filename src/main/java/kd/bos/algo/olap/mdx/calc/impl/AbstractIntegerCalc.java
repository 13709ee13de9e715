/*
 * Boxes the int from evaluateInteger for callers of the untyped evaluate, and holds the child
 * calcs that AbstractCalc.optimize rewrites in place.
 */
package kd.bos.algo.olap.mdx.calc.impl;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.IntegerCalc;

/**
 * Base for int calcs; evaluate boxes the result of evaluateInteger.
 */
public abstract class AbstractIntegerCalc extends AbstractCalc implements IntegerCalc {
	protected final Calc[] calcs;

	protected AbstractIntegerCalc(Exp exp, Calc[] calcs) {
		super(exp);
		this.calcs = calcs;
	}

	/**
	 * A primitive int cannot be null, so this never returns null; Integer.valueOf reuses cached
	 * boxes for small values such as 0 or 1.
	 */
	public Object evaluate(Evaluator evaluator) throws OlapException {
		return Integer.valueOf(evaluateInteger(evaluator));
	}

	public Calc[] getCalcs() {
		return calcs;
	}
}
