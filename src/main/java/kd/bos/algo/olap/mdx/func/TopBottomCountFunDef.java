/*
 * Compiles TopCount and BottomCount into a list calc. Each function has one shared resolver, and
 * it fixes the top flag for the definitions it creates. At run time the set and the count are
 * evaluated first, and a count of zero or less gives the empty list. Without an order expression
 * the result is a sublist of the child's list, taken from its head or its tail. With one, a copy
 * of the list is sorted by the expression and its head is returned.
 */
package kd.bos.algo.olap.mdx.func;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDef;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.FuncResolver;
import kd.bos.algo.olap.mdx.MultiFuncResolver;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.IntegerCalc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractListCalc;

/**
 * Definition of <code>TopCount</code> and <code>BottomCount(&lt;Set&gt;, &lt;Count&gt;[, &lt;Numeric Expression&gt;])</code>.
 * With an expression the set is ordered by it, breaking the hierarchy (descending for TopCount,
 * ascending for BottomCount), and the first count elements are returned. Without one the set
 * keeps its order and TopCount takes the first, BottomCount the last count elements.
 */
public class TopBottomCountFunDef extends FunDefBase {
	public static final FuncResolver TopCountResolver = new Resolver("TopCount", "TopCount(<Set>, <Count>[, <Numeric Expression>])", "Returns a specified number of items from the top of a set, optionally ordering the set first.", true);
	public static final FuncResolver BottomCountResolver = new Resolver("BottomCount", "BottomCount(<Set>, <Count>[, <Numeric Expression>])", "Returns a specified number of items from the bottom of a set, optionally ordering the set first.", false);

	private final boolean top;

	public TopBottomCountFunDef(FuncResolver resolver, int returnCategory, int[] argCategorys, boolean top) {
		super(resolver, returnCategory, argCategorys);
		this.top = top;
	}

	@Override
	public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
		final ListCalc listCalc = compiler.compileList(call.getArg(0));
		final IntegerCalc countCalc = compiler.compileInteger(call.getArg(1));
		// The third argument is optional. When it is absent, orderCalc stays null and is left out
		// of the child calcs below.
		final Calc orderCalc = call.getArgCount() > 2 ? compiler.compileScalar(call.getArg(2), true) : null;
		Calc[] calcs = orderCalc == null ? new Calc[] { listCalc, countCalc } : new Calc[] { listCalc, countCalc, orderCalc };
		return new AbstractListCalc(call, calcs) {
			@Override
			public IList evaluateList(Evaluator evaluator) throws OlapException {
				IList list = listCalc.evaluateList(evaluator);
				int count = countCalc.evaluateInteger(evaluator);
				if (count <= 0) {
					return IList.EMPTY;
				}
				if (orderCalc == null) {
					if (count >= list.size()) {
						// When the count covers the whole set, the child's list itself is
						// returned, not a copy.
						return list;
					}
					// For example, with five elements and a count of 2, TopCount returns
					// subList(0, 2) and BottomCount returns subList(3, 5), and both keep the set's
					// order.
					return top ? list.subList(0, count) : list.subList(list.size() - count, list.size());
				}
				// The child's list may be shared, so a copy is sorted.
				IList sorted = FuncUtil2.newListLike(list);
				FuncUtil2.addAll(sorted, list);
				// Passing top as the descending flag sorts TopCount largest first and BottomCount
				// smallest first. Passing true breaks the hierarchy, so in both cases the wanted
				// elements end up at the head of the list.
				FuncUtil2.sort(evaluator.push(), sorted, orderCalc, top, true);
				if (count >= sorted.size()) {
					return sorted;
				}
				return sorted.subList(0, count);
			}
		};
	}

	private static class Resolver extends MultiFuncResolver {
		private final boolean top;

		Resolver(String name, String signature, String description, boolean top) {
			super(name, signature, description, new String[] { "fxxn", "fxxnn" });
			this.top = top;
		}

		@Override
		protected FunDef createFunDef(Exp[] args, int returnCategory, int[] argCategorys) {
			return new TopBottomCountFunDef(this, returnCategory, argCategorys, top);
		}
	}
}
