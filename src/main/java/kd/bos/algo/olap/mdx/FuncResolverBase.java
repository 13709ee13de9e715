package kd.bos.algo.olap.mdx;

import kd.bos.algo.olap.util.Util;

/**
 * Base of resolvers that match their arguments in code rather than by signature strings (the
 * brace, parenthesis and CASE operators, Value, CoalesceEmpty). The signature text is
 * documentation only and is not kept.
 */
public abstract class FuncResolverBase implements FuncResolver {

	/**
	 * Only the name, description and syntax are kept; a subclass matches the arguments in its own
	 * resolve.
	 */
	private final String name;
	private final String description;
	private final Syntax syntax;

	/**
	 * Signature and description may be null.
	 */
	public FuncResolverBase(String name, String signature, String description, Syntax syntax) {
		this.name = name;
		this.description = description;
		this.syntax = syntax;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Syntax getSyntax() {
		return syntax;
	}

	public String[] getReservedWords() {
		// By default a resolver has no reserved words.
		return Util.emptyStringArray;
	}

	/**
	 * Whether the argument at the index must be a scalar expression; by default none must.
	 */
	public boolean requireScalarExpression(int argIndex) {
		return false;
	}
}
