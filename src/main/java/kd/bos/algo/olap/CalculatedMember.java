/*
 * A member whose value comes from a formula, with the solve order, format string and cache type
 * used to evaluate it.
 */
package kd.bos.algo.olap;

import kd.bos.algo.olap.mdx.CacheType;
import kd.bos.algo.olap.mdx.Formula;

public interface CalculatedMember extends Member {
	Formula getFormula();

	int getSolveOrder();

	String getFormatString();

	CacheType getCacheType();

	void setOrdinal2(double ordinal2);

	double getOrdinal2();

}
