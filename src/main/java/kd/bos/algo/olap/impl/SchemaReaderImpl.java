/*
 * Answers schema and member queries for MDX expressions by delegating to the wrapped SchemaImpl
 * and to the Cube, Hierarchy, Level and Member objects it returns. On top of that delegation it
 * adds navigation logic: offset lookups across sibling groups, ranges within a level, and
 * depth-first or level-by-level descendant walks. An optional expression resolver and a compiler
 * share this reader, so name lookups made while parsing or compiling come back to it. Parsing with
 * resolve, or compiling, needs those two objects, which exist only after a user-defined function
 * table has been supplied.
 */
package kd.bos.algo.olap.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapElement;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.DefaultListFactory;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.ParserHelp;
import kd.bos.algo.olap.mdx.SchemaLookup;
import kd.bos.algo.olap.mdx.SchemaReader;
import kd.bos.algo.olap.mdx.StackExpResolver;
import kd.bos.algo.olap.mdx.UserDefineFunTable;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.impl.BetterScalarExpCompiler;
import kd.bos.algo.olap.util.UniqueNameUtil;

/**
 * 传递给expression中的对象，里面存放Schema信息
 *
 */
public class SchemaReaderImpl implements SchemaReader, Serializable {

	private static final long serialVersionUID = 3477544633511420007L;

	/**
	 * Source of cubes, dimensions and global name lookups; the current cube comes from
	 * schema.getCube().
	 */
	SchemaImpl schema;

	private BetterScalarExpCompiler compiler;

	/**
	 * Built with this reader as its lookup source, so resolving an expression calls back into the
	 * methods below.
	 */
	private StackExpResolver resolver;

	/**
	 * 构造方法。
	 */
	public SchemaReaderImpl(SchemaImpl schema, UserDefineFunTable udfTable) {
		this.schema = schema;
		// 有用户自定义函数表时才创建解析器和编译器
		if (udfTable != null) {
			setUserDefineFunTable(udfTable);
		}
	}

	/**
	 * Replaces both the resolver and the compiler together, so the compiler always wraps the
	 * resolver built from the same function table.
	 */
	public void setUserDefineFunTable(UserDefineFunTable udfTable) {
		resolver = new StackExpResolver(this, udfTable);
		compiler = new BetterScalarExpCompiler(resolver);
	}

	/**
	 * 获取所有立方体。
	 */
	@Override
	public Cube[] getCubes() {
		return schema.getCubes();
	}

	/**
	 * 获取指定名字的立方体。
	 */
	@Override
	public Cube getCube(String cubeName) {
		return schema.getCube(cubeName);
	}

	@Override
	public OlapElement getElementChild(OlapElement parent, String name)
			throws OlapException {
		return parent.lookupChild(this, name);
	}

	@Override
	public Member getHierarchyDefaultMember(Hierarchy hierarchy) {
		return hierarchy.getDefaultMember();
	}

	public Level[] getHierarchyLevels(Hierarchy hierarchy) {
		return hierarchy.getLevels();
	}

	@Override
	public IMemberList getHierarchyRootMembers(Hierarchy hierarchy) {
		return hierarchy.getMembers();
	}

