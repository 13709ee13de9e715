/*
 * Lets a hierarchy calc answer evaluate with the Hierarchy itself, and keeps its child calcs in
 * the array that AbstractCalc.optimize walks and rewrites.
 */
package kd.bos.algo.olap.mdx.calc.impl;

import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.HierarchyCalc;

/**
 * Base for hierarchy calcs; evaluate returns the Hierarchy from evaluateHierarchy.
 */
public abstract class AbstractHierarchyCalc extends AbstractCalc implements HierarchyCalc {
	protected final Calc[] calcs;

	protected AbstractHierarchyCalc(Exp exp, Calc[] calcs) {
		super(exp);
		this.calcs = calcs;
	}

	public Object evaluate(Evaluator evaluator) throws OlapException {
		return evaluateHierarchy(evaluator);
	}

	/**
	 * Returns the array itself, not a copy, so optimize replaces the children held here in place.
	 */
	public Calc[] getCalcs() {
		return calcs;
	}
}
