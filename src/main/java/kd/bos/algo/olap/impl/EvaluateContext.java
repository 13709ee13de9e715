package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.SchemaReader;
import kd.bos.algo.olap.mdx.calc.Calc;

/**
 * What an evaluator needs from its surroundings: a cube context or an MDX query. It parses and
 * compiles expressions, creates evaluators and supplies cell calculations and link readers.
 */
public interface EvaluateContext {
	SchemaReader getSchemaReader();

	/**
	 * The calc of the cell calculation that covers the evaluator's current cell, or null.
	 */
	Calc getCellCalculation(Evaluator evaluator) throws OlapException;

	Exp parseExpression(String expression, boolean resolve);

	/**
	 * With scalar true the expression is compiled as a scalar, otherwise by its own type.
	 */
	Calc compileExpression(Exp exp, boolean scalar) throws OlapException;

	boolean hasFormulas();

	/**
	 * Each call creates a new evaluator.
	 */
	Evaluator createEvaluator() throws OlapException;

	LinkCellReader getLinkCellReader(String linkName);
}
