/*
 * Defines Descendants. The Resolver chooses a FunDef from the argument count and the flag literal.
 * The one-argument form goes to SimpleDescendantsFunDef. Every other form decodes its flag into
 * the self, before and after booleans kept here. compileCall then compiles the member, plus either
 * a level or a numeric-literal distance, into a DescendantsCalc that applies those booleans.
 */
package kd.bos.algo.olap.mdx.func;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDef;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.FuncResolver;
import kd.bos.algo.olap.mdx.Literal;
import kd.bos.algo.olap.mdx.MultiFuncResolver;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.LevelCalc;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.DescendantsCalc;

/**
 * Definition of <code>Descendants(&lt;Member&gt;[, &lt;Level&gt;|&lt;Distance&gt;[, &lt;Desc_flags&gt;]])</code>.
 * The flag (SELF when omitted) says which of the members above, at and below the level or
 * distance are returned.
 */
public class DescendantsFunDef extends FunDefBase {
	/**
	 * True when members at the target level or distance are returned.
	 */
	private final boolean self;
	/**
	 * True when members between the member and the target are returned.
	 */
	private final boolean before;
	/**
	 * True when members below the target are returned.
	 */
	private final boolean after;

	public DescendantsFunDef(FuncResolver resolver, int returnCategory, int[] argCategorys, boolean self, boolean before, boolean after) {
		super(resolver, returnCategory, argCategorys);
		this.self = self;
		this.before = before;
		this.after = after;
	}

	@Override
	public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
		MemberCalc memberCalc = compiler.compileMember(call.getArg(0));
		LevelCalc levelCalc = null;
		boolean depthSpecified = false;
		int depth = 0;
		// Category 4 is a level; the signatures allow only a numeric distance (7) otherwise.
		if (getArgCategorys()[1] == 4) {
			levelCalc = compiler.compileLevel(call.getArg(1));
		} else {
			// The distance is fixed when the call is compiled, so it must be a number literal.
			Exp distance = call.getArg(1);
			if (!(distance instanceof Literal) || !(((Literal) distance).getValueObject() instanceof Number)) {
				throw new OlapException("Descendants distance must be a numeric literal: " + distance.toMdx());
			}
			// depthSpecified tells DescendantsCalc that the distance form was used, because depth
			// 0 is also a valid distance.
			depthSpecified = true;
			depth = ((Literal) distance).intValue();
		}
		return new DescendantsCalc(call, memberCalc, levelCalc, self, before, after, depthSpecified, depth);
	}

	/**
	 * Resolves the Descendants forms; the one-argument form is the member with all its
	 * descendants.
	 */
	public static class Resolver extends MultiFuncResolver {
		/**
		 * The flag names are also reported as reserved words, so they can be written bare in a
		 * call.
		 */
		private static final String[] flags = { "SELF", "AFTER", "BEFORE", "BEFORE_AND_AFTER", "SELF_AND_AFTER", "SELF_AND_BEFORE", "SELF_BEFORE_AFTER" };

		public Resolver() {
			// Read through FuncUtil2's decoding, "fxmly" is a function returning a set, taking a
			// member, a level and a symbol; "fxmny" has a numeric distance in place of the level.
			super("Descendants", "Descendants(<Member>[, <Level>|<Distance>[, <Desc_flags>]])", "Returns the set of descendants of a member at a specified level or distance, optionally including or excluding descendants in other levels.", new String[] { "fxm", "fxml", "fxmly", "fxmn", "fxmny" });
		}

		@Override
		public String[] getReservedWords() {
			return flags;
		}

		@Override
		protected FunDef createFunDef(Exp[] args, int returnCategory, int[] argCategorys) throws OlapException {
			if (args.length == 1) {
				return new SimpleDescendantsFunDef(this, returnCategory, argCategorys, true);
			}
			// The third argument is matched ignoring case and defaults to "SELF"; any other value
			// throws.
			String flag = FuncUtil2.getLiteralArg(args, 2, "SELF", flags);
			// For example, "SELF_AND_AFTER" gives self and after; "BEFORE_AND_AFTER" gives before
			// and after without self; "SELF_BEFORE_AFTER" sets all three.
			boolean self = flag.startsWith("SELF");
			boolean before = flag.indexOf("BEFORE") >= 0;
			boolean after = flag.indexOf("AFTER") >= 0;
			return new DescendantsFunDef(this, returnCategory, argCategorys, self, before, after);
		}
	}
}
