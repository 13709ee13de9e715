/*
 * Builds, once and on first use, a membership test for a named scope. Each (dimension, expression)
 * pair of the scope is evaluated to a set of members, which is kept both as a bitset of global
 * orders and as a member set. build sets noScope when the scope has no pairs or any dimension
 * yields no members. It drops dimensions pinned to a single member and orders the rest
 * largest-first. validate tests a tuple against the bitsets through the cube ordinals in bindexes,
 * and inBBFilter tests the same tuple against a DimMatrix built from the same dimensions in the
 * same order.
 */
package kd.bos.algo.olap.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.util.BitSetFactory;
import kd.bos.algo.olap.util.IntBitSet;
import kd.bos.algo.olap.util.Pair;

public class MemberScopeIndex {
	/**
	 * Set by build when the scope has no pairs or one of its dimensions evaluates to no members;
	 * callers read it directly.
	 */
	public boolean noScope = false;
	
	/**
	 * Cube dimension ordinal of each kept dimension, at the same position as its bitset in
	 * bitSets.
	 */
	private int [] bindexes;   //与BBFilterIndex一致的顺序
	private IntBitSet [] bitSets;   //与BBFilterIndex一致的顺序
	private BBFilterIndex bbFilter;
	/**
	 * Guards build so it runs at most once per instance, including when it returned early.
	 */
	private boolean builded = false;
	private MemberScopeImpl scope;
	private ParentMemberScopeIndex parentScope;
	/**
	 * Stays null until build reaches its end, and inBBFilter answers false while it is null.
	 */
	private DimMatrix dimMatrix = null;
	
	public MemberScopeIndex(MemberScopeImpl scope) {
		this.scope = scope;
	}
	
	public void build(Evaluator evaluator) {
		if (builded)
			return;
		// Set before any work, so a later call does not redo the evaluation after an early return
		// or an exception.
		builded = true;
		if (scope.list.isEmpty()){
			noScope = true;
			return;
		}
		// Every expression is parsed, compiled and evaluated against the evaluator's current
		// context. A result that is neither a member list nor a single member adds nothing, which
		// leaves that dimension empty.
		EvaluateContext ec = evaluator.getContext();
		Cube cube = ec.getSchemaReader().getCube();
		ArrayList<DimInfo> dimInfos = new ArrayList<>();
		for (Pair<String, String> p : scope.list){
			String dimName = p.getValue0();
			// The cube ordinal stored here is what later maps a tuple position to this dimension.
			DimInfo dimInfo = new DimInfo((DimensionImpl)cube.getDimension(dimName),cube.getDimensionOrdinal(dimName));
			dimInfos.add(dimInfo);
			String expression = p.getValue1();
			Exp exp = ec.parseExpression(expression,true);
			Calc calc = ec.compileExpression(exp, false);
			Object value = calc.evaluate(evaluator);
			if (value instanceof IList){
				Iterator<Member> iter = ((IList)value).iterator();
				while (iter.hasNext()){
					MemberImpl member = (MemberImpl)iter.next();
					// Only stored members may enter a scope, so the bitset never holds a
					// calculated member's order.
					if (member.isCalculated())
						throw new OlapException("Calculated member not support in scope: " + member.getUniqueName());
					// Keyed by global order, so validate can test membership with one bit lookup.
					dimInfo.bitSet.set(member.getGlobalOrder());
					member.setHasData(true);
					dimInfo.members.add(member);
				}
			}else if (value instanceof Member){
				MemberImpl member = (MemberImpl)value;
				if (member.isCalculated())
					throw new OlapException("Calculated member not support in scope: " + member.getUniqueName());
				dimInfo.bitSet.set(member.getGlobalOrder());
				member.setHasData(true);
				dimInfo.members.add(member);
			}
		}
		Iterator<DimInfo> iter = dimInfos.iterator();
		while(iter.hasNext()){
			DimInfo dimInfo = iter.next();
			// One empty dimension means no tuple can match. build stops here, before bindexes,
			// bitSets or dimMatrix are assigned.
			if (dimInfo.members.isEmpty()){
				noScope = true;
				return;
			}
			// A dimension that has one member in scope and only one real-or-origin member cannot
			// exclude any tuple, so it is not checked at all.
			if (dimInfo.members.size() == 1 && dimInfo.dim.getRealOrOriginMemberCount() == 1){
				iter.remove();
			}
		}
		// Descending by member count. For example, sizes 3, 10 and 1 end up ordered 10, 3, 1, and
		// validate and inBBFilter walk the dimensions in that order.
		Collections.sort(dimInfos,new Comparator<DimInfo>() {
			public int compare(DimInfo o1, DimInfo o2) {
				return o2.members.size() - o1.members.size();
			}
		});
		
		int size = dimInfos.size();
		DimensionImpl [] dims = new DimensionImpl[size];
		HashSet<Member> [] dimMembers = new HashSet[size];
		bitSets = new IntBitSet[size];
		bindexes = new int[size];
		for (int i=0;i<dims.length;i++){
			DimInfo dimInfo = dimInfos.get(i);
			dims[i] = dimInfo.dim;
			dimMembers[i] = dimInfo.members;
			bitSets[i]= dimInfo.bitSet;
			bindexes[i]= dimInfo.dimOrder;
		}
		this.dimMatrix = new DimMatrix(evaluator.getCube(),dims,dimMembers);
	}
	
