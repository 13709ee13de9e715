/*
 * Implements Dimension.CurrentMember as one shared FunDef. Compiling the call produces a calc that
 * returns the evaluator's context member for the dimension. The dimension is taken from the
 * argument's type when that type carries a hierarchy. Otherwise it is evaluated on each call.
 */
package kd.bos.algo.olap.mdx.func;

import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.DimensionCalc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.DimensionCurrentMemberCalc;

/**
 * Definition of the <code>&lt;Dimension&gt;.CurrentMember</code> property.
 */
public class DimensionCurrentMemberFunDef extends FunDefBase {
	/**
	 * The constructor is private, so this single instance is what gets registered.
	 */
	static final DimensionCurrentMemberFunDef instance = new DimensionCurrentMemberFunDef();

	private DimensionCurrentMemberFunDef() {
		// "pmd" decodes as a property that returns a member and takes a dimension.
		super("CurrentMember", "<Dimension>.CurrentMember", "Returns the current member along a dimension during an iteration.", "pmd");
	}

	@Override
	public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
		// A dimension known from the argument's type is fixed now; otherwise it is evaluated
		// each time.
		Hierarchy hierarchy = call.getArg(0).getType().getHierarchy();
		if (hierarchy != null) {
			return new DimensionCurrentMemberCalc(hierarchy.getDimension());
		}
		// Compiled only when the argument's type names no hierarchy.
		final DimensionCalc dimensionCalc = compiler.compileDimension(call.getArg(0));
		return new AbstractMemberCalc(call, new Calc[] { dimensionCalc }) {
			@Override
			public Member evaluateMember(Evaluator evaluator) throws OlapException {
				// This returns whatever member the evaluator holds for that dimension at
				// evaluation time.
				return evaluator.getContext(dimensionCalc.evaluateDimension(evaluator));
			}
		};
	}
}
