package kd.bos.algo.olap.mdx;

import kd.bos.algo.olap.util.IntHolder;

/**
 * Decides whether an argument may stand where a function expects a category. Categories: 2
 * dimension, 3 hierarchy, 4 level, 5 logical, 6 member, 7 numeric, 8 set, 9 string, 10 tuple,
 * 11 symbol, 12 cube.
 */
public final class TypeConvertUtil {

	private TypeConvertUtil() {
	}

	/**
	 * True when the argument's category equals the wanted one, or converts to it; a conversion
	 * adds one to the count, so the resolver needing the fewest conversions wins.
	 */
	public static boolean canConvert(Exp arg, int toCategory, IntHolder conversionCount) {
		int fromCategory = arg.getCategory();
		// An exact match adds nothing to the count, so it beats any conversion.
		if (fromCategory == toCategory) {
			return true;
		}
		if (isConvertible(fromCategory, toCategory)) {
			// Each converted argument adds one, e.g. two converted arguments give this resolver a
			// count of 2.
			conversionCount.value++;
			return true;
		}
		return false;
	}

	/**
	 * The implicit conversions. A member never becomes a set (the member forms of "*" and "-"
	 * would be unreachable) and a member never becomes a string (a member sum would match
	 * number and string addition equally).
	 */
	private static boolean isConvertible(int fromCategory, int toCategory) {
		// Only single steps are taken: a dimension becomes a member, but never a number through
		// its member.
		switch (toCategory) {
		case 3:
			// a dimension stands for its default hierarchy
			return fromCategory == 2;
		case 6:
			// a dimension or hierarchy stands for its current member
			return fromCategory == 2 || fromCategory == 3;
		case 7:
			// a member or tuple stands for the value of its cell
			return fromCategory == 6 || fromCategory == 10;
		case 9:
			// a number is written as text
			return fromCategory == 7;
		case 10:
			// a member is a tuple of one
			return fromCategory == 6;
		default:
			return false;
		}
	}
}
