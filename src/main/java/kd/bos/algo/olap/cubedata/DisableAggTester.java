/*
 * Decides whether a member tuple must be refused because a dimension with disabled aggregation
 * would be aggregated. get scans the cube's dimensions once. It returns null when none has the
 * flag, a single-index tester for exactly one flagged dimension, or a multi-index tester
 * otherwise. Callers then run test per tuple; MemCubeData treats true as no value.
 */
package kd.bos.algo.olap.cubedata;

import java.util.ArrayList;

import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.impl.MemberImpl;

public abstract class DisableAggTester {

    public abstract boolean test(Member[] member);

    static public DisableAggTester get(Cube cube) {
        ArrayList<Integer> list = new ArrayList<>(1);

        Dimension[] dims = cube.getDimensions();
        for (int i = 0; i < dims.length; i++) {
            if (dims[i].hasDisableAgg()) {
                list.add(i);
            }
        }
        if (list.isEmpty()) {
            // Null lets callers skip testing entirely instead of calling a tester that always
            // answers false.
            return null;
        }
        if (list.size() == 1) {
            return new OneDimensionDisableAggTester(list.get(0));
        } else {
            int[] indexes = new int[list.size()];
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = list.get(i);
            }
            return new MultiDimensionDisableAggTester(indexes);
        }
    }

    public static class OneDimensionDisableAggTester extends DisableAggTester {

        private int dimIndex;

        public OneDimensionDisableAggTester(int dimIndex) {
            this.dimIndex = dimIndex;
        }

        @Override
        public boolean test(Member[] ms) {
            // Only the flagged dimension's own member is checked. A true result needs that member
            // to carry the flag and some other dimension to sit on a non-leaf member.
            boolean hasDisableAgg = ((MemberImpl) ms[dimIndex]).hasDisableAgg();
            if (!hasDisableAgg) {
                return false;
            }

            for (int i = 0; i < ms.length; i++) {
                if (i == dimIndex) {
                    continue;
                }
                if (!ms[i].isLeaf()) {
                    return true;// 只要有其他一个维度不是明细就可聚合禁止聚合的维度
                }
            }

            return false;
        }

    }

    public static class MultiDimensionDisableAggTester extends DisableAggTester {

        private int[] dimIndexes;

        public MultiDimensionDisableAggTester(int[] indexes) {
            this.dimIndexes = indexes;
        }

        @Override
        public boolean test(Member[] ms) {
            // 某个维度有禁止聚合
            boolean hasDisableAgg = false;
            // One flagged dimension whose member carries the flag is enough to go on.
            for (int i = 0; i < dimIndexes.length; i++) {
                if (((MemberImpl) ms[dimIndexes[i]]).hasDisableAgg()) {
                    hasDisableAgg = true;
                    break;
                }
            }
            if (!hasDisableAgg) {
                return false;
            }
            // 至少有一个不是明细
            for (int i = 0; i < ms.length; i++) {
                if (!ms[i].isLeaf()) {
                    return true;// 至少有一个不是明细有
                }
            }
            return false;
        }

    }
}
