/*
 * Evaluates two set expressions, first then second, and returns the list that
 * FuncUtil2.nonEmptyList derives from the pair using the same evaluator.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractListCalc;
import kd.bos.algo.olap.mdx.func.FuncUtil2;

public class NonEmpty2Calc extends AbstractListCalc {

	ListCalc listCalc1;
	ListCalc listCalc2;

	public NonEmpty2Calc(Exp exp, ListCalc listCalc1, ListCalc listCalc2) {
		super(exp, new Calc[] { listCalc1, listCalc2 });
		this.listCalc1 = listCalc1;
		this.listCalc2 = listCalc2;
	}

	@Override
	public IList evaluateList(Evaluator evaluator) throws OlapException {
		IList set1 = listCalc1.evaluateList(evaluator);
		IList set2 = listCalc2.evaluateList(evaluator);
		// Both sets are fully evaluated before the helper runs, so an exception from either child
		// calc is thrown before nonEmptyList is ever called.
		return FuncUtil2.nonEmptyList(evaluator, set1, set2);
	}

}
