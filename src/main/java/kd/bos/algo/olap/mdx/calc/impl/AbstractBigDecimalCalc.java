package kd.bos.algo.olap.mdx.calc.impl;

import java.math.BigDecimal;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.BigDecimalCalc;
import kd.bos.algo.olap.mdx.calc.Calc;

/**
 * Base for BigDecimal calcs; evaluate returns the result of evaluateBigDecimal, which is null
 * for an empty value.
 */
public abstract class AbstractBigDecimalCalc extends AbstractCalc implements BigDecimalCalc {
	/**
	 * Returned by getCalcs as is, so AbstractCalc.optimize writes its results into this array.
	 */
	protected final Calc[] calcs;

	protected AbstractBigDecimalCalc(Exp exp, Calc[] calcs) {
		super(exp);
		this.calcs = calcs;
	}

	public Object evaluate(Evaluator evaluator) throws OlapException {
		// May be null, since the value is not boxed from a primitive.
		return evaluateBigDecimal(evaluator);
	}

	public Calc[] getCalcs() {
		return calcs;
	}
}
