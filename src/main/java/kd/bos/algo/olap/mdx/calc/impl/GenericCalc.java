package kd.bos.algo.olap.mdx.calc.impl;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.DimensionCalc;
import kd.bos.algo.olap.mdx.calc.HierarchyCalc;
import kd.bos.algo.olap.mdx.calc.LevelCalc;
import kd.bos.algo.olap.mdx.calc.MemberCalc;

/**
 * Untyped calc: subclasses implement evaluate and getCalcs, and the typed accessors cast the
 * value of evaluate. It is not numeric or boolean on purpose, so the compiler adapts its values
 * to those types (or rejects it) instead of trusting a cast.
 */
public abstract class GenericCalc extends AbstractCalc
		implements MemberCalc, LevelCalc, HierarchyCalc, DimensionCalc {
	/**
	 * The type comes only from exp; a null exp leaves it null.
	 */
	protected GenericCalc(Exp exp) {
		super(exp);
	}

	public Member evaluateMember(Evaluator evaluator) throws OlapException {
		// A value of another class throws ClassCastException; null passes through as null.
		return (Member) evaluate(evaluator);
	}

	public Level evaluateLevel(Evaluator evaluator) throws OlapException {
		return (Level) evaluate(evaluator);
	}

	public Hierarchy evaluateHierarchy(Evaluator evaluator) throws OlapException {
		return (Hierarchy) evaluate(evaluator);
	}

	public Dimension evaluateDimension(Evaluator evaluator) throws OlapException {
		return (Dimension) evaluate(evaluator);
	}
}
