package kd.bos.algo.olap.mdx.type;

/**
 * Static helpers on expression types.
 */
public class TypeUtil {
	/**
	 * Returns the element type of a set type, otherwise the type itself.
	 */
	public static Type stripSetType(Type type) {
		if (type instanceof SetType) {
			return ((SetType) type).getElementType();
		}
		return type;
	}

	/**
	 * Whether an expression of this type can be used as a member: a member, or a hierarchy or
	 * dimension standing for its current member.
	 */
	public static boolean couldBeMember(Type type) {
		// Any other type, including a set or tuple of members, is not accepted.
		return type instanceof MemberType || type instanceof HierarchyType
				|| type instanceof DimensionType;
	}

	/**
	 * Whether two element types can share a set: two tuple types need the same length with
	 * compatible elements, a tuple never mixes with a non-tuple, and two non-tuples always fit.
	 */
	public static boolean isUnionCompatible(Type type1, Type type2) {
		boolean isTuple1 = type1 instanceof TupleType;
		boolean isTuple2 = type2 instanceof TupleType;
		// A tuple of two members and a tuple of three never fit, whatever the members are.
		if (isTuple1 && isTuple2) {
			Type[] types1 = ((TupleType) type1).elementTypes;
			Type[] types2 = ((TupleType) type2).elementTypes;
			if (types1.length != types2.length) {
				return false;
			}
			for (int i = 0; i < types1.length; i++) {
				// Positions are checked pairwise. Non-tuple elements always pass, so lengths and
				// nesting decide.
				if (!isUnionCompatible(types1[i], types2[i])) {
					return false;
				}
			}
			return true;
		}
		// Two non-tuples fit even when they are on different hierarchies.
		return isTuple1 == isTuple2;
	}
}
