package kd.bos.algo.olap;

import kd.bos.algo.olap.def.CubeDef;

/**
 * Cube是一个多维模型, 相当于数据中的一张表, 由某几个维度的成员(Member)交会得到多个Cell. Cell存放
 * 一个measure和多个count. Cube有一个稀疏矩阵状的多维数据库, cell被表达为数组, 因为不是所有
 * 的维度交会都有cell对应.
 * 
 * 
 */

public interface Cube extends OlapElement {

	/** 返回 Schema. */
	Schema getSchema();

	/** 返回 cube 的所有的维度(包括度量维). */
	Dimension[] getDimensions();

	/**
	 * Variant that takes a flag changing which dimensions are returned. Its exact effect is set by
	 * the implementation.
	 */
	Dimension[] getDimensions(boolean includeMeasures);

	/** 根据维度名取得它所属的维度. */
	Dimension getDimension(String dimensionName) throws OlapException;

	Dimension getMeasureDimension();

	Dimension getTimeDimension();

	/** 返回 measures. */
	Member[] getMeasures();

	/** reurn 指定维度的次序. */
	int getDimensionOrdinal(String dimensionName) throws OlapException;

	CalculatedMember[] getCalculatedMembers() throws OlapException;

	/**
	 * Member expressions defined on the cube, separate from its calculated members.
	 */
	MemberExpression[] getMemberExpressions();

	CubeDef getDef();

}
