/*
 * Makes a boolean calc usable through the untyped evaluate of Calc, and holds its child calcs so
 * that AbstractCalc.optimize can reach and replace them through getCalcs.
 */
package kd.bos.algo.olap.mdx.calc.impl;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.BooleanCalc;
import kd.bos.algo.olap.mdx.calc.Calc;

/**
 * Base for boolean calcs; evaluate boxes the result of evaluateBoolean.
 */
public abstract class AbstractBooleanCalc extends AbstractCalc implements BooleanCalc {
	/**
	 * Stored by reference, not copied, so optimize writes the replaced children back into this
	 * same array.
	 */
	protected final Calc[] calcs;

	protected AbstractBooleanCalc(Exp exp, Calc[] calcs) {
		super(exp);
		this.calcs = calcs;
	}

	public Object evaluate(Evaluator evaluator) throws OlapException {
		return Boolean.valueOf(evaluateBoolean(evaluator));
	}

	public Calc[] getCalcs() {
		return calcs;
	}
}
