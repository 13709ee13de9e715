/*
 * Adapts a double calc to the Object-returning evaluate by boxing, and exposes its children
 * through getCalcs so that they can be optimized in place.
 */
package kd.bos.algo.olap.mdx.calc.impl;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.DoubleCalc;

/**
 * Base for double calcs; evaluate boxes the result of evaluateDouble.
 */
public abstract class AbstractDoubleCalc extends AbstractCalc implements DoubleCalc {
	protected final Calc[] calcs;

	protected AbstractDoubleCalc(Exp exp, Calc[] calcs) {
		super(exp);
		this.calcs = calcs;
	}

	/**
	 * A primitive double cannot be null, so this path never gives null; NaN from evaluateDouble is
	 * boxed like any other value.
	 */
	public Object evaluate(Evaluator evaluator) throws OlapException {
		return Double.valueOf(evaluateDouble(evaluator));
	}

	public Calc[] getCalcs() {
		return calcs;
	}
}
