package kd.bos.algo.olap.mdx;

import java.util.ArrayList;
import java.util.HashMap;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.util.IntHolder;

/**
 * Functions added at run time (MetadataAPI.addFunDef). They are keyed like the built-in table,
 * by upper-cased name plus "$" plus syntax, and may be defined at any time. A call that matches
 * none of them gives null, so the caller falls back to the built-in table.
 */
public class UserDefineFunTable {

	/**
	 * Several definitions may share a key; getDef chooses among them.
	 */
	private final HashMap<String, ArrayList<FuncResolver>> mapNameToResolvers = new HashMap<String, ArrayList<FuncResolver>>();

	public UserDefineFunTable() {
	}

	public void define(FunDef funDef) {
		FuncResolver resolver = new SimpleFuncResolver(funDef);
		String key = makeResolverKey(resolver.getName(), resolver.getSyntax());
		ArrayList<FuncResolver> list = mapNameToResolvers.get(key);
		if (list == null) {
			list = new ArrayList<FuncResolver>();
			mapNameToResolvers.put(key, list);
		}
		// A repeated definition is appended, not replaced, so two identical signatures make every
		// call to them ambiguous.
		list.add(resolver);
	}

	private static String makeResolverKey(String name, Syntax syntax) {
		// Names match in any case; the syntax adds its enum name, e.g. "TOPCOUNT$Function".
		return name.toUpperCase() + "$" + syntax;
	}

	/**
	 * Finds the user function for a call whose arguments are resolved: the one needing the
	 * fewest conversions, or null if none matches.
	 *
	 * @throws OlapException if several match equally well
	 */
	public FunDef getDef(FunCall call) throws OlapException {
		ArrayList<FuncResolver> resolvers = mapNameToResolvers.get(makeResolverKey(call.getFunction(), call.getSyntax()));
		if (resolvers == null) {
			return null;
		}
		IntHolder conversionCount = new IntHolder(0);
		int minConversions = Integer.MAX_VALUE;
		int matchCount = 0;
		FunDef matchDef = null;
		for (FuncResolver resolver : resolvers) {
			// Reset for each resolver, since a failed resolve can leave a partial count behind.
			conversionCount.value = 0;
			FunDef def = resolver.resolve(call.getArgs(), conversionCount);
			if (def != null) {
				// A strictly smaller count restarts the tie count; an equal count only adds a tie
				// and keeps the first match found.
				if (conversionCount.value < minConversions) {
					minConversions = conversionCount.value;
					matchCount = 1;
					matchDef = def;
				} else if (conversionCount.value == minConversions) {
					++matchCount;
				}
			}
		}
		// Only a tie at the lowest count fails; ties at a higher count are ignored.
		if (matchCount > 1) {
			throw new FunctionException(
					"function " + call.toMdx() + " is ambiguous, multiple functions matched.");
		}
		return matchDef;
	}
}
