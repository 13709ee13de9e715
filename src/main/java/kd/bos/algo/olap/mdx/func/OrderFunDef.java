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
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractListCalc;

/**
 * Definition of <code>Order(&lt;Set&gt;, &lt;Value Expression&gt;[, ASC | DESC | BASC | BDESC])</code>.
 * ASC and DESC keep the hierarchy (siblings are ordered by value); BASC and BDESC order by value
 * alone.
 */
public class OrderFunDef extends FunDefBase {
	/**
	 * True for DESC and BDESC.
	 */
	private final boolean desc;
	/**
	 * True for BASC and BDESC: order by value alone instead of among siblings.
	 */
	private final boolean breakHierarchy;

	public OrderFunDef(FuncResolver resolver, int returnCategory, int[] argCategorys, boolean desc, boolean breakHierarchy) {
		super(resolver, returnCategory, argCategorys);
		this.desc = desc;
		this.breakHierarchy = breakHierarchy;
	}

	@Override
	public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
		final ListCalc listCalc = compiler.compileList(call.getArg(0));
		final Calc expCalc = compiler.compileScalar(call.getArg(1), true);
		return new AbstractListCalc(call, new Calc[] { listCalc, expCalc }) {
			@Override
			public IList evaluateList(Evaluator evaluator) throws OlapException {
				IList list = listCalc.evaluateList(evaluator);
				// The child's list may be shared (a schema reader's list, or the empty list), so a
				// copy is sorted.
				IList result = FuncUtil2.newListLike(list);
				FuncUtil2.addAll(result, list);
				// Sorting sets the context per element on a pushed evaluator, so the caller's
				// context is left as it was.
				FuncUtil2.sort(evaluator.push(), result, expCalc, desc, breakHierarchy);
				return result;
			}
		};
	}

	/**
	 * Resolves the Order forms; the order flag is fixed when the definition is created.
	 */
	public static class OrderFuncResolver extends MultiFuncResolver {
		/**
		 * Returned as reserved words, so these flags can be written bare as the third argument.
		 */
		private static final String[] flags = { "ASC", "DESC", "BASC", "BDESC" };

		public OrderFuncResolver() {
			super("Order", "Order(<Set>, <Value Expression>[, ASC | DESC | BASC | BDESC])", "Arranges members of a set, optionally preserving or breaking the hierarchy.", new String[] { "fxxn", "fxxny", "fxxS", "fxxSy" });
		}

		@Override
		public String[] getReservedWords() {
			return flags;
		}

		@Override
		protected FunDef createFunDef(Exp[] args, int returnCategory, int[] argCategorys) throws OlapException {
			// A missing third argument means ASC. Mapping: ASC gives (false, false), DESC (true,
			// false), BASC (false, true), BDESC (true, true).
			String flag = FuncUtil2.getLiteralArg(args, 2, "ASC", flags);
			return new OrderFunDef(this, returnCategory, argCategorys, flag.endsWith("DESC"), flag.startsWith("B"));
		}
	}
}
