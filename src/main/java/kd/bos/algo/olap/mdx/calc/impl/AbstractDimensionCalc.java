/*
 * Lets a dimension calc answer the untyped evaluate with the Dimension itself, and keeps its child
 * calcs where AbstractCalc.optimize finds them and optimizes them in the caller's scope.
 */
package kd.bos.algo.olap.mdx.calc.impl;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.DimensionCalc;

/**
 * Base for dimension calcs; evaluate returns the Dimension from evaluateDimension.
 */
public abstract class AbstractDimensionCalc extends AbstractCalc implements DimensionCalc {
	protected final Calc[] calcs;

	/**
	 * The result type comes from exp in AbstractCalc, so a null exp leaves getType returning null.
	 */
	protected AbstractDimensionCalc(Exp exp, Calc[] calcs) {
		super(exp);
		this.calcs = calcs;
	}

	public Object evaluate(Evaluator evaluator) throws OlapException {
		return evaluateDimension(evaluator);
	}

	public Calc[] getCalcs() {
		return calcs;
	}
}