	/**
	 * Per-dimension accumulator used only during build. It holds the dimension, its cube ordinal,
	 * and the evaluated members both as a bitset and as a set.
	 */
	private static class DimInfo {
		//采用BBFilter一致的排列
		private DimensionImpl dim;
		private IntBitSet bitSet;
		private int dimOrder;

		private HashSet<Member> members;

		DimInfo(DimensionImpl dim, int dimOrder) {
			this.dim = dim;
			this.dimOrder = dimOrder;
			bitSet = BitSetFactory.createIntBitSet();
			members = new HashSet<Member>();
		}
	}
	
	public BBFilterIndex getBBFilter() {
		return bbFilter;
	}

	public int[] getDimOrdinals() {
		return bindexes;
	}
	
	/**
	 * Returns false until build has completed. After that it is true only when every kept
	 * dimension's member is in scope.
	 */
	public boolean inBBFilter(Member [] members){
		if (dimMatrix != null) {
			return dimMatrix.inBBFilter(members);
		}else{
			return false;
		}
	}
	
	/**
	 * Enumerates every combination of one member per dimension, with members swapped for ancestors
	 * where parentScope substitutes them. Each combination is added together with all its ancestor
	 * combinations.
	 */
	private BBFilterIndex buildIndex(Evaluator evaluator,DimensionImpl [] dims,HashSet<Member> [] dimMembers) {
		BBFilterIndex index = new BBFilterIndex(evaluator.getCube(),dims);
		Member [] members = new Member[dims.length];
		traverse(index,members,dimMembers,0);
		return index;
	}
	
	/**
	 * Depth-first over the positions of the tuple: each candidate is written into members[i], and
	 * the recursion then fills the next position. For example, two dimensions with 3 and 2
	 * candidates give 6 calls to buildBB.
	 */
	private void traverse(BBFilterIndex index,Member [] members,HashSet<Member> [] dimMembers,int i){
		Iterator<Member> iterator = parentScope.getIterator(dimMembers[i],i);
		boolean end = (i == dimMembers.length -1);
		if (end) {
			while(iterator.hasNext()){
				members[i] = iterator.next();		
				buildBB(index,members);
			}
		}else{
			while(iterator.hasNext()){
				members[i] = iterator.next();
				traverse(index,members,dimMembers,i+1);
			}
		}
	}
	
	/**
	 * Adds the tuple, then recurses on each tuple that has one position replaced by that member's
	 * parent, so every ancestor combination ends up in the index. The getRaw checks stop
	 * already-added tuples from being walked again.
	 */
	static void buildBB(BBFilterIndex index,Member...members){
		if (index.getRaw(members)) // 之前已经添加
            return;
		index.addRaw(members);
		for (int i=0;i<members.length;i++){
			Member parent = members[i].getParentMember();
			if (parent != null && !index.getRaw(members,parent,i)) {  //parent之前未添加
				// A fresh array is needed because the caller keeps rewriting its own array for the
				// remaining positions and siblings.
				Member [] members2 = new Member[members.length];
				System.arraycopy(members,0,members2,0,members.length);
				members2[i] = parent;
				buildBB(index,members2);
			}
		}
	}
	
	/**
	 * 返回所有成员是否在范围内
	 * @param ms
	 * @param evaluator
	 * @return
	 */
	public boolean validate(Member [] ms,Evaluator evaluator){
		// Builds lazily with the given evaluator when no build has run yet.
		if (!builded)
			build(evaluator);
		return validate(ms);
	}
	
	public boolean validate(Member [] ms){
		// ms is indexed by cube dimension ordinal. The loop returns false at the first kept
		// dimension whose member's bit is unset, and true when no dimension was kept. It reads
		// bindexes and bitSets, which only a completed build fills.
		for (int i=0;i<bindexes.length;i++){
			if (!bitSets[i].get(ms[bindexes[i]].getGlobalOrder()))
				return false;
		}
		return true;
	}
	/**
	 * @Describe 父成员范围(从范围的第一层向上查询四层) 处理普通成员树过大时的成员范围
	 */
	public static class ParentMemberScopeIndex {
		/**
		 * 包含父类成员
		 */
		private boolean hasParent = false;
		/**
		 * 维度是否包含父类成员
		 */
		private final boolean[] hasParents;
		/**
		 * bb格式中维度的顺序
		 */
		private final int[] dimIndexs;
		/**
		 * 父类维度对应的范围中的成员
		 */
		private final Map<Integer, Integer>[] memberIndex;
		/**
		 * 父类维度对应的范围中的成员
		 */
		private final Set<Member>[] parents;
		/**
		 * Maximum number of parent steps getParentMember climbs.
		 */
		private static final int parentLevel = 4;
		//是否为父成员的阈值
		private static final int parentSize = 10;

