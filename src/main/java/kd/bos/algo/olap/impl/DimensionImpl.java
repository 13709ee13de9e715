package kd.bos.algo.olap.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapElement;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.SchemaReader;
import kd.bos.algo.olap.util.Pair;
import kd.bos.algo.olap.util.UniqueNameUtil;

/**
 * A dimension with its hierarchies and every member, keyed by global order. Global orders run on
 * across hierarchies; after rebuildMembers the real (non-fake) members are renumbered 0..n-1 and
 * fake members get -1.
 */
public class DimensionImpl extends CubeElementBase implements Dimension {
	private static final long serialVersionUID = -3318946505216837465L;

	/**
	 * -1 measure, 0 standard, 1 time.
	 */
	byte dimensionType;

	HierarchyImpl[] hies;

	/**
	 * Sorted by key, so iteration follows the global order.
	 */
	Map<Integer, Member> mapOrderToMember = new TreeMap<Integer, Member>();

	int memberCount;

	boolean isParentChildren;

	/**
	 * Number of non-fake members after rebuildMembers; 0 before.
	 */
	private int realMemberCount;

	private boolean hasWeight;

	private boolean hasDisableAgg;

	private LinkedHashSet<MemberImpl> calcMembersOfAll = new LinkedHashSet<MemberImpl>();

	private LinkedHashSet<MemberImpl> calcMembersOfLeaf = new LinkedHashSet<MemberImpl>();

	private LinkedHashSet<MemberImpl> calcMembersOfNotLeaf = new LinkedHashSet<MemberImpl>();

	private transient String uniqueName;

	private transient CubeOrdinal cubeOrdinal;

	/**
	 * The position found for one cube; final fields so that a reader on another thread sees both.
	 */
	private static final class CubeOrdinal {
		final Cube cube;
		final int ordinal;

		CubeOrdinal(Cube cube, int ordinal) {
			this.cube = cube;
			this.ordinal = ordinal;
		}
	}

	public DimensionImpl() {
	}

	public Hierarchy[] getHierarchies() {
		return hies;
	}

	/**
	 * Matches the hierarchy's sub name, or its name when it has none, in any case.
	 */
	public Hierarchy getHierarchy(String name) {
		for (int i = 0; i < hies.length; i++) {
			// A hierarchy with a sub name is matched only by that sub name, never by its name.
			String n = hies[i].getSubName() != null ? hies[i].getSubName() : hies[i].getName();
			if (name.equalsIgnoreCase(n)) {
				return hies[i];
			}
		}
		return null;
	}

	public Hierarchy getDefaultHierarchy() {
		// Assumes at least one hierarchy; hies[0] is the default.
		return hies[0];
	}

	public Hierarchy getHierarchy() {
		return hies[0];
	}

	public Dimension getDimension() {
		return this;
	}

	public byte getDimensionType() {
		return dimensionType;
	}

	public boolean isMeasureDimension() {
		return dimensionType == Dimension.MEASURE;
	}

	public boolean isTimeDimension() {
		return dimensionType == Dimension.TIME;
	}

	public boolean isParentChildrenDimension() {
		return isParentChildren;
	}

	public String getUniqueName() {
		if (uniqueName == null) {
			uniqueName = UniqueNameUtil.makeUniqueName(getName());
		}
		return uniqueName;
	}

	/**
	 * A hierarchy whose sub name matches, else a level or member of the default hierarchy; null
	 * when nothing matches.
	 */
	public OlapElement lookupChild(SchemaReader schemaReader, String name) throws OlapException {
		for (int i = 0; i < hies.length; i++) {
			if (hies[i].getSubName() != null && hies[i].getSubName().equalsIgnoreCase(name)) {
				return hies[i];
			}
		}
		// Hierarchies without a sub name are skipped by the loop above. The name is then resolved
		// within the default hierarchy only.
		return getDefaultHierarchy().lookupChild(schemaReader, name);
	}

