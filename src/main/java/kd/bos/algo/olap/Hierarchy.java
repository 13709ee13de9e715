/*
 * Describes one hierarchy of a dimension: its levels, whether it has an all member, its default,
 * null and other members, and its member list. It also creates members, including calculated ones
 * that take a formula, and compound slicer members built from several members.
 */
package kd.bos.algo.olap;

import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.mdx.CacheType;
import kd.bos.algo.olap.mdx.Formula;

public interface Hierarchy extends OlapElement {

	public static final String ALL_MEMBER_PREFIX = "All ";

	/**
	 * 获得标识当前维度的从属维度name字段名
	 */
	public String getSubName();

	/**
	 * 返回该层次所属的维度
	 */
	@Override
	Dimension getDimension();


	/** 返回所有的level. */
	Level[] getLevels();

	/** 是否有all层 */
	boolean hasAll();

	/** 是否会聚合, 取决于关联的维度. */
	boolean isAggregate();

	/** Member.InnerAllMember. 如果hierarchy不包含all，返回null */
	Member getInnerAllMember();

	Member getInnerOtherMember();

	/**
	 * 当Hierarchy存在一个allMember时, 该all不可选中, 但是它是io的应用, 是默认成员.当hierarchy没有allMember时,
	 * 默认使用第一个成员.
	 * 
	 * @return Member
	 */
	Member getDefaultMember();

	/**
	 * 维度层次下的所有成员, 不包括null成员.
	 * 
	 * @return IMemberList
	 */
	IMemberList getMembers();

	int getOrdinal();

	/** 返回一个null member. */
	Member getNullMember();

	/** 返回该层次下的all成员名. */
	String getAllMemberName();

	/** 返回该层次下的all成员的caption. */
	String getAllMemberCaption();

	/** 创建一个成员. */
	Member createMember(String uName, String caption, Formula formula, boolean isVisible);

	/**
	 * This longer form places the new member under a parent and a level and sets its cache type;
	 * the shorter form takes only a name, caption, formula and visibility.
	 */
	Member createMember(Member parent, Level level, String uName, String caption, Formula formula,
			CacheType cacheType, boolean visible);

	Member createSlicerCompoundMember(int maxMeasureOrdinal, Member[] members);
}
