/*
 * Compiles Intersect by compiling both set arguments to list calcs. It hands them to
 * IntersectCalc, which does the intersection, together with the ALL flag that was chosen when the
 * resolver created this definition.
 */
package kd.bos.algo.olap.mdx.func;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.FuncResolver;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.IntersectCalc;

/**
 * Definition of the <code>Intersect(&lt;Set1&gt;, &lt;Set2&gt;[, ALL])</code> function; the ALL
 * flag is fixed by the resolver.
 */
public class IntersectFunDef extends FunDefBase {
	/**
	 * Fixed per definition, so a call with ALL and a call without it are bound to different
	 * instances.
	 */
	private final boolean all;

	public IntersectFunDef(FuncResolver resolver, int returnCategory, int[] argCategorys, boolean all) {
		super(resolver, returnCategory, argCategorys);
		this.all = all;
	}

	@Override
	public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
		ListCalc listCalc0 = compiler.compileList(call.getArg(0));
		ListCalc listCalc1 = compiler.compileList(call.getArg(1));
		return new IntersectCalc(call, listCalc0, listCalc1, all);
	}
}
