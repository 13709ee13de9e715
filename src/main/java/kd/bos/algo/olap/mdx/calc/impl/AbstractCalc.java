package kd.bos.algo.olap.mdx.calc.impl;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.Scope;
import kd.bos.algo.olap.mdx.type.Type;

/**
 * Base of all calcs: keeps the expression the calc was compiled from (may be null) and its type.
 */
public abstract class AbstractCalc implements Calc {
	protected final Exp exp;
	protected final Type type;

	protected AbstractCalc(Exp exp) {
		this.exp = exp;
		// With a null exp, getType returns null.
		this.type = exp == null ? null : exp.getType();
	}

	public Type getType() {
		return type;
	}

	/**
	 * Must return the array the calc holds, not a copy, or optimize's replacements are lost.
	 */
	public abstract Calc[] getCalcs();

	/**
	 * Optimizes each child in the array from getCalcs, in the same scope, and writes the result
	 * back into that array; missing (null) children are skipped. Fields of subclasses are not
	 * touched, and this calc is kept.
	 */
	public Calc optimize(Scope scope, Evaluator evaluator) throws OlapException {
		Calc[] calcs = getCalcs();
		if (calcs != null) {
			for (int i = 0; i < calcs.length; i++) {
				if (calcs[i] != null) {
					// The child may return another calc; storing it back is how the rewrite takes
					// effect.
					calcs[i] = calcs[i].optimize(scope, evaluator);
				}
			}
		}
		return this;
	}

	public String toString() {
		return exp == null ? super.toString() : exp.toMdx();
	}
}
