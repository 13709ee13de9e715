/*
 * Compiles Member.Hierarchy into a hierarchy calc that evaluates the member argument on each call
 * and returns that member's hierarchy.
 */
package kd.bos.algo.olap.mdx.func;

import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractHierarchyCalc;

/**
 * Definition of the <code>&lt;Member&gt;.Hierarchy</code> property.
 */
public class MemberHierarchyFunDef extends FunDefBase {
	/**
	 * The one shared definition; with a private constructor no other instance can be made.
	 */
	static final MemberHierarchyFunDef instance = new MemberHierarchyFunDef();

	private MemberHierarchyFunDef() {
		super("Hierarchy", "<Member>.Hierarchy", "Returns a member's hierarchy.", "phm");
	}

	@Override
	public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
		final MemberCalc memberCalc = compiler.compileMember(call.getArg(0));
		return new AbstractHierarchyCalc(call, new Calc[] { memberCalc }) {
			@Override
			public Hierarchy evaluateHierarchy(Evaluator evaluator) throws OlapException {
				// The member is evaluated in the current context, so the result follows whatever
				// member the argument yields at that moment, even one that changes during an
				// iteration.
				return memberCalc.evaluateMember(evaluator).getHierarchy();
			}
		};
	}
}
