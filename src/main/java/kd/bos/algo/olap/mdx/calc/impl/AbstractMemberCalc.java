/*
 * Lets a member calc answer the untyped evaluate with the Member itself, and keeps its child calcs
 * in the array that AbstractCalc.optimize rewrites in place.
 */
package kd.bos.algo.olap.mdx.calc.impl;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.MemberCalc;

/**
 * Base for member calcs; evaluate returns the Member from evaluateMember.
 */
public abstract class AbstractMemberCalc extends AbstractCalc implements MemberCalc {
	protected final Calc[] calcs;

	protected AbstractMemberCalc(Exp exp, Calc[] calcs) {
		super(exp);
		this.calcs = calcs;
	}

	/**
	 * Callers of evaluate get the same object that evaluateMember returns, with no conversion or
	 * wrapping.
	 */
	public Object evaluate(Evaluator evaluator) throws OlapException {
		return evaluateMember(evaluator);
	}

	public Calc[] getCalcs() {
		return calcs;
	}
}
