/*
 * Evaluates a set expression and returns what FuncUtil2.max computes from that list and valueCalc.
 * The work is done on a pushed evaluator.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractCalc;
import kd.bos.algo.olap.mdx.func.FuncUtil2;

public class MaxCalc extends AbstractCalc {

	ListCalc listCalc;
	Calc valueCalc;

	public MaxCalc(Exp exp, ListCalc listCalc, Calc valueCalc) {
		super(exp);
		this.listCalc = listCalc;
		this.valueCalc = valueCalc;
	}

	@Override
	public Object evaluate(Evaluator evaluator) throws OlapException {
		IList memberList = listCalc.evaluateList(evaluator);
		// The list is evaluated on the caller's evaluator, and only afterwards is evaluator.push()
		// handed to the helper.
		return FuncUtil2.max(evaluator.push(), memberList, valueCalc);
	}

	@Override
	public Calc[] getCalcs() {
		return new Calc[] { listCalc, valueCalc };
	}

}
