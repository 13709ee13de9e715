/*
 * Returns the last count elements of a set, with count defaulting to 1 when no integer calc is
 * given.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.IntegerCalc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractListCalc;

public class TailCalc extends AbstractListCalc {

	ListCalc listCalc;
	IntegerCalc intCalc;

	public TailCalc(Exp exp, ListCalc listCalc, IntegerCalc intCalc) {
		super(exp, new Calc[] { listCalc,intCalc });
		this.listCalc = listCalc;
		this.intCalc = intCalc;
	}
	public IList evaluateList(Evaluator evaluator) throws OlapException {
		IList list = this.listCalc.evaluateList(evaluator);
		int count = (this.intCalc == null) ? 1 : this.intCalc.evaluateInteger(evaluator);
		// A count at or above the size returns the whole source list, and zero or negative gives
		// the shared empty list.
		if (count >= list.size()) {
			return list;
		}
		if (count <= 0) {
			return IList.EMPTY;
		}
		// Example: five elements and count 2 give subList(3,5), the final two.
		return list.subList(list.size() - count, list.size());
	}
	

}