		/**
		 * A single buffer that each inBBFilter call overwrites.
		 */
		private final int[] coords;

		/**
		 * A dimension with exactly this name never has its members replaced by ancestors.
		 */
		private static final String IGNORE_DIMS = "BP";
		
		
		/**
		 * Stores each dimension's cube ordinal and decides whether to substitute ancestors. The
		 * count is the real member count, falling back to getMemberCount when that is 0. A count
		 * above parentSize enables substitution, so 11 members do and 10 do not.
		 */
		public ParentMemberScopeIndex(Cube cube,DimensionImpl[] dims) {
			int dimSize = dims.length;
			hasParents = new boolean[dimSize];
			dimIndexs = new int[dimSize];
			memberIndex = new Map[dimSize];
			parents = new Set[dimSize];
			coords = new int[dimSize];
			for (int i = 0, in = dims.length; i < in; i++) {
				DimensionImpl dim = dims[i];
				dimIndexs[i] = dim.getOrdinal(cube);
				int count = dim.getRealMemberCount();
				if (count == 0) {
					count = dim.getMemberCount();
				}
				hasParents[i] = count > parentSize && !IGNORE_DIMS.equals(dim.getName());
				if (hasParents[i]) {
					hasParent = true;
					memberIndex[i] = new HashMap<>(count);
				}
			}
		}

		public boolean isHasParent() {
			return hasParent;
		}

		/**
		 * For a substituted dimension, builds the ancestor set on the first call, records each
		 * member's ancestor along the way, and caches the result. Duplicates collapse, so five
		 * members sharing one ancestor yield a single entry. Later calls return the cache even
		 * when given a different member set.
		 */
		public Iterator<Member> getIterator(HashSet<Member> members,int index){
			if(hasParents[index]){
				if(null==parents[index]){
					Set<Member> memberParents=new LinkedHashSet<>(members.size());
					members.forEach(m->memberParents.add(getParentMember(index,m)));
					parents[index]=memberParents;
				}
				return parents[index].iterator();
			}else{
				return members.iterator();
			}
		}
		/**
		 * Climbs at most parentLevel parents and stops at the topmost member reached. In a chain
		 * root, a, m, the result for m is root; for a member six levels deep it is its fourth
		 * ancestor. memberIndex[dimIndex] exists only for substituted dimensions.
		 */
		public Member getParentMember(int dimIndex,Member member){
			Member last=member;
			Member ancestor=member;
			int i = 0;
			
			while (i < parentLevel) {
				ancestor = ancestor.getParentMember();
				if (ancestor == null) {
					ancestor = last;
					break;
				}
				last = ancestor;
				i++;
			}
			memberIndex[dimIndex].put(member.getGlobalOrder(), ancestor.getGlobalOrder());
			return ancestor;
		}

		public boolean inBBFilter(Member[] members, BBFilterIndex bbFilter) {
			for (int i = 0; i < dimIndexs.length; i++) {
				int dimIndex = dimIndexs[i];
				if (hasParents[i]) {
					// The map value is unboxed into an int, so the member must have been recorded
					// by getParentMember beforehand.
					coords[i] = memberIndex[i].get(members[dimIndex].getGlobalOrder());
				} else {
					coords[i] = members[dimIndex].getGlobalOrder();
				}
			}
			return bbFilter.getFilter().get(coords);
		}
	}
	/**
	 * @Describe 成员范围(以方阵的形式展现)
	 *
	 * memberScope 范围成员涵盖的范围
	 *
	 */
	public static class DimMatrix {
		/**
		 * Cube dimension ordinal for each position of memberScope.
		 */
		private final int[] dimIndexs;
		/**
		 * Global orders of the scope's members, one set per dimension.
		 */
		private final Set<Integer> [] memberScope;
		/**
		 * @param dims 维度 cube的顺序 过大的维度父成员范围的成员
		 * @param dimMembers 维度范围 过大尽量为父成员的范围
		 */
		public DimMatrix(Cube cube,DimensionImpl[] dims,HashSet<Member> [] dimMembers) {
			int dimSize = dims.length;
			dimIndexs = new int[dimSize];
			memberScope = new Set[dimSize];
			for (int i = 0, in = dims.length; i < in; i++) {
				DimensionImpl dim = dims[i];
				dimIndexs[i] = dim.getOrdinal(cube);
				Set<Integer> scopes = new LinkedHashSet<>();
				HashSet<Member> members = dimMembers[i];
				members.forEach(m-> scopes.add(m.getGlobalOrder()));
				memberScope[i] = scopes;
			}
		}

		/**
		 * Stops at the first dimension whose member's global order is not in its set. With zero
		 * dimensions it returns true.
		 */
		public boolean inBBFilter(Member[] members) {
			boolean hasIn = true;
			for (int i = 0;i<dimIndexs.length&&hasIn;i++) {
				int dimIndex = dimIndexs[i];
				hasIn = memberScope[i].contains(members[dimIndex].getGlobalOrder());
			}
			return hasIn;
		}
	}
}
