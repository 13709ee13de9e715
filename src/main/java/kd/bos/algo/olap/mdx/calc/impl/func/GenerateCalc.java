/*
 * Evaluates a second set once for each element of a first set and joins the results into one array
 * list. Each element becomes the context of a single pushed evaluator, reused and overwritten for
 * every element, so the caller's evaluator keeps its own context. Whether elements are tuples or
 * single members is read from the first set's declared element type. With all set, inner results
 * are concatenated as they come, duplicates included; otherwise rows are deduplicated across the
 * whole output, keeping first occurrences.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.collection.ListFactoryFactory;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractListCalc;
import kd.bos.algo.olap.mdx.func.MemberDistinctHelper;
import kd.bos.algo.olap.mdx.type.SetType;
import kd.bos.algo.olap.mdx.type.TupleType;

public class GenerateCalc extends AbstractListCalc {

	ListCalc listCalc1;
	ListCalc listCalc2;
	/**
	 * True keeps every row of every inner result; false drops rows already emitted by an earlier
	 * element.
	 */
	boolean all = false;

	public GenerateCalc(Exp exp, ListCalc listCalc1, ListCalc listCalc2,
			boolean all) {
		super(exp, new Calc[] { listCalc1, listCalc2 });
		this.listCalc1 = listCalc1;
		this.listCalc2 = listCalc2;
		this.all = all;
	}

	public IList evaluateList(Evaluator evaluator) throws OlapException {
		IList list1 = listCalc1.evaluateList(evaluator);
		// Pushed once; setContext on this copy changes the context seen by listCalc2 only.
		Evaluator evaluator2 = evaluator.push();
		// This type check decides whether each element is cast to Member[] or to Member.
		boolean tuple = ((SetType) listCalc1.getType()).getElementType() instanceof TupleType;
		IList result = ListFactoryFactory.getListFactory().createArrayList();

		if (tuple) {
			if (all) {
				Iterator iter = list1.iterator();
				while (iter.hasNext()) {
					Member[] members = (Member[]) iter.next();
					evaluator2.setContext(members);
					IList result2 = listCalc2.evaluateList(evaluator2);
					result.addList(result2);
				}
			} else {
				Set emitted = new HashSet();
				Iterator iter = list1.iterator();
				while (iter.hasNext()) {
					Member[] members = (Member[]) iter.next();
					evaluator2.setContext(members);
					IList result2 = listCalc2.evaluateList(evaluator2);
					Iterator iter2 = result2.iterator();
					while(iter2.hasNext()){
						Object row = iter2.next();
						// tuple rows are arrays, so rows compare by content
						if(emitted.add(new MemberDistinctHelper(row))){
							result.add(row);
						}
					}
				}
			}

		} else {
			if (all) {
				Iterator iter = list1.iterator();
				while (iter.hasNext()) {
					Member member = (Member) iter.next();
					evaluator2.setContext(member);
					IList result2 = listCalc2.evaluateList(evaluator2);
					result.addList(result2);
				}
			} else {
				// Example: inner results [A, B] then [B, C] give A, B, C when all is false, and A,
				// B, B, C when all is true.
				Set emitted = new HashSet();
				Iterator iter = list1.iterator();
				while (iter.hasNext()) {
					Member member = (Member) iter.next();
					evaluator2.setContext(member);
					IList result2 = listCalc2.evaluateList(evaluator2);
					Iterator iter2 = result2.iterator();
					while(iter2.hasNext()){
						Object row = iter2.next();
						if(emitted.add(new MemberDistinctHelper(row))){
							result.add(row);
						}
					}
				}
			}

		}
		return result;
	}
}
