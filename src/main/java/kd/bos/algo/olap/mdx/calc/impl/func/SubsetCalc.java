/*
 * Returns the slice of a set that begins at a start index and takes up to count elements. Without
 * a count it runs to the end.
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

public class SubsetCalc extends AbstractListCalc {

	ListCalc listCalc;
	IntegerCalc startCalc;
	IntegerCalc countCalc;

	public SubsetCalc(Exp exp, ListCalc listCalc, IntegerCalc startCalc, IntegerCalc countCalc) {
		super(exp, new Calc[] { listCalc, startCalc, countCalc });
		this.listCalc = listCalc;
		this.startCalc = startCalc;
		this.countCalc = countCalc;
	}

	public IList evaluateList(Evaluator evaluator) throws OlapException {
		IList list = this.listCalc.evaluateList(evaluator);
		int start = this.startCalc.evaluateInteger(evaluator);
		int end;
		if (this.countCalc != null) {
			int count = this.countCalc.evaluateInteger(evaluator);
			end = start + count;
		} else
			end = list.size();
		// The end is clamped to the size: with 10 elements, start 3 and count 4 give subList(3,7),
		// while count 20 gives subList(3,10).
		if (end > list.size())
			end = list.size();
		// A negative start, or a start at or past the clamped end, yields the shared empty list.
		if ((start >= end) || (start < 0))
			return IList.EMPTY;
		// A slice covering the whole list returns the source list itself.
		if ((start == 0) && (end == list.size()))
			return list;

		return list.subList(start, end);
	}
}
