package kd.bos.algo.olap.mdx.func;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.ExpResolver;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDef;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.FuncResolver;
import kd.bos.algo.olap.mdx.MultiFuncResolver;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.XtdCalc;
import kd.bos.algo.olap.mdx.type.MemberType;
import kd.bos.algo.olap.mdx.type.SetType;
import kd.bos.algo.olap.mdx.type.Type;

/**
 * Definition of the PeriodsToDate shortcuts Ytd, Qtd, Mtd and Wtd: the periods from the start of
 * the year (quarter, month, week) up to the member, or up to the current member of the time
 * dimension when no member is given.
 */
public class XtdFunDef extends FunDefBase {
	/**
	 * The level type of the periods counted from, compared with Level.getLevelType().
	 */
	private final byte levelType;

	public XtdFunDef(FuncResolver resolver, int returnCategory, int[] argCategorys, byte levelType) {
		super(resolver, returnCategory, argCategorys);
		this.levelType = levelType;
	}

	@Override
	public Type getResultType(ExpResolver resolver, Exp[] args) throws OlapException {
		// With no argument, the result is a set of members of the time dimension's default
		// hierarchy.
		if (args.length == 0) {
			Hierarchy hierarchy = getTimeDimension(resolver).getDefaultHierarchy();
			return new SetType(new MemberType(hierarchy, null, null));
		}
		return super.getResultType(resolver, args);
	}

	@Override
	public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
		// If the argument's type has no known hierarchy, the time dimension's default hierarchy is
		// used, as when there is no argument.
		Hierarchy hierarchy = call.getArgCount() > 0 ? call.getArg(0).getType().getHierarchy() : null;
		if (hierarchy == null) {
			hierarchy = getTimeDimension(compiler.getResolver()).getDefaultHierarchy();
		}
		// The level of the wanted type (year, quarter, ...) in the member's hierarchy.
		Level level = null;
		Level[] levels = hierarchy.getLevels();
		// When several levels share the type, the first one in hierarchy order is taken.
		for (int i = 0; i < levels.length; i++) {
			if (levels[i].getLevelType() == levelType) {
				level = levels[i];
				break;
			}
		}
		if (level == null) {
			// A hierarchy without such a level fails at compile time rather than at each
			// evaluation.
			throw new OlapException(getName() + " needs a level of type " + levelType + " in hierarchy " + hierarchy.getUniqueName() + ".");
		}
		// When there is no argument, a null member calc is passed along with the level.
		MemberCalc memberCalc = call.getArgCount() > 0 ? compiler.compileMember(call.getArg(0)) : null;
		return new XtdCalc(call, level, memberCalc);
	}

	private Dimension getTimeDimension(ExpResolver resolver) throws OlapException {
		// This is reached only when no hierarchy comes from an argument, and it fails if the cube
		// has no time dimension.
		Dimension timeDimension = resolver.getSchemaReader().getCube().getTimeDimension();
		if (timeDimension == null) {
			throw new OlapException(getName() + " without a member must apply to Time Dimension,but the cube has no Time Dimension.");
		}
		return timeDimension;
	}

	/**
	 * Resolves one shortcut; the level type is that of the periods it starts from.
	 */
	public static class Resolver extends MultiFuncResolver {
		private final byte levelType;

		public Resolver(String name, String signature, String description, String[] signatures, byte levelType) {
			super(name, signature, description, signatures);
			this.levelType = levelType;
		}

		@Override
		protected FunDef createFunDef(Exp[] args, int returnCategory, int[] argCategorys) {
			return new XtdFunDef(this, returnCategory, argCategorys, levelType);
		}
	}
}
