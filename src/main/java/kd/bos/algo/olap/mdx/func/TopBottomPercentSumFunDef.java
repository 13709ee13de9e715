/*
 * Implements the four MDX functions TopPercent, BottomPercent, TopSum and BottomSum with one
 * function definition, switched by two flags. A Resolver is registered per function name, and each
 * resolver carries its own top/percent pair into the definition it creates. At compile time the
 * set, target and value arguments become three calcs. At evaluation the set is copied and sorted
 * by the value calc, and for the percent variants the target is turned into an absolute amount
 * from the set's total. Elements are then taken in sorted order until the running total reaches
 * the target, so the element that crosses it is kept.
 */
package kd.bos.algo.olap.mdx.func;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDef;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.FuncResolver;
import kd.bos.algo.olap.mdx.MultiFuncResolver;
import kd.bos.algo.olap.mdx.calc.BigDecimalCalc;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractListCalc;

/**
 * Definition of <code>TopPercent</code>, <code>BottomPercent</code>, <code>TopSum</code> and
 * <code>BottomSum(&lt;Set&gt;, &lt;Value&gt;, &lt;Numeric Expression&gt;)</code>. The set is
 * ordered by the expression, breaking the hierarchy (descending for Top, ascending for Bottom),
 * and elements are taken while their running total is below the target: the value itself for Sum,
 * that percentage of the set's total for Percent. The element that reaches the target is
 * included. Empty values count as 0.
 */
public class TopBottomPercentSumFunDef extends FunDefBase {
	/**
	 * The four resolvers differ only in their last two flags: the first picks descending (top) or
	 * ascending order, and the second picks a percentage target or an absolute one.
	 */
	public static final FuncResolver TopPercentResolver = new Resolver("TopPercent", "TopPercent(<Set>, <Percentage>, <Numeric Expression>)", "Sorts a set in descending order, and returns a set of tuples with the highest values whose cumulative total is equal to or greater than a specified percentage.", true, true);
	public static final FuncResolver BottomPercentResolver = new Resolver("BottomPercent", "BottomPercent(<Set>, <Percentage>, <Numeric Expression>)", "Sorts a set in ascending order, and returns a set of tuples with the lowest values whose cumulative total is equal to or greater than a specified percentage.", false, true);
	public static final FuncResolver TopSumResolver = new Resolver("TopSum", "TopSum(<Set>, <Value>, <Numeric Expression>)", "Sorts a set in descending order, and returns a set of tuples with the highest values whose sum is equal to or greater than a specified value.", true, false);
	public static final FuncResolver BottomSumResolver = new Resolver("BottomSum", "BottomSum(<Set>, <Value>, <Numeric Expression>)", "Sorts a set in ascending order, and returns a set of tuples with the lowest values whose sum is equal to or greater than a specified value.", false, false);

	/**
	 * Set once per definition by the resolver. The flags change only the sort direction and how
	 * the target is derived, not the taking loop.
	 */
	private final boolean top;
	private final boolean percent;

	public TopBottomPercentSumFunDef(FuncResolver resolver, int returnCategory, int[] argCategorys, boolean top, boolean percent) {
		super(resolver, returnCategory, argCategorys);
		this.top = top;
		this.percent = percent;
	}

	@Override
	public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
		// Arguments are compiled once, in the order set, target, value; the anonymous calc below
		// closes over all three.
		final ListCalc listCalc = compiler.compileList(call.getArg(0));
		final BigDecimalCalc targetCalc = compiler.compileBigDecimal(call.getArg(1));
		final BigDecimalCalc valueCalc = compiler.compileBigDecimal(call.getArg(2));
		return new AbstractListCalc(call, new Calc[] { listCalc, targetCalc, valueCalc }) {
			@Override
			public IList evaluateList(Evaluator evaluator) throws OlapException {
				IList list = listCalc.evaluateList(evaluator);
				BigDecimal target = targetCalc.evaluateBigDecimal(evaluator);
				// The result is created like the input list, so an early return still yields a
				// list of the same kind.
				IList result = FuncUtil2.newListLike(list);
				// A null target or an empty set gives an empty result. The value calc is never
				// evaluated in that case.
				if (target == null || list.isEmpty()) {
					return result;
				}
				// The child's list may be shared, so a copy is sorted.
				IList sorted = FuncUtil2.newListLike(list);
				FuncUtil2.addAll(sorted, list);
				// The sort and every value() call set the context on this pushed evaluator rather
				// than on the one passed in.
				Evaluator evaluator2 = evaluator.push();
				// The copy is ordered by valueCalc, with top choosing the direction; the taking
				// loop below relies on this order.
				FuncUtil2.sort(evaluator2, sorted, valueCalc, top, true);
				if (percent) {
					BigDecimal total = BigDecimal.ZERO;
					for (Iterator it = sorted.iterator(); it.hasNext();) {
						total = total.add(value(evaluator2, it.next()));
					}
					// The percent is turned into an amount: total × percent, then shifted two
					// decimal places. Example: values 50, 30 and 20 give a total of 100, so
					// TopPercent 60 gives a target of 6000 shifted to 60.00.
					target = total.multiply(target).movePointLeft(2);
				}
				BigDecimal runningTotal = BigDecimal.ZERO;
				// The check runs before each element, so the element that lifts the total to or
				// past the target is included. Continuing the example (50, 30, 20 with target 60):
				// 50 is taken (total 50 < 60), then 30 (total 80), and the loop stops. A target of
				// zero or less gives an empty result, because 0 < target is false at the start.
				for (Iterator it = sorted.iterator(); it.hasNext() && runningTotal.compareTo(target) < 0;) {
					Object element = it.next();
					result.add(element);
					runningTotal = runningTotal.add(value(evaluator2, element));
				}
				return result;
			}

			// Values each element under its own context. A null (empty) value counts as zero, so
			// such an element is still taken but adds nothing to the totals.
			private BigDecimal value(Evaluator evaluator, Object element) throws OlapException {
				evaluator.setContext(element);
				BigDecimal value = valueCalc.evaluateBigDecimal(evaluator);
				return value == null ? BigDecimal.ZERO : value;
			}
		};
	}

	/**
	 * Builds one TopBottomPercentSumFunDef per resolved call, passing on the flags it was
	 * constructed with.
	 */
	private static class Resolver extends MultiFuncResolver {
		private final boolean top;
		private final boolean percent;

		Resolver(String name, String signature, String description, boolean top, boolean percent) {
			// The single signature string is handed to MultiFuncResolver as it stands.
			super(name, signature, description, new String[] { "fxxnn" });
			this.top = top;
			this.percent = percent;
		}

		@Override
		protected FunDef createFunDef(Exp[] args, int returnCategory, int[] argCategorys) {
			return new TopBottomPercentSumFunDef(this, returnCategory, argCategorys, top, percent);
		}
	}
}
