package kd.bos.algo.olap.mdx.func;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.olap.AvgValue;
import kd.bos.algo.olap.CalculatedMember;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.collection.ListFactoryFactory;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.Literal;
import kd.bos.algo.olap.mdx.SchemaReader;
import kd.bos.algo.olap.mdx.Syntax;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.type.TypeUtil;
import kd.bos.algo.olap.util.BreakMemberComparator;
import kd.bos.algo.olap.util.HierarchicalMemberComparator;
import kd.bos.algo.olap.util.HierarchizeArrayComparator;
import kd.bos.algo.olap.util.HierarchizeComparator;
import kd.bos.algo.olap.util.ObjectComparator;
import kd.bos.algo.olap.util.Util;

/**
 * Static helpers of the function library: flag decoding for signatures, literal arguments,
 * hierarchical ordering, aggregates, time navigation and non-empty filters.
 */
public final class FuncUtil2 {

	private FuncUtil2() {
	}

	// ~ Signature flags ========================================================

	/**
	 * Char 0 of a flag string: f Function, p Property, m Method, i Infix, P Prefix.
	 */
	public static Syntax decodeSyntacticType(String flags) {
		// An empty flag string throws StringIndexOutOfBoundsException here.
		char c = flags.charAt(0);
		switch (c) {
		case 'f':
			return Syntax.Function;
		case 'p':
			return Syntax.Property;
		case 'm':
			return Syntax.Method;
		case 'i':
			return Syntax.Infix;
		case 'P':
			return Syntax.Prefix;
		default:
			throw new OlapException("Unknown syntax code '" + c + "' in signature '" + flags + "'");
		}
	}

	/**
	 * Char 1 of a flag string is the return category.
	 */
	public static int decodeReturnCategory(String flags) {
		return decodeCategory(flags, 1);
	}

	/**
	 * Chars 2.. of a flag string are the argument categories, e.g. "fxmb" gives {6, 5}.
	 */
	public static int[] decodeArgCategory(String flags) {
		// The first two characters are syntax and return category. A string of length 2 gives no
		// arguments, and a shorter one throws NegativeArraySizeException.
		int[] categorys = new int[flags.length() - 2];
		for (int i = 0; i < categorys.length; i++) {
			categorys[i] = decodeCategory(flags, i + 2);
		}
		return categorys;
	}

	private static int decodeCategory(String flags, int offset) {
		// Codes are case-sensitive: 'S' is string, while 's' is unknown and throws.
		char c = flags.charAt(offset);
		switch (c) {
		case 'd':
			return 2; // dimension
		case 'h':
			return 3; // hierarchy
		case 'l':
			return 4; // level
		case 'b':
			return 5; // logical
		case 'm':
			return 6; // member
		case 'n':
			return 7; // numeric
		case 'x':
			return 8; // set
		case 'S':
			return 9; // string
		case 't':
			return 10; // tuple
		case 'y':
			return 11; // symbol
		default:
			throw new OlapException("Unknown category code '" + c + "' in signature '" + flags + "'");
		}
	}

	/**
	 * Reads a symbol argument. A missing argument gives defaultValue; otherwise the entry of
	 * allowed that matches the symbol, ignoring case, is returned as written in allowed.
	 */
	public static String getLiteralArg(Exp[] args, int index, String defaultValue, String[] allowed) {
		// A trailing argument that was left out gives the default, e.g. Descendants with two
		// arguments gets SELF.
		if (index >= args.length) {
			return defaultValue;
		}
		Exp arg = args[index];
		// A non-literal argument, a null value, or a name not in allowed all fall through to the
		// exception.
		if (arg instanceof Literal) {
			Object value = ((Literal) arg).getValueObject();
			if (value != null) {
				String s = value.toString();
				for (int i = 0; i < allowed.length; i++) {
					if (allowed[i].equalsIgnoreCase(s)) {
						// e.g. "self_and_after" returns "SELF_AND_AFTER", so callers can test
						// against the canonical spelling.
						return allowed[i];
					}
				}
			}
		}
		throw new OlapException("Allowed values are " + Arrays.toString(allowed) + ", but got " + arg.toMdx() + ".");
	}