	/**
	 * The position in cube.getDimensions(); the measure dimension, which is not there, takes the
	 * slot after the last one.
	 */
	public int getOrdinal(Cube cube) throws OlapException {
		CubeOrdinal co = cubeOrdinal;
		// Only the last cube is remembered. A lookup for another cube recomputes the ordinal and
		// replaces the cached pair.
		if (co != null && co.cube == cube) {
			return co.ordinal;
		}
		Dimension[] dims = cube.getDimensions();
		int ordinal = 0;
		if (isMeasureDimension()) {
			// For a cube with 4 dimensions the measure ordinal is 4, the last slot of an
			// evaluator's members.
			ordinal = dims.length;
		} else {
			// Dimensions are compared by identity, not equals.
			while (ordinal < dims.length && dims[ordinal] != this) {
				ordinal++;
			}
			if (ordinal == dims.length) {
				throw new OlapException("Dimension '" + getName() + "' not found in cube '" + cube.getName() + "'.");
			}
		}
		cubeOrdinal = new CubeOrdinal(cube, ordinal);
		return ordinal;
	}

	/**
	 * The "dependOnDimension" property once it has been resolved to a dimension.
	 */
	public Dimension getDependOnDimension() {
		Object o = getProperty("dependOnDimension");
		return o instanceof Dimension ? (Dimension) o : null;
	}

	public boolean hasWeight() {
		return hasWeight;
	}

	public void setHasWeight(boolean weight) {
		this.hasWeight = weight;
	}

	public boolean hasDisableAgg() {
		return hasDisableAgg;
	}

	public void setHasDisableAgg(boolean disableAgg) {
		this.hasDisableAgg = disableAgg;
	}

	public int getMemberCount() {
		return memberCount;
	}

	public int getRealMemberCount() {
		return realMemberCount;
	}

	public int getRealOrOriginMemberCount() {
		// Falls back to memberCount before rebuildMembers, and also when every member is fake.
		return realMemberCount > 0 ? realMemberCount : memberCount;
	}

	/**
	 * Every member in global order, including the all member and inner members.
	 */
	public Iterator<Member> memberIterator() {
		return mapOrderToMember.values().iterator();
	}

	public Iterator<Member> leafMemberIterator() {
		return new LeafMemberIterator(memberIterator());
	}

	/**
	 * The first member in global order with this name, or null.
	 */
	public Member getMemberByName(String name) {
		Iterator<Member> iter = memberIterator();
		while (iter.hasNext()) {
			Member m = iter.next();
			// The comparison is case-sensitive, unlike getHierarchy, and scans every member.
			if (name.equals(m.getName())) {
				return m;
			}
		}
		return null;
	}

	public boolean hasCalcMembers() {
		return !calcMembersOfAll.isEmpty() || !calcMembersOfLeaf.isEmpty() || !calcMembersOfNotLeaf.isEmpty();
	}

	public void putCalcMemberOfAll(MemberImpl member) {
		calcMembersOfAll.add(member);
	}

	public void putCalcMemberOfLeaf(MemberImpl member) {
		calcMembersOfLeaf.add(member);
	}

	public void putCalcMemberOfNotLeaf(MemberImpl member) {
		calcMembersOfNotLeaf.add(member);
	}

	/**
	 * Members whose calc applies to leaves: those for leaves and those for all; null when there
	 * are none.
	 */
	public Set<MemberImpl> getCalcMembersOfLeaf() {
		// Leaf calcs come before all-member calcs, and a member in both sets appears once. A new
		// set is built on each call.
		LinkedHashSet<MemberImpl> set = new LinkedHashSet<MemberImpl>(calcMembersOfLeaf);
		set.addAll(calcMembersOfAll);
		return set.isEmpty() ? null : set;
	}

	private Set<MemberImpl> getCalcMembers() {
		LinkedHashSet<MemberImpl> set = new LinkedHashSet<MemberImpl>(calcMembersOfAll);
		set.addAll(calcMembersOfLeaf);
		set.addAll(calcMembersOfNotLeaf);
		return set;
	}

	/**
	 * Marks every member named by a scope of a scoped calc as in scope, so that trimming keeps it
	 * even without data.
	 */
	public void markScopeMembers(Evaluator evaluator) {
		for (MemberImpl calcMember : getCalcMembers()) {
			List<ScopedCalc> scs = calcMember.getScopedCalcList();
			if (scs == null) {
				continue;
			}
			for (ScopedCalc sc : scs) {
				for (Pair<String, String> p : sc.scope.getMemberExpressions()) {
					// Every member the expression yields is cast to MemberImpl.
					for (Member m : evaluateScope(evaluator, p.getValue1())) {
						((MemberImpl) m).setInScope(true);
					}
				}
			}
		}
	}

