/*
 * Compiles Member.Properties(name) into a generic calc that evaluates the member and name
 * expressions and returns the named property as the member holds it. The nested resolver accepts
 * only a two-argument method call whose arguments can be converted to the categories 6 and 9. It
 * builds the definition with those categories, and the definition's return category is 9.
 */
package kd.bos.algo.olap.mdx.func;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDef;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.FuncResolver;
import kd.bos.algo.olap.mdx.FuncResolverBase;
import kd.bos.algo.olap.mdx.Syntax;
import kd.bos.algo.olap.mdx.TypeConvertUtil;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.StringCalc;
import kd.bos.algo.olap.mdx.calc.impl.GenericCalc;
import kd.bos.algo.olap.util.IntHolder;

/**
 * Definition of <code>&lt;Member&gt;.Properties(&lt;String Expression&gt;)</code>, which reads a
 * member property by name. The value is returned as the member holds it.
 */
public class PropertiesFunDef extends FunDefBase {

	private PropertiesFunDef(FuncResolver resolver, int[] argCategorys) {
		super(resolver, 9, argCategorys);
	}

	@Override
	public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
		final MemberCalc memberCalc = compiler.compileMember(call.getArg(0));
		final StringCalc nameCalc = compiler.compileString(call.getArg(1));
		final Calc[] calcs = new Calc[] { memberCalc, nameCalc };
		// GenericCalc is built from the call alone, so the child calcs are exposed by overriding
		// getCalcs to return the array held in calcs.
		return new GenericCalc(call) {
			@Override
			public Object evaluate(Evaluator evaluator) throws OlapException {
				Member member = memberCalc.evaluateMember(evaluator);
				// A null member, or one flagged as null, yields null before the name expression is
				// evaluated, so no property lookup is made on it.
				if (member == null || member.isNull()) {
					return null;
				}
				return member.getProperty(nameCalc.evaluateString(evaluator));
			}

			@Override
			public Calc[] getCalcs() {
				return calcs;
			}
		};
	}

	/**
	 * Resolves <code>Properties</code> called as a method on a member with one string argument.
	 */
	public static class Resolver extends FuncResolverBase {
		public Resolver() {
			super("Properties", "<Member>.Properties(<String Expression>)", "Returns the value of a member property.", Syntax.Method);
		}

		@Override
		public FunDef resolve(Exp[] args, IntHolder conversionCount) throws OlapException {
			// The same conversionCount holder goes to both checks, and the second check runs only
			// when the first succeeds. A null return means the arguments do not match this form.
			if (args.length == 2 && TypeConvertUtil.canConvert(args[0], 6, conversionCount) && TypeConvertUtil.canConvert(args[1], 9, conversionCount)) {
				return new PropertiesFunDef(this, new int[] { 6, 9 });
			}
			return null;
		}
	}
}
