package kd.bos.algo.olap.mdx.calc.impl.func;

import java.util.HashSet;
import java.util.Iterator;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.collection.ListFactoryFactory;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractListCalc;
import kd.bos.algo.olap.mdx.func.MemberDistinctHelper;

/**
 * Except(left, right) and left - right: the elements of left that are not in right, in left's
 * order, each once.
 */
public class ExceptCalc extends AbstractListCalc {
	ListCalc listCalc0;
	ListCalc listCalc1;

	public ExceptCalc(Exp exp, ListCalc listCalc0, ListCalc listCalc1) {
		super(exp, new Calc[] { listCalc0, listCalc1 });
		this.listCalc0 = listCalc0;
		this.listCalc1 = listCalc1;
	}

	public IList evaluateList(Evaluator evaluator) throws OlapException {
		IList left = listCalc0.evaluateList(evaluator);
		// Both lists are evaluated in the same context before any comparison.
		IList right = listCalc1.evaluateList(evaluator);
		// tuples compare by content, so the right set is kept as MemberDistinctHelper keys
		HashSet<MemberDistinctHelper> seen = new HashSet<MemberDistinctHelper>();
		// All of right goes in first, so the later add on left treats its elements as already
		// seen.
		Iterator iter = right.iterator();
		while (iter.hasNext()) {
			seen.add(new MemberDistinctHelper(iter.next()));
		}
		IList result;
		// The result is a member list only when left is one, so the output kind follows left.
		if (left instanceof IMemberList) {
			result = ListFactoryFactory.getListFactory().createMemberList();
		} else {
			result = ListFactoryFactory.getListFactory().createArrayList();
		}
		// Duplicates within left are dropped too: left a, b, a minus right b gives a. An empty
		// left gives an empty result.
		iter = left.iterator();
		while (iter.hasNext()) {
			Object element = iter.next();
			// add returns false for an element of right or one already taken
			if (seen.add(new MemberDistinctHelper(element))) {
				result.add(element);
			}
		}
		return result;
	}
}
