/*
 * Describes a cube dimension: its hierarchies, its type code, its ordinal within a cube, and flags
 * for weights and disabled aggregation. It can also build scope indexes using an evaluator.
 */
package kd.bos.algo.olap;

import kd.bos.algo.olap.impl.BBFilterIndexes;
import kd.bos.algo.olap.mdx.Evaluator;

// 维度.
public interface Dimension extends OlapElement {
	/**
	 * Type codes returned by getDimensionType: 0 for standard, 1 for time, -1 for the measure
	 * dimension.
	 */
	static final byte STANDARD = 0;

	static final byte TIME = 1;

	static final byte MEASURE = -1;

	/** 维名 */
	public static final String MEASURE_DIMENSIOIN_NAME = "Measures";

	/** 返回该维度下的层次.多个层次一次引用一个字典级联 */
	Hierarchy[] getHierarchies(); // 不能修改.

	Hierarchy getHierarchy(String name);

	/** 返回缺省层次 */
	Hierarchy getDefaultHierarchy();

	byte getDimensionType();

	boolean isMeasureDimension();

	boolean isTimeDimension();

	boolean isParentChildrenDimension();

	/** return 该维的顺序 */
	int getOrdinal(Cube cube) throws OlapException;

	Dimension getDependOnDimension();

	boolean hasWeight();

	void setHasWeight(boolean weight);

	boolean hasDisableAgg();

	void setHasDisableAgg(boolean disableAgg);

	BBFilterIndexes buildScopeIndexes(Evaluator evaluator);
	

}
