/*
 * Compiles Hierarchy.Dimension into a dimension calc that evaluates its single hierarchy argument
 * on each call and returns the dimension that contains it. The shared instance is the only one,
 * because the constructor is private.
 */
package kd.bos.algo.olap.mdx.func;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.HierarchyCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractDimensionCalc;

/**
 * Definition of the <code>&lt;Hierarchy&gt;.Dimension</code> property.
 */
public class HierarchyDimensionFunDef extends FunDefBase {
	static final HierarchyDimensionFunDef instance = new HierarchyDimensionFunDef();

	private HierarchyDimensionFunDef() {
		super("Dimension", "<Hierarchy>.Dimension", "Returns the dimension that contains a specified hierarchy.", "pdh");
	}

	@Override
	public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
		final HierarchyCalc hierarchyCalc = compiler.compileHierarchy(call.getArg(0));
		// The hierarchy calc is the only child calc. Nothing is cached, so the dimension is
		// derived again from the hierarchy on every evaluation.
		return new AbstractDimensionCalc(call, new Calc[] { hierarchyCalc }) {
			@Override
			public Dimension evaluateDimension(Evaluator evaluator) throws OlapException {
				return hierarchyCalc.evaluateHierarchy(evaluator).getDimension();
			}
		};
	}
}
