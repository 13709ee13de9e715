/*
 * Lets a level calc answer the untyped evaluate with the Level itself, and keeps its child calcs
 * in the array that AbstractCalc.optimize walks.
 */
package kd.bos.algo.olap.mdx.calc.impl;

import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.LevelCalc;

/**
 * Base for level calcs; evaluate returns the Level from evaluateLevel.
 */
public abstract class AbstractLevelCalc extends AbstractCalc implements LevelCalc {
	protected final Calc[] calcs;

	/**
	 * The type is taken from exp in AbstractCalc, so a null exp gives a calc whose getType is
	 * null.
	 */
	protected AbstractLevelCalc(Exp exp, Calc[] calcs) {
		super(exp);
		this.calcs = calcs;
	}

	public Object evaluate(Evaluator evaluator) throws OlapException {
		return evaluateLevel(evaluator);
	}

	public Calc[] getCalcs() {
		return calcs;
	}
}
