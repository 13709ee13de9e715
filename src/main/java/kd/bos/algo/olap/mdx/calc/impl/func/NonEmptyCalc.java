/*
 * Evaluates one set expression and returns the list that
 * FuncUtil2.nonEmptyListUsingIntelligenceMeasures produces from it, using the same evaluator.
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

public class NonEmptyCalc extends AbstractListCalc {

	ListCalc listCalc;

	public NonEmptyCalc(Exp exp, ListCalc listCalc) {
		super(exp, new Calc[] { listCalc });
		this.listCalc = listCalc;
	}

	@Override
	public IList evaluateList(Evaluator evaluator) throws OlapException {
		IList result = listCalc.evaluateList(evaluator);
		// The helper's return value replaces the evaluated list, and only that returned list
		// reaches the caller.
		result = FuncUtil2.nonEmptyListUsingIntelligenceMeasures(evaluator, result);
		return result;
	}

}