	/**
	 * Returns the member n positions after this one (before it when n is negative), counting
	 * across sibling groups; a null input member or any step past either end yields the
	 * hierarchy's null member rather than null.
	 */
	@Override
	public Member getLeadMember(Member member, int n) throws OlapException {
		Member nullMember = member.getHierarchy().getNullMember();
		if (member.isNull()) {
			return nullMember;
		}

		Member parent = member.getParentMember();
		// Example: ordinal 3 and n = 2 give index 5, which is then located among the parent's
		// children or the level's members.
		int index = member.getOrdinal() + n;
		if (parent == null) {
			if (index < 0) {
				return nullMember;
			}
			// 这行代码有性能问题，因为查询hierarchy的getMembers方法是全量查询的，
			// 但是如果有多维联动，那么再维持的cache难以制定大小
			IMemberList ms = getLevelMembers(member.getLevel());
			if (index >= ms.size()) {
				return nullMember;
			}
			Member leadMember = (Member) ms.get(index);
			// 只有期间维，且目标成员与当前成员名称前四位（年度）相同时才返回，否则返回空成员
			if (member.getDimension().getName().equalsIgnoreCase("period")
					&& leadMember.getName().startsWith(member.getName().substring(0, 4))) {
				return leadMember;
			}
			return nullMember;

		} else {
			// Moves across parents until the index fits: with 3 children under the parent, ordinal
			// 2 and n = 2 give index 4, the next parent is taken and index becomes 1, i.e. its
			// second child.
			while (true) {
				if (index >= 0) {
					IMemberList ms = parent.getChildMembers();
					if (index < ms.size()) {
						return (Member) ms.get(index);
					}
					parent = getLeadMember(parent, 1);
					if (!parent.isNull()) {
						index -= ms.size();
						continue;
					}
				} else {
					// Example: ordinal 0 and n = -1 give index -1; if the previous parent has 4
					// children, index becomes 3, its last child; a still-negative index steps back
					// again.
					parent = getLeadMember(parent, -1);
					if (!parent.isNull()) {
						index = parent.getChildMembers().size() + index;
						continue;
					}
				}
				return nullMember;
			}
		}
	}

	@Override
	public IMemberList getLevelMembers(Level level) {
		// 这里性能很差，因为这里会执行维成员装载，会很慢 。
		return ((LevelImpl) level).getMemberList();
	}

	@Override
	public int getLevelMemberCount(Level level) {
		IMemberList list = getLevelMembers(level);
		return list.size();
	}

	@Override
	public Member getMemberByUniqueName(String uniqueName) throws OlapException {
		// 根据唯一名字 模型 加 维名 加成员
		return getMemberByUniqueName(this.schema.getCube(), uniqueName);
	}

	/**
	 * Splits the unique name into parts and resolves them from the cube; a failed lookup raises
	 * OlapException instead of returning null.
	 */
	@Override
	public Member getMemberByUniqueName(Cube cube, String uniqueName)
			throws OlapException {
		// "[orgstruct].018c86cfd11f439bbbf43c820bb1db55.[orgtype].021d1eed394047779c0d37f6f2723570"
		String[] nameParts = UniqueNameUtil.explode(uniqueName);
		Member member = (Member) this.lookupCompound(cube, nameParts, 6);
		if (member == null) {
			throw new OlapException("Member " + uniqueName + " not found.");
		}
		return member;
	}

	@Override
	public IMemberList getMemberChildren(Member member) {
		return member.getChildMembers();
	}

	/**
	 * Collects only one level down: the children of each input member, appended in input order.
	 */
	@Override
	public IMemberList getMemberChildren(IMemberList members) {
		IMemberList list = DefaultListFactory.instance.createMemberList();
		Iterator iter = members.iterator();
		while (iter.hasNext()) {
			list.addList(getMemberChildren((Member) iter.next()));
		}
		return list;
	}

	@Override
	public int getMemberDepth(Member member) {
		return member.getLevel().getDepth();
	}

	@Override
	public Member getMemberParent(Member member) {
		return member.getParentMember();
	}

	/**
	 * The start member is always added first, and equal endpoints stop there; otherwise level
	 * members after the start are appended until the end member is reached. Example: level [a, b,
	 * c, d], start b, end d gives b, c, d; if the end is never met after the start, every
	 * following member is added.
	 */
	@Override
	public void getMemberRange(Level level, Member startMember, Member endMember,
			IMemberList list) throws OlapException {
		list.add(startMember);
		if (startMember.equals(endMember)) {
			return;
		}

		// TODO: level passed as parameter is not used
		IMemberList ms = getLevelMembers(startMember.getLevel());
		boolean notstart = true;
		Iterator iter = ms.iterator();
		// 三个分支是关键: 1.还没开始 2。 判断结束 3. 没结束 ，添加，继续
		while (iter.hasNext()) {
			Member m = (Member) iter.next();
			if (notstart) {
				if (m.equals(startMember)) {
					notstart = false;
				}
				continue;
			} else {
				list.add(m);
				if (m.equals(endMember)) {
					return;
				}
			}
		}
	}

