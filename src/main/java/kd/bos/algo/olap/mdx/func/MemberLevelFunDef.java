/*
 * Compiles Member.Level into a level calc that evaluates the member argument on each call and
 * returns the level the member sits at.
 */
package kd.bos.algo.olap.mdx.func;

import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractLevelCalc;

/**
 * Definition of the <code>&lt;Member&gt;.Level</code> property.
 */
public class MemberLevelFunDef extends FunDefBase {
	/**
	 * The one shared definition; the private constructor keeps it the only instance.
	 */
	static final MemberLevelFunDef instance = new MemberLevelFunDef();

	private MemberLevelFunDef() {
		super("Level", "<Member>.Level", "Returns the level of a member.", "plm");
	}

	@Override
	public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
		final MemberCalc memberCalc = compiler.compileMember(call.getArg(0));
		return new AbstractLevelCalc(call, new Calc[] { memberCalc }) {
			@Override
			public Level evaluateLevel(Evaluator evaluator) throws OlapException {
				// The level comes from the member evaluated now, so it varies with the evaluator's
				// context rather than being fixed at compile time.
				return memberCalc.evaluateMember(evaluator).getLevel();
			}
		};
	}
}