	/**
	 * Throws unless both arguments have the same tuple structure.
	 */
	public static void checkCompatible(Exp left, Exp right, String funName) {
		if (!TypeUtil.isUnionCompatible(TypeUtil.stripSetType(left.getType()),
				TypeUtil.stripSetType(right.getType()))) {
			throw new OlapException("Arguments of function '" + funName
					+ "' are not compatible, the tuple structure must be same.");
		}
	}

	// ~ Ordering ===============================================================

	/**
	 * Hierarchical order: an ancestor comes before its descendants (after them when post), other
	 * members follow the order of their branches under the common ancestor.
	 */
	public static int compareHierarchically(Member m1, Member m2, boolean post) {
		// Equal members stop here, because climb expects two distinct members.
		if (Util.equals(m1, m2)) {
			return 0;
		}
		Member[] heads = new Member[2];
		int c = climb(m1, m2, heads);
		if (c != 0) {
			// post reverses only the ancestor/descendant case; members on separate branches keep
			// their order.
			return post ? -c : c;
		}
		return compareSiblings(heads[0], heads[1]);
	}

	/**
	 * Climbs two distinct members of one hierarchy. Returns 1 when m2 is an ancestor of m1, -1
	 * when m1 is an ancestor of m2; otherwise 0, with the two members directly under the common
	 * ancestor (or the two roots) put into heads.
	 */
	private static int climb(Member m1, Member m2, Member[] heads) {
		// The deeper member climbs to the other's depth, stopping early at a root. Meeting the
		// other member on the way means that member is an ancestor.
		while (m1.getDepth() > m2.getDepth()) {
			Member p = m1.getParentMember();
			if (p == null) {
				break;
			}
			if (p.equals(m2)) {
				return 1;
			}
			m1 = p;
		}
		while (m2.getDepth() > m1.getDepth()) {
			Member p = m2.getParentMember();
			if (p == null) {
				break;
			}
			if (p.equals(m1)) {
				return -1;
			}
			m2 = p;
		}
		// At equal depth both climb together until their parents agree. e.g. [2020].[Q3].[Aug]
		// against [2020].[Q1] gives the heads [Q3] and [Q1].
		while (true) {
			Member p1 = m1.getParentMember();
			Member p2 = m2.getParentMember();
			if (p1 == null || p2 == null || p1.equals(p2)) {
				break;
			}
			m1 = p1;
			m2 = p2;
		}
		heads[0] = m1;
		heads[1] = m2;
		return 0;
	}

	/**
	 * Siblings compare by ordinal; a calculated member uses its ordinal2, which places it by
	 * memberBefore/memberAfter or else after the stored members.
	 */
	private static int compareSiblings(Member m1, Member m2) {
		double o1 = m1 instanceof CalculatedMember ? ((CalculatedMember) m1).getOrdinal2() : m1.getOrdinal();
		double o2 = m2 instanceof CalculatedMember ? ((CalculatedMember) m2).getOrdinal2() : m2.getOrdinal();
		return Double.compare(o1, o2);
	}

	/**
	 * Sorts a list of members or tuples into hierarchical order, in place.
	 */
	public static void hierarchize(IList list, boolean post) {
		if (list.size() <= 1) {
			return;
		}
		// The first element decides between members and tuples, and for tuples its arity is used
		// for every element.
		Object first = list.getFirst();
		if (first instanceof Member) {
			list.sort(new HierarchizeComparator(post));
		} else {
			list.sort(new HierarchizeArrayComparator(Util.getArity(first), post));
		}
	}

