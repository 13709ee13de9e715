/*
 * Packs one member per selected dimension into a single long by mixed-radix arithmetic, so a tuple
 * of members, or of raw global orders, becomes one key. Each later dimension's member count is its
 * radix, and -1 reports a running value that went negative.
 */
package kd.bos.algo.olap.cubedata;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.impl.DimensionImpl;

public class CoordsTrans {

	private int[] transDimIndexes;
	private int[] baseline;//每个坐标到下一个坐标需要跨越的全局成员数

	/**
	 * 
	 * @param transDimIndexes 需要计算全局坐标值的维度列表，每个坐标值可能为负数
	 */
	public CoordsTrans(int[] transDimIndexes, Dimension[] dims) {
		this.transDimIndexes = transDimIndexes;
		baseline = new int[transDimIndexes.length];
		for (int i = transDimIndexes.length - 1; i >= 0; i--) {
			int cubeDimIndex = transDimIndexes[i];
			DimensionImpl dim = (DimensionImpl) dims[cubeDimIndex];
			baseline[i] = dim.getRealMemberCount();
			// The radix falls back to the full member count when the real member count is zero.
			// baseline[0] is filled but never read, because the first coordinate starts the value
			// unscaled.
			if (baseline[i] == 0) {
				baseline[i] = dim.getMemberCount();
			}
		}
	}

	public long transform(Member[] members) {
		long l = (long) members[transDimIndexes[0]].getGlobalOrder();
		for (int index = 1; index < transDimIndexes.length; index++) {
			int globalOrder = members[transDimIndexes[index]].getGlobalOrder();
			// With baselines [_,10,5] and orders [3,4,2], the value goes 3, then 3*10+4=34, then
			// 34*5+2=172.
			l = l * baseline[index] + globalOrder;
			// A negative running value is taken as overflow or an unusable coordinate, and -1 is
			// returned instead.
			if (l < 0) {
				return -1;
			}
		}
		return l;
	}

	public long transform(int[] coords) {
		long l = (long) coords[0];
		for (int i = 1; i < coords.length; i++) {
			l = l * baseline[i] + coords[i];
			if (l < 0) {
				return -1;
			}
		}
		return l;
	}


}
