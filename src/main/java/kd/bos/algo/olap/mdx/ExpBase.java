package kd.bos.algo.olap.mdx;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.type.MemberType;
import kd.bos.algo.olap.mdx.type.SetType;
import kd.bos.algo.olap.mdx.type.Type;

/**
 * Shared defaults for the nodes of the parse tree. The set/member tests read the type, so they
 * are meaningful only once the node is resolved.
 */
public abstract class ExpBase implements Exp {

	private static final long serialVersionUID = -2372954120938174532L;

	/**
	 * Returns the category of each argument, in order.
	 */
	public static int[] getCategorys(Exp[] args) {
		// The result has one entry per argument, in the same order; every argument must be
		// non-null.
		int[] categorys = new int[args.length];
		for (int i = 0; i < args.length; i++) {
			categorys[i] = args[i].getCategory();
		}
		return categorys;
	}

	/**
	 * Appends start, the arguments separated by mid, then end.
	 */
	public static void unparseList(StringBuilder sb, Exp[] args, String start, String mid, String end) {
		sb.append(start);
		for (int i = 0; i < args.length; i++) {
			// No separator goes before the first argument, and an empty array gives only start and
			// end, e.g. "f(" and ")" make "f()".
			if (i > 0) {
				sb.append(mid);
			}
			args[i].unparse(sb);
		}
		sb.append(end);
	}

	public String toMdx() {
		StringBuilder sb = new StringBuilder();
		unparse(sb);
		return sb.toString();
	}

	public abstract Object clone();

	public boolean isSet() {
		// instanceof is false on null, so an untyped, unresolved node is neither a set nor a
		// member.
		return getType() instanceof SetType;
	}

	public boolean isMember() {
		return getType() instanceof MemberType;
	}

	public boolean isElement() {
		return false;
	}

	public boolean isEmptySet() {
		return false;
	}

	/**
	 * An expression depends on a dimension when its type uses it.
	 */
	public boolean dependsOn(Dimension dimension) {
		Type type = getType();
		// An untyped node depends on no dimension.
		return type != null && type.usesDimension(dimension);
	}

	/**
	 * Only resolved nodes compile; an unresolved one, such as a CompoundId, fails here.
	 */
	public Calc compile(ExpCompiler compiler) throws OlapException {
		// The message prints the node with toMdx, so unparse must also work on unresolved nodes.
		throw new OlapException("Expression " + toMdx() + " is not resolved, it can't be compiled.");
	}
}