	// 通过全限定名，查找一个Member或OlapElement。用户只能输入全限定名，这样意味着查找时， 按照从里到外，从Child到Parent或者从Parent到Cube
	// 上来查找。
	@Override
	public OlapElement lookupCompound(OlapElement parent, String[] names,
			int category) throws OlapException {
		return SchemaLookup.lookupCompound(this, parent, names, category);
	}

	/**
	 * Matches unique names case-insensitively and returns the first hit; a null or empty
	 * calculated-member array gives null.
	 */
	@Override
	public Member getCalculatedMember(Cube cube, String uniqueName) {
		CubeImpl cubeImpl = (CubeImpl) cube;
		CalculatedMemberImpl[] members = cubeImpl.calculatedMembers;
		if (members != null) {
			if (members.length > 0) {
				for (int i = 0; i < members.length; i++) {
					if (uniqueName.equalsIgnoreCase(members[i]
							.getUniqueName())) {
						return members[i];
					}
				}
			}
		}
		return null;
	}

	/**
	 * Filters the cube's calculated members by hierarchy equality, keeping array order; none found
	 * gives an empty array.
	 */
	@Override
	public Member[] getCalculatedMembers(Cube cube, Hierarchy hierarchy) {
		CubeImpl cubeImpl = (CubeImpl) cube;
		CalculatedMemberImpl[] members = cubeImpl.calculatedMembers;
		ArrayList list = new ArrayList();
		if (members != null) {
			if (members.length > 0) {
				for (int i = 0; i < members.length; i++) {
					if (members[i].getHierarchy().equals(hierarchy)) {
						list.add(members[i]);
					}
				}
			}
		}
		return (Member[]) list.toArray(new Member[0]);

	}

	@Override
	public boolean isDrillable(Member member) {
		return !member.isLeaf();
	}

	/**
	 * Starts from the children, so the member itself is excluded; results come in pre-order, each
	 * parent before its subtree.
	 */
	@Override
	public void getDescendants(Member member, IMemberList result)
			throws OlapException {
		// TODO: reimplement, to be more efficient, and less dependent on how
		// maps of calculated members are stored
		getHierarchizeMembers(result, member.getChildMembers());
	}

	/**
	 * Collects only leaf members under the given member, in depth-first order.
	 */
	@Override
	public void getLeafDescendants(Member member, IMemberList result)
			throws OlapException {
		getLeafHierarchizeMembers(result, member.getChildMembers());
	}

	/**
	 * Collects only non-leaf members; the walk descends only through non-leaf members, since the
	 * children of leaves are never requested.
	 */
	@Override
	public void getNotLeafDescendants(Member member, IMemberList result)
			throws OlapException {
		getNotLeafHierarchizeMembers(result, member.getChildMembers());
	}

	/**
	 * Walks breadth-first one depth at a time, comparing each member's depth with the target
	 * level's depth to decide whether to add it and whether to expand it. Example: member at depth
	 * 1, target depth 2, self only: the member is expanded but not added, its depth-2 children are
	 * added but not expanded, and the loop stops.
	 */
	@Override
	public void getMemberDescendants(Member member, IMemberList result,
			Level level, boolean before, boolean self, boolean after) {
		int levelDepth = level.getDepth();
		// test if member is on the right level
		IMemberList members = DefaultListFactory.instance.createMemberList();
		members.add(member);
		IMemberList fertileMembers = DefaultListFactory.instance.createMemberList();

		// Each round rebuilds the expansion list, and the loop ends once a round produces no
		// children.
		do {
			fertileMembers = DefaultListFactory.instance.createMemberList();

			Iterator iter = members.iterator();
			while (iter.hasNext()) {
				member = (Member) iter.next();

				int currentDepth = member.getLevel().getDepth();
				if (currentDepth == levelDepth) {
					if (self) {
						result.add(member);
					}
					if (after) {
						fertileMembers.add(member);
					}
				} else if (currentDepth < levelDepth) {
					if (before) {
						result.add(member);
					}
					// because levelDepth-currentDepth>0
					fertileMembers.add(member);
				} else {
					// currentDepth > levelDepth
					if (after) {
						result.add(member);
						fertileMembers.add(member);
					}
				}
			}

			// iterate through children.
			members = DefaultListFactory.instance.createMemberList();
			Iterator iter1 = fertileMembers.iterator();
			while (iter1.hasNext()) {
				member = (Member) iter1.next();

				IMemberList ms = getMemberChildren(member);
				members.addList(ms);
			}
		} while (members.size() > 0);

		return;
	}

