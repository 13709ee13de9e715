/*
 * Sums a value expression over every element of an evaluated set. The per-element work is handed
 * to FuncUtil2.sum.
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

public class SumCalc extends AbstractCalc{
	ListCalc listCalc;
	Calc valueCalc;
	public SumCalc(Exp exp,ListCalc listCalc, Calc valueCalc) {
		super(exp);
		this.listCalc = listCalc;
		this.valueCalc = valueCalc;
	}
	public Object evaluate(Evaluator evaluator) throws OlapException {
		IList memberList = listCalc.evaluateList(evaluator);
		// The sum receives the evaluator returned by push() instead of the current one, together
		// with the list and the value calc.
		return FuncUtil2.sum(evaluator.push(), memberList, valueCalc);
	}
	/**
	 * The constructor registers no children with the parent, so they are reported here.
	 */
	public Calc[] getCalcs() {
		return new Calc[]{listCalc,valueCalc};
	}
}
