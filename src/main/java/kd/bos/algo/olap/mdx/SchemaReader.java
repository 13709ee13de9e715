package kd.bos.algo.olap.mdx;

import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapElement;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.mdx.calc.Calc;

/**
 * Interface for navigating the cube (and possible other cubes).
 * 
 */
public interface SchemaReader {

	Cube getCube();
	
	Cube[] getCubes();
	
	Cube getCube(String name);

	/**
	 * Finds a named child of a dimension, hierarchy or level.
	 * 
	 * @param parent
	 *            Parent dimension, hierarchy, level
	 * @param name
	 *            Name of child
	 * @return Child, or null if child not found
	 */
	OlapElement getElementChild(OlapElement parent, String name)
			throws OlapException;
	
	/**
	 * category takes the same codes as SchemaLookup.lookupCompound.
	 */
	OlapElement lookupCompound(OlapElement parentElement, String[] names,int category) throws OlapException;
	
	
	OlapElement lookupByName(String name);

	/**
	 * Finds the default Member of a Hierarchy.
	 */
	Member getHierarchyDefaultMember(Hierarchy hierarchy);

	/**
	 * Returns the root members of a hierarchy.
	 * 
	 * @param hierarchy
	 *            Hierarchy
	 * @return Root members in hierarchy
	 */
	IMemberList getHierarchyRootMembers(Hierarchy hierarchy)
			throws OlapException;

	/**
	 * Returns the hierarchy's members.
	 */
	IMemberList getHierarchyMembers(Hierarchy hierarchy,
			boolean hierarchize) throws OlapException;

	/**
	 * Counts the members of the given hierarchy.
	 */
	int getMemberCount(Hierarchy hierarchy) throws OlapException;

	/**
	 * Returns the n'th next or previous member.
	 * 
	 * For example,
	 * 
	 * <ul>
	 * <li>{@code getLeadMember([1997].[Q3], 2)} returns {@code [1997].[Q4]}.
	 * <li>{@code getLeadMember([1997].[Q3], 3)} returns {@code [1998].[Q1]}.
	 * <li>{@code getLeadMember([1997].[Q3], -1)} returns {@code [1997].[Q2]}.
	 * </ul>
	 * 
	 * If the member is the last (or first) in its level, returns null.
	 * 
	 * @param m
	 *            Member
	 * @param n
	 *            Number of steps to lead
	 * @return Lead member
	 */
	Member getLeadMember(Member m, int n) throws OlapException;

	/**
	 * Returns an array of the members of a dimensional level.
	 * 
	 * @param level
	 *            Level
	 * @return Array of members
	 */
	IMemberList getLevelMembers(Level level) throws OlapException;

	/**
	 * Counts the members of the given level.
	 */
	int getLevelMemberCount(Level level) throws OlapException;

	Member getMemberByUniqueName(String uniqueName) throws OlapException;

	Member getMemberByUniqueName(Cube cube, String uniqueName)
			throws OlapException;

	/**
	 * Finds a member by hierarchy name and member name, with no checked exception declared.
	 */
	Member getMemberByName(String hierarchyName, String memberName);

	IMemberList getMemberChildren(Member member) throws OlapException;

	/**
	 * Returns an array of the members of a set of members
	 * 
	 * @param memberList
	 *            Members
	 * @return Array of members
	 */
	IMemberList getMemberChildren(IMemberList memberList) throws OlapException;

	/**
	 * The three methods below fill the caller's list with leaf, non-leaf or all descendants of
	 * parent.
	 */
	void getLeafDescendants(Member parent, IMemberList list)
			throws OlapException;

	void getNotLeafDescendants(Member parent, IMemberList list)
			throws OlapException;

	void getDescendants(Member parent, IMemberList list) throws OlapException;

	/**
	 * Collects descendants of a member into a list, optionally limited to a
	 * level (null if not limited).
	 * 
	 * @param parent
	 * @param list
	 * @param level
	 * @param before
	 * @param self
	 * @param after
	 */
	void getMemberDescendants(Member parent, IMemberList list, Level level,
			boolean before, boolean self, boolean after)
			throws OlapException;

	/**
	 * get a range of member ,on level from member -> to member
	 * 
	 * @param level
	 * @param startMember
	 * @param endMember
	 * @param rangeList
	 * @throws OlapException
	 */
	void getMemberRange(Level level, Member startMember, Member endMember,
			IMemberList rangeList) throws OlapException;

	int getMemberDepth(Member member);

	Member getMemberParent(Member member);

	Member getCalculatedMember(Cube cube, String name);

	Member[] getCalculatedMembers(Cube cube, Hierarchy hierarchy);

	Member[] getCalculatedMembers(Cube cube) throws OlapException;
	
	boolean isDrillable(Member member);

	/**
	 * With resolve set, the parsed expression is resolved as well.
	 */
	Exp parseExpression(String expression, boolean resolve);

	/**
	 * With scalar set, the expression is compiled as a scalar.
	 */
	Calc compileExpression(Exp exp, boolean scalar)
			throws OlapException;

}