	/**
	 * Drops fake members: each hierarchy builds its real children, then the real members are
	 * renumbered 0..n-1 in their old order and fake members get global order -1. memberCount
	 * keeps the count from before.
	 */
	public void rebuildMembers() {
		for (int i = 0; i < hies.length; i++) {
			// Real children are built before any global order changes.
			hies[i].buildRealChildren();
			// Reset here because the loop below counts each hierarchy's real members again.
			hies[i].realMemberCount = 0;
		}
		Map<Integer, Member> map = new TreeMap<Integer, Member>();
		int n = 0;
		// The old map is walked in key order, so real members keep their relative order. For
		// example, orders 0,1,2,3 with 1 fake become 0,-1,1,2.
		for (Member m : mapOrderToMember.values()) {
			MemberImpl member = (MemberImpl) m;
			if (member.isFake()) {
				member.globalOrder = -1;
			} else {
				member.globalOrder = n;
				map.put(n, member);
				n++;
				((HierarchyImpl) member.getHierarchy()).realMemberCount++;
			}
		}
		// The map is replaced only after the loop, never while it is being iterated.
		mapOrderToMember = map;
		realMemberCount = n;
	}

	/**
	 * One index per scoped calc of this dimension's calc members, holding every combination of
	 * the scope's members and all their roll-ups; null when there is no scoped calc.
	 */
	public BBFilterIndexes buildScopeIndexes(Evaluator evaluator) {
		Cube cube = evaluator.getCube();
		BBFilterIndexes indexes = null;
		for (MemberImpl calcMember : getCalcMembers()) {
			List<ScopedCalc> scs = calcMember.getScopedCalcList();
			if (scs == null) {
				continue;
			}
			for (ScopedCalc sc : scs) {
				List<Pair<String, String>> pairs = sc.scope.getMemberExpressions();
				// A scope without pairs applies nowhere.
				if (pairs.isEmpty()) {
					continue;
				}
				DimensionImpl[] dims = new DimensionImpl[pairs.size()];
				List[] dimMembers = new List[pairs.size()];
				for (int i = 0; i < dims.length; i++) {
					// getValue0 is the dimension name and getValue1 the member expression.
					dims[i] = (DimensionImpl) cube.getDimension(pairs.get(i).getValue0());
					dimMembers[i] = evaluateScope(evaluator, pairs.get(i).getValue1());
				}
				BBFilterIndex index = new BBFilterIndex(cube, dims);
				// This takes the Cartesian product of the member lists. Lists of 3 and 4 members
				// give 12 tuples, and an empty list gives none.
				addProduct(index, dimMembers, new Member[dims.length], 0);
				// Created lazily, so a null result means no scoped calc had pairs.
				if (indexes == null) {
					indexes = new BBFilterIndexes();
				}
				indexes.addIndex(index);
			}
		}
		return indexes;
	}

	private static void addProduct(BBFilterIndex index, List[] dimMembers, Member[] tuple, int i) {
		if (i == tuple.length) {
			// The tuple array is reused for every combination, so each call gets its own copy.
			MemberScopeIndex.buildBB(index, tuple.clone());
			return;
		}
		for (Object m : dimMembers[i]) {
			tuple[i] = (Member) m;
			addProduct(index, dimMembers, tuple, i + 1);
		}
	}

	/**
	 * The members a scope expression gives: a member list or a single member.
	 */
	private static List<Member> evaluateScope(Evaluator evaluator, String expression) {
		EvaluateContext ec = evaluator.getContext();
		Exp exp = ec.parseExpression(expression, true);
		Object value = ec.compileExpression(exp, false).evaluate(evaluator);
		List<Member> members = new ArrayList<Member>();
		// Any other result, such as null or a scalar, gives an empty list.
		if (value instanceof IList) {
			Iterator iter = ((IList) value).iterator();
			while (iter.hasNext()) {
				members.add((Member) iter.next());
			}
		} else if (value instanceof Member) {
			members.add((Member) value);
		}
		return members;
	}
}
