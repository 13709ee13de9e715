package kd.bos.algo.olap.mdx;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.util.IntHolder;
import kd.bos.algo.olap.util.Util;

/**
 * Resolver for a single definition with one fixed signature.
 */
public class SimpleFuncResolver implements FuncResolver {

	private final FunDef funDef;

	public SimpleFuncResolver(FunDef funDef) {
		this.funDef = funDef;
	}

	public String getName() {
		return funDef.getName();
	}

	public String getDescription() {
		return funDef.getDescription();
	}

	public Syntax getSyntax() {
		return funDef.getSyntax();
	}

	public String[] getReservedWords() {
		return Util.emptyStringArray;
	}

	/**
	 * Returns the definition when the argument count matches and every argument converts to its
	 * category, adding the conversions to the count; otherwise null.
	 */
	public FunDef resolve(Exp[] args, IntHolder conversionCount) throws OlapException {
		int[] argCategorys = funDef.getArgCategorys();
		// There are no optional or repeated arguments, so the count must match exactly.
		if (argCategorys.length != args.length) {
			return null;
		}
		// The count may already be raised when a later argument fails; the caller resets it before
		// each resolver.
		for (int i = 0; i < args.length; i++) {
			if (!TypeConvertUtil.canConvert(args[i], argCategorys[i], conversionCount)) {
				return null;
			}
		}
		return funDef;
	}
}
