package kd.bos.algo.olap.mdx.calc;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.type.Type;

/**
 * A compiled expression. evaluate returns the value in the evaluator's current context.
 */
public interface Calc {
	/**
	 * The value depends on the evaluator's context, so it may differ from one call to the next.
	 */
	Object evaluate(Evaluator evaluator) throws OlapException;

	Type getType();

	/**
	 * Returns the child calcs; an entry may be null when an optional argument is missing.
	 */
	Calc[] getCalcs();

	/**
	 * Returns the calc the caller must use from then on: this calc or a replacement.
	 */
	Calc optimize(Scope scope, Evaluator evaluator) throws OlapException;
}