	/**
	 * Sorts a list of members or tuples in place by the value of expCalc. With breakHierarchy the
	 * value alone decides; otherwise the hierarchy is kept and only siblings are ordered by value.
	 */
	public static void sort(Evaluator evaluator, IList list, Calc expCalc, boolean desc, boolean breakHierarchy) {
		if (list.size() <= 1) {
			return;
		}
		// Values are evaluated on a pushed evaluator, so the caller's context is left as it was.
		Evaluator ev = evaluator.push();
		if (list.getFirst() instanceof Member) {
			Map<Object, Object> values = new HashMap<Object, Object>();
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				Member m = (Member) iter.next();
				// without breaking the hierarchy the ancestors are compared as well
				for (; m != null && !values.containsKey(m); m = breakHierarchy ? null : m.getParentMember()) {
					ev.setContext(m);
					values.put(m, expCalc.evaluate(ev));
				}
			}
			if (breakHierarchy) {
				list.sort(new BreakMemberComparator(values, desc));
			} else {
				list.sort(new HierarchicalMemberComparator(values, desc));
			}
		} else {
			// Tuple values are evaluated while sorting and cached per tuple by the comparator.
			list.sort(new TupleValueComparator(ev, expCalc, desc, breakHierarchy));
		}
	}

	/**
	 * Orders tuples by value. Keeping the hierarchy, the first differing position decides: an
	 * ancestor comes first, branches under the common ancestor are ordered by the value of the
	 * tuple prefix ending in the branch, ties by ordinal.
	 */
	private static final class TupleValueComparator implements ObjectComparator {
		private final Evaluator evaluator;
		private final Calc calc;
		private final boolean desc;
		private final boolean breakHierarchy;
		private final Map<MemberDistinctHelper, Object> values = new HashMap<MemberDistinctHelper, Object>();

		TupleValueComparator(Evaluator evaluator, Calc calc, boolean desc, boolean breakHierarchy) {
			this.evaluator = evaluator;
			this.calc = calc;
			this.desc = desc;
			this.breakHierarchy = breakHierarchy;
		}

		public int compare(Object o1, Object o2) {
			Member[] a1 = (Member[]) o1;
			Member[] a2 = (Member[]) o2;
			if (breakHierarchy) {
				// Breaking the hierarchy, only values decide and equal values compare as 0.
				return compareValues(a1, a2);
			}
			for (int i = 0; i < a1.length; i++) {
				if (Util.equals(a1[i], a2[i])) {
					continue;
				}
				Member[] heads = new Member[2];
				int c = climb(a1[i], a2[i], heads);
				if (c != 0) {
					// desc does not reverse this case: an ancestor comes first either way.
					return c;
				}
				// Positions before i are equal, so both prefixes can be copied from a1; they
				// differ only at position i.
				Member[] t1 = Arrays.copyOf(a1, i + 1);
				Member[] t2 = Arrays.copyOf(a1, i + 1);
				t1[i] = heads[0];
				t2[i] = heads[1];
				c = compareValues(t1, t2);
				// Equal values fall back to sibling order, which desc does not reverse.
				return c != 0 ? c : compareSiblings(heads[0], heads[1]);
			}
			return 0;
		}

		private int compareValues(Member[] t1, Member[] t2) {
			int c = Util.compareValues(valueOf(t1), valueOf(t2));
			return desc ? -c : c;
		}

		private Object valueOf(Member[] tuple) {
			// Values are cached per tuple, so each prefix or tuple is evaluated at most once per
			// comparator.
			MemberDistinctHelper key = new MemberDistinctHelper(tuple);
			if (values.containsKey(key)) {
				return values.get(key);
			}
			// a fresh context each time, since a prefix leaves the other positions untouched
			Evaluator ev = evaluator.push();
			ev.setContext(tuple);
			Object value = calc.evaluate(ev);
			values.put(key, value);
			return value;
		}
	}

	// ~ Aggregates =============================================================

	private static boolean isEmpty(Object value) {
		return value == null || value == Util.nullValue;
	}

	/**
	 * Sum of the non-empty values; null when there are none.
	 */
	public static Object sum(Evaluator evaluator, IList list, Calc calc) {
		// The context is set on the evaluator passed in, not a pushed one, so afterwards it holds
		// the last element. The same applies to avg and extreme. An empty list, or only empty
		// values, gives null.
		Object sum = null;
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			evaluator.setContext(iter.next());
			Object value = calc.evaluate(evaluator);
			if (!isEmpty(value)) {
				sum = Util.add(sum, value);
			}
		}
		return sum;
	}

	/**
	 * Average over the non-empty values, or over every element when includeEmpty.
	 */
	public static Object avg(Evaluator evaluator, IList list, boolean includeEmpty, Calc calc) {
		AvgValue avg = new AvgValue();
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			evaluator.setContext(iter.next());
			Object value = calc.evaluate(evaluator);
			if (!isEmpty(value)) {
				avg.value = Util.add(avg.value, value);
				avg.count++;
			}
		}
		if (includeEmpty) {
			// With includeEmpty the empty values count as zeros. e.g. 4, empty, 8 average to 6
			// without it and to 4 with it.
			avg.count = list.size();
		}
		// An empty list, or only empty values without includeEmpty, gives null instead of a
		// division by zero.
		if (avg.count == 0) {
			return null;
		}
		return avg.getAvgValue();
	}

	public static Object max(Evaluator evaluator, IList list, Calc calc) {
		return extreme(evaluator, list, calc, true);
	}

	public static Object min(Evaluator evaluator, IList list, Calc calc) {
		return extreme(evaluator, list, calc, false);
	}

	private static Object extreme(Evaluator evaluator, IList list, Calc calc, boolean max) {
		Object result = null;
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			evaluator.setContext(iter.next());
			Object value = calc.evaluate(evaluator);
			if (isEmpty(value)) {
				continue;
			}
			// The first non-empty value seeds the result, and on ties the earlier value is kept.
			if (result == null) {
				result = value;
			} else {
				int c = Util.compareValues(value, result);
				if (max ? c > 0 : c < 0) {
					result = value;
				}
			}
		}
		return result;
	}

	/**
	 * Number of elements, or of elements whose current cell is not empty; always an Integer.
	 */
	public static Object count(Evaluator evaluator, IList list, boolean includeEmpty) {
		if (includeEmpty) {
			// Counting every element needs no evaluation.
			return Integer.valueOf(list.size());
		}
		Evaluator ev = evaluator.push();
		int count = 0;
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			ev.setContext(iter.next());
			// The cell is read in the pushed context, so the caller's evaluator is untouched.
			if (!isEmpty(ev.evaluateCurrent())) {
				count++;
			}
		}
		return Integer.valueOf(count);
	}

	// ~ Navigation =============================================================

	/**
	 * The ancestor distance steps up, continued up to level when one is given; the null member
	 * when there is none.
	 */
	public static Member ancestor(Evaluator evaluator, Member member, int distance, Level level) {
		Member nullMember = member.getHierarchy().getNullMember();
		if (distance < 0) {
			return nullMember;
		}
		Member m = member;
		// The climb ends early at a root, and the null member is returned for that.
		for (int i = 0; i < distance && m != null; i++) {
			m = m.getParentMember();
		}
		// With a level, the climb goes on from the member reached until one on that level.
		// Distance 0 starts from the member itself, and a level below the reached member is never
		// met, which gives the null member.
		if (level != null) {
			while (m != null && !level.equals(m.getLevel())) {
				m = m.getParentMember();
			}
		}
		return m == null ? nullMember : m;
	}

	/**
	 * The members of from's level between from and to, both included, in level order.
	 */
	public static IMemberList memberRange(Evaluator evaluator, Member from, Member to) {
		SchemaReader reader = evaluator.getSchemaReader();
		Iterator iter = reader.getLevelMembers(from.getLevel()).iterator();
		// If to is met before from the two are swapped, e.g. from [Aug] to [Mar] gives
		// [Mar]..[Aug]. If neither is met the order is left as given.
		while (iter.hasNext()) {
			Object m = iter.next();
			if (m.equals(from)) {
				break;
			}
			if (m.equals(to)) {
				// the range is read forward from its first member
				to = from;
				from = (Member) m;
				break;
			}
		}
		IMemberList list = ListFactoryFactory.getListFactory().createMemberList();
		// The range is read on from's level, so to is expected on the same level.
		reader.getMemberRange(from.getLevel(), from, to, list);
		return list;
	}

	/**
	 * Members of member's level from the first period under member's ancestor at level up to
	 * member, e.g. Ytd([Aug 2020]) = [Jan 2020]..[Aug 2020].
	 */
	public static IMemberList periodsToDate(Evaluator evaluator, Level level, Member member) {
		if (member == null) {
			member = evaluator.getContext(level.getHierarchy().getDimension());
		}
		if (level == null) {
			level = member.getLevel().getParentLevel();
		}
		SchemaReader reader = evaluator.getSchemaReader();
		IMemberList result = ListFactoryFactory.getListFactory().createMemberList();
		Member first;
		// A top-level member has no parent level; its range then starts at the first member of its
		// level.
		if (level == null) {
			// no level above: every period of the level up to member
			first = (Member) reader.getLevelMembers(member.getLevel()).getFirst();
		} else if (level.getDepth() > member.getLevel().getDepth()) {
			// A level below the member has no period containing it, which gives an empty list.
			return result;
		} else if (level.equals(member.getLevel())) {
			// The member's own level gives just the member.
			result.add(member);
			return result;
		} else {
			// Climbing the depth difference with the level lands on the ancestor at that level,
			// e.g. [Aug 2020] with [Year] climbs two steps to [2020].
			first = ancestor(evaluator, member, member.getLevel().getDepth() - level.getDepth(), level);
			if (first.isNull()) {
				return result;
			}
			// From the ancestor the first child is taken at each step down to the member's depth,
			// e.g. [2020], then [Q1], then [Jan]. A childless member on the way gives an empty
			// list.
			while (first.getLevel().getDepth() < member.getLevel().getDepth()) {
				IMemberList children = reader.getMemberChildren(first);
				if (children.isEmpty()) {
					return result;
				}
				first = (Member) children.getFirst();
			}
		}
		return memberRange(evaluator, first, member);
	}

	/**
	 * All members of the hierarchy, depth-first when hierarchize.
	 */
	public static IMemberList getHierarchizeMembers(SchemaReader reader, Hierarchy hierarchy, boolean hierarchize) {
		return reader.getHierarchyMembers(hierarchy, hierarchize);
	}

	/**
	 * Appends the elements of source to target, in order.
	 */
	public static void addAll(IList target, IList source) {
		Iterator iter = source.iterator();
		while (iter.hasNext()) {
			target.add(iter.next());
		}
	}

	// ~ Non-empty filters ======================================================

	/**
	 * Keeps the members that have fact data.
	 */
	public static IMemberList nonFactEmptyMembers(Evaluator evaluator, IMemberList members) {
		IMemberList result = ListFactoryFactory.getListFactory().createMemberList();
		Iterator iter = members.iterator();
		while (iter.hasNext()) {
			Member m = (Member) iter.next();
			// Only the member's own fact data is checked; the evaluator is not used.
			if (m.hasData()) {
				result.add(m);
			}
		}
		return result;
	}

	/**
	 * Keeps each element of set1 for which some element of set2 gives a non-empty cell; with an
	 * empty set2 the element is tested alone.
	 */
	public static IList nonEmptyList(Evaluator evaluator, IList set1, IList set2) {
		// With an empty set2 each element is tested alone, in the current context.
		if (set2.isEmpty()) {
			return nonEmptyListUsingIntelligenceMeasures(evaluator, set1);
		}
		IList result = newListLike(set1);
		Evaluator ev = evaluator.push();
		Iterator iter = set1.iterator();
		while (iter.hasNext()) {
			Object e1 = iter.next();
			ev.setContext(e1);
			boolean nonEmpty = false;
			Iterator iter2 = set2.iterator();
			// The inner loop stops at the first non-empty cell for this element.
			while (!nonEmpty && iter2.hasNext()) {
				ev.setContext(iter2.next());
				nonEmpty = !isEmpty(ev.evaluateCurrent());
			}
			if (nonEmpty) {
				result.add(e1);
			}
		}
		return result;
	}

	/**
	 * Keeps the elements whose cell in the current context is not empty.
	 */
	public static IList nonEmptyListUsingIntelligenceMeasures(Evaluator evaluator, IList list) {
		IList result = newListLike(list);
		Evaluator ev = evaluator.push();
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			Object e = iter.next();
			ev.setContext(e);
			if (!isEmpty(ev.evaluateCurrent())) {
				result.add(e);
			}
		}
		return result;
	}

	/**
	 * A new, empty list of the same kind: a member list for a member list.
	 */
	static IList newListLike(IList list) {
		// A member list stays a member list, so a caller testing for IMemberList sees the same
		// kind as its input.
		if (list instanceof IMemberList) {
			return ListFactoryFactory.getListFactory().createMemberList();
		}
		return ListFactoryFactory.getListFactory().createArrayList();
	}
}
