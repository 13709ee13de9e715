/*
 * Compiles CoalesceEmpty. Every argument is compiled as a BigDecimal calc when the return category
 * is 7, and as a string calc otherwise. The calcs are wrapped in an anonymous calc that tries them
 * in order.
 */
package kd.bos.algo.olap.mdx.func;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.FuncResolver;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.impl.AbstractCalc;
import kd.bos.algo.olap.util.Util;

/**
 * Definition of <code>CoalesceEmpty(&lt;Value Expression&gt;[, &lt;Value Expression&gt;]...)</code>
 * for a numeric (7) or a string (9) result.
 */
public class CoalesceEmptyFunDef extends FunDefBase {

	public CoalesceEmptyFunDef(FuncResolver resolver, int returnCategory, int[] argCategorys) {
		super(resolver, returnCategory, argCategorys);
	}

	@Override
	public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
		final Calc[] calcs = new Calc[call.getArgCount()];
		for (int i = 0; i < calcs.length; i++) {
			// The return category alone decides how every argument is compiled, so a numeric
			// CoalesceEmpty compiles a string argument as a number as well.
			calcs[i] = getReturnCategory() == 7 ? compiler.compileBigDecimal(call.getArg(i)) : compiler.compileString(call.getArg(i));
		}
		return new AbstractCalc(call) {
			/**
			 * The first value that is not empty; later arguments are not evaluated.
			 */
			@Override
			public Object evaluate(Evaluator evaluator) throws OlapException {
				for (int i = 0; i < calcs.length; i++) {
					Object value = calcs[i].evaluate(evaluator);
					// Both null and Util.nullValue count as empty, so either one moves on to the
					// next argument.
					if (value != null && value != Util.nullValue) {
						return value;
					}
				}
				// For example, CoalesceEmpty(empty, empty) gives null.
				return null;
			}

			@Override
			public Calc[] getCalcs() {
				// Exposes the argument calcs as this calc's children.
				return calcs;
			}
		};
	}
}