	/**
	 * Counts by building the full depth-first member list of the hierarchy.
	 */
	@Override
	public int getMemberCount(Hierarchy hierarchy) throws OlapException {
		// TODO: optimize
		return getHierarchyMembers(hierarchy, false).size();
	}

	/**
	 * Pre-order walk from the root members, so every member appears after its parent.
	 */
	@Override
	public IMemberList getHierarchyMembers(Hierarchy hierarchy,
			boolean hierarchize) throws OlapException {
		IMemberList members = DefaultListFactory.instance.createMemberList();
		IMemberList ms = getHierarchyRootMembers(hierarchy);
		members = getHierarchizeMembers(members, ms);
		return members;
	}

	/**
	 * Recursion depth equals the tree depth; the same list is appended to and handed back at each
	 * level.
	 */
	private IMemberList getHierarchizeMembers(IMemberList members, IMemberList ms)
			throws OlapException {
		if (ms.isEmpty()) {
			return members;
		}
		Iterator iter = ms.iterator();
		while (iter.hasNext()) {
			Member m = (Member) iter.next();
			members.add(m);
			members = getHierarchizeMembers(members, getMemberChildren(m));
		}

		return members;

	}

	private IMemberList getLeafHierarchizeMembers(IMemberList members, IMemberList ms)
			throws OlapException {
		if (ms.isEmpty()) {
			return members;
		}
		Iterator iter = ms.iterator();
		while (iter.hasNext()) {
			Member m = (Member) iter.next();
			if (m.isLeaf()) {
				members.add(m);
			} else {
				members = getLeafHierarchizeMembers(members, getMemberChildren(m));
			}
		}

		return members;

	}

	private IMemberList getNotLeafHierarchizeMembers(IMemberList members,
			IMemberList ms) throws OlapException {
		if (ms.isEmpty()) {
			return members;
		}
		Iterator iter = ms.iterator();
		while (iter.hasNext()) {
			Member m = (Member) iter.next();
			if (!m.isLeaf()) {
				members.add(m);
				members = getNotLeafHierarchizeMembers(members, getMemberChildren(m));
			}
		}

		return members;

	}

	@Override
	public Member[] getCalculatedMembers(Cube cube) throws OlapException {
		return ((CubeImpl) cube).getCalculatedMembers();
	}

	/**
	 * 返回当前使用的立方体的 接口
	 */
	@Override
	public Cube getCube() {
		return this.schema.getCube();
	}

	/**
	 * Resolving needs the resolver, which exists only once a user-defined function table has been
	 * set.
	 */
	@Override
	public Exp parseExpression(String expression, boolean resolve) {
		Exp exp = ParserHelp.parseExpression(expression);
		return resolve ? resolver.resolve(exp) : exp;
	}

	/**
	 * Scalar mode compiles through compileScalar; otherwise the expression compiles itself with
	 * the shared compiler, which also needs the function table to have been set.
	 */
	@Override
	public Calc compileExpression(Exp exp, boolean scalar) throws OlapException {
		if (scalar) {
			return compiler.compileScalar(exp, false);
		} else {
			return exp.compile(compiler);
		}
	}

	@Override
	public OlapElement lookupByName(String name) {
		return this.schema.lookupGlobal(this, name);
	}

	/**
	 * A missing dimension or a missing member each raises OlapException naming what was not found.
	 */
	@Override
	public Member getMemberByName(String dimName, String memberName) {

		DimensionImpl dim = (DimensionImpl) schema.getDimension(dimName);
		if (dim == null) {
			throw new OlapException("Dimension " + dimName + " not found.");
		}
		Member member = dim.getMemberByName(memberName);
		if (member == null) {
			throw new OlapException("Member " + memberName + " of dimension "
					+ dimName + " not found.");
		}
		return member;

	}

}
