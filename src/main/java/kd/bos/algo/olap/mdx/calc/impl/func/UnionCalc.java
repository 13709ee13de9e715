/*
 * Joins two evaluated sets into one list via createUnionList, left operand first. The
 * constructor's all argument is not stored. Optimizing passes each child through its own optimize
 * but keeps this calc as the result.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.collection.ListFactoryFactory;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.Scope;
import kd.bos.algo.olap.mdx.calc.impl.AbstractListCalc;

public class UnionCalc extends AbstractListCalc{
	private ListCalc listCalc1;
	private ListCalc listCalc2;
	
	public UnionCalc(Exp exp, ListCalc listCalc1, ListCalc listCalc2, boolean all) {
		super(exp, new Calc[] { listCalc1, listCalc2 });
		this.listCalc1 = listCalc1;
		this.listCalc2 = listCalc2;
	}

	public IList evaluateList(Evaluator evaluator) throws OlapException {
		IList left = listCalc1.evaluateList(evaluator);
		IList right = listCalc2.evaluateList(evaluator);
		return ListFactoryFactory.getListFactory().createUnionList(left, right);
	}
	
	public Calc optimize(Scope scope,Evaluator evaluator) throws OlapException {
		// The optimized children are written back into the array returned by getCalcs;
		// evaluateList reads the two fields set in the constructor.
		Calc[] calcs = getCalcs();
		for(int i=0;i<calcs.length;i++){
			calcs[i] = calcs[i].optimize(scope,evaluator);
		}
		return this;
	}
}
