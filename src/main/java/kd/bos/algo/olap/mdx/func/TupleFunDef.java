/*
 * Compiles the parenthesis operator that builds a tuple from two or more member expressions. Each
 * argument is compiled into a member calc once, at compile time. Each evaluation then evaluates
 * those calcs in argument order into a new Member array.
 */
package kd.bos.algo.olap.mdx.func;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.Syntax;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractTupleCalc;

/**
 * Definition of the parenthesis operator over two or more members, e.g.
 * <code>([Time].[2020], [Measures].[Sales])</code>, which constructs a tuple.
 */
public class TupleFunDef extends FunDefBase {

	public TupleFunDef(int[] argCategorys) {
		// Registered under the name "()" with parenthesis syntax, so it is written as a bracketed
		// list rather than called by name.
		super("()", "Parenthesis operator constructs a tuple.", Syntax.Parentheses, 10, argCategorys);
	}

	@Override
	public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
		int argCount = call.getArgCount();
		// There is one calc per argument, so the tuple's length and positions match the written
		// argument list exactly.
		final MemberCalc[] memberCalcs = new MemberCalc[argCount];
		for (int i = 0; i < argCount; i++) {
			memberCalcs[i] = compiler.compileMember(call.getArg(i));
		}
		return new AbstractTupleCalc(call, memberCalcs) {
			@Override
			public Member[] evaluateTuple(Evaluator evaluator) throws OlapException {
				// A new array is made on every evaluation, so callers may keep the returned tuple
				// without it being overwritten.
				Member[] members = new Member[memberCalcs.length];
				for (int i = 0; i < memberCalcs.length; i++) {
					members[i] = memberCalcs[i].evaluateMember(evaluator);
				}
				return members;
			}
		};
	}
}
