/*
 * Compiles the Hierarchy.CurrentMember property into a calc that reads the evaluator's current
 * member for the hierarchy's dimension. When the argument's type already names a hierarchy, the
 * dimension is fixed at compile time. Otherwise the hierarchy expression is evaluated on each call
 * and its dimension is looked up then.
 */
package kd.bos.algo.olap.mdx.func;

import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.HierarchyCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.DimensionCurrentMemberCalc;

/**
 * Definition of the <code>&lt;Hierarchy&gt;.CurrentMember</code> property. The evaluator keeps
 * its context by dimension, so this returns the current member of the hierarchy's dimension.
 */
public class HierarchyCurrentMemberFunDef extends FunDefBase {
	static final HierarchyCurrentMemberFunDef instance = new HierarchyCurrentMemberFunDef();

	private HierarchyCurrentMemberFunDef() {
		super("CurrentMember", "<Hierarchy>.CurrentMember", "Returns the current member along a hierarchy during an iteration.", "pmh");
	}

	@Override
	public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
		// A null here means the static type does not fix the hierarchy, so the path below must
		// evaluate it every time.
		Hierarchy hierarchy = call.getArg(0).getType().getHierarchy();
		if (hierarchy != null) {
			return new DimensionCurrentMemberCalc(hierarchy.getDimension());
		}
		final HierarchyCalc hierarchyCalc = compiler.compileHierarchy(call.getArg(0));
		return new AbstractMemberCalc(call, new Calc[] { hierarchyCalc }) {
			@Override
			public Member evaluateMember(Evaluator evaluator) throws OlapException {
				// The context is looked up by dimension, not by hierarchy, the same as in the
				// fixed case above.
				return evaluator.getContext(hierarchyCalc.evaluateHierarchy(evaluator).getDimension());
			}
		};
	}
}
