/*
 * Holds one cube's measure values in hash maps keyed by member tuples. addRecord files all-leaf
 * tuples into detail data and registers them and every ancestor tuple in the BB filter; non-leaf
 * tuples go to self data only when the config allows. finishAddRecord rolls self data up into
 * ancestor tuples. getByMembers later merges self data, its rollup and detail values, where
 * non-leaf detail totals are computed on demand from children and memoised.
 */
package kd.bos.algo.olap.cubedata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.olap.Aggregator;
import kd.bos.algo.olap.Cell;
import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapConfig;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.impl.BBFilterIndexes;
import kd.bos.algo.olap.impl.Coordy;
import kd.bos.algo.olap.impl.CubeEvaluateContext;
import kd.bos.algo.olap.impl.MemberImpl;
import kd.bos.algo.olap.impl.MetadataAPIImpl;
import kd.bos.algo.olap.impl.Stats;
import kd.bos.algo.olap.impl.WeightCalculation;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.MdxQuery;

import org.apache.log4j.Logger;

public class MemCubeData extends CubeData implements CubeDataReader {
	private static final Logger logger = Logger.getLogger(MemCubeData.class);

	/**
	 * 重载了equals和hashcode
	 */
	HashMap<PointWithMembers, Object> detailCubeData = new HashMap<>();


	/**
	 * Values recorded directly on tuples with at least one non-leaf member, stored only when
	 * supportSelfData or useSelfData is on.
	 */
	HashMap<PointWithMembers, Object> selfData = new HashMap<>();

	/**
	 * Self-data values rolled into ancestor tuples by finishAddRecord, read back next to selfData
	 * in getByMembers.
	 */
	HashMap<PointWithMembers, Object> selfDataRollup = new HashMap<>();

	/**
	 * Memo of non-leaf totals summed from children in _getDataInCube, so each such tuple is
	 * computed once.
	 */
	HashMap<PointWithMembers, Object> detailCubeCache = new HashMap<>();

	private OlapConfig config;

	/**
	 * Marks which tuples, leaf or ancestor, can reach detail data; a tuple missing here reads as
	 * no value.
	 */
	private BBFilterIndexes bbFilterCube;

	private final Coordy coordy;

	/**
	 * Left null when the cube has no weights, so calcWeight passes values through unchanged.
	 */
	private WeightCalculation wc;

	private DisableAggTester disableAggTester;

	public MemCubeData(Cube cube, OlapConfig config) throws OlapException {
		super(cube);
		this.config = config;
		this.measures = cube.getMeasures();
		aggs = new Aggregator[measures.length];
		for (int i = 0; i < aggs.length; ++i) {
			// A measure without an aggregator property keeps a null aggregator. The append methods
			// let such a measure be set from one side but throw if both sides hold a value.
			String aggName = (String) measures[i].getProperty("aggregator");
			if (aggName != null) {
				aggs[i] = Aggregator.getAggregator(aggName);
			}
		}

		bbFilterCube = new BBFilterIndexes(cube);

		coordy = new Coordy(cube.getDimensions(true));

		wc = new WeightCalculation(cube);
		if (!wc.hasWeight()) {
			wc = null;
		}
		disableAggTester = DisableAggTester.get(cube);

	}

	@SuppressWarnings("unchecked")
	@Override
	public void addRecord(Member[] ms, Object[] values) throws OlapException {
		boolean isLeaf = true;
		for (int i = 0; i < ms.length; ++i) {
			if (!ms[i].isLeaf()) {
				isLeaf = false;
				break;
			}
		}
		if (!isLeaf && !config.supportSelfData && !config.useSelfData) {
			return;
		}
		if (isLeaf) {
			// Repeated records for the same leaf tuple merge through appendValue into one array
			// before the tuple is registered in the BB filter.
			PointWithMembers p = new PointWithMembers(ms, false);
			Object[] vs = (Object[]) detailCubeData.get(p);
			vs = appendValue(vs, values);
			detailCubeData.put(p, vs);
			buildBB(bbFilterCube, ms);
		} else {
			// 公式成员必然在selfData里面
			PointWithMembers p = new PointWithMembers(ms, true);
			Object[] vs = (Object[]) selfData.get(p);
			vs = appendValue(vs, values);
			selfData.put(p, vs);
		}
	}
	
	public void buildBB(Member[] ms) {
		buildBB(bbFilterCube, ms);
	}

	/**
	 * Registers the tuple, then for each dimension with a parent, the tuple with that member
	 * lifted. The inAll check ends recursion at tuples already present, so shared ancestors are
	 * visited once. Example: (a1,b1) under roots A,B adds (a1,b1), (A,b1), (A,B), (a1,B), and the
	 * second path to (A,B) stops at once.
	 */
	private void buildBB(BBFilterIndexes bbFilter, Member[] ms) {
		if (bbFilter.inAll(ms)) {
			return;
		}
		bbFilter.add(ms);
		Member[] parentMembers = null;
		// 父成员必须存在BB Map中，否则进行Rollup时父成员无法找到
		for (int i = 0; i < ms.length; ++i) {
			Member parent = ms[i].getParentMember();
			if (parent != null) {
				parentMembers = new Member[ms.length];
				System.arraycopy(ms, 0, parentMembers, 0, ms.length);
				parentMembers[i] = parent;
				buildBB(bbFilter, parentMembers);
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void finishAddRecord(Stats stats) throws OlapException {
		// With useSelfData alone, non-leaf records are stored but this rollup is skipped.
		if (!config.supportSelfData || selfData.size() <= 0) {
			return;
		}

		Stats.StatItem item = stats.createStatItem("rollup self data");

		logger.info("begin rollup self data");
		long begin = System.currentTimeMillis();
		// Iterates a copy of the entries and clears each key's member array after taking it. Hash
		// and equality use only the coordinate and global-order keys, so later lookups on those
		// keys still match.
		HashSet entrySet = new HashSet<>();
		entrySet.addAll(selfData.entrySet());
		Iterator<Map.Entry<PointWithMembers, Object[]>> iter = entrySet.iterator();
		while (iter.hasNext()) {

			Map.Entry<PointWithMembers, Object[]> entry = iter.next();
			Member[] ms = entry.getKey().ms;
			entry.getKey().ms = null;
			Object[] value = entry.getValue();
			rollupParentForSelfData(ms, value);
		}
		long end = System.currentTimeMillis();

		logger.info("data rollup cost " + (end - begin) + "ms, size:" + selfDataRollup.size());
		item.append("size:" + selfDataRollup.size());
		item.close();
	}

	/**
	 * 对于selfData进行上卷
	 */
	private void rollupParentForSelfData(Member[] ms, Object[] values) throws OlapException {
		// One exclusion set serves every branch from this source tuple. An ancestor reachable by
		// several paths, such as lifting dim0 then dim1 or dim1 then dim0, receives the value
		// once.
		HashSet<PointWithMembers> excludePoints = new HashSet<>();
		for (int i = 0; i < ms.length; ++i) {
			if (ms[i].getParentMember() != null) {
				Member[] tempMembers = new Member[ms.length];
				System.arraycopy(ms, 0, tempMembers, 0, ms.length);
				tempMembers[i] = ms[i].getParentMember();
				_rollupParentForSelfData(i, tempMembers, ms, values, excludePoints);
			}
		}

	}

	private void _rollupParentForSelfData(int rollupMemberIndex, Member[] ms, Member[] childMembers, Object[] values,
			HashSet<PointWithMembers> excludePoints) throws OlapException {
		// 本次上卷中已经处理过的点不再重复处理
		PointWithMembers p = new PointWithMembers(ms, false);
		if (excludePoints.contains(p)) {
			return;
		}
		
		// Weighting is applied at each step from the child tuple and the index of the dimension
		// just lifted. The weighted values are what flow on to higher ancestors.
		values = calcWeight(childMembers, values, rollupMemberIndex);

		Object[] vs = (Object[]) selfDataRollup.get(p);
		vs = appendAggregator(vs, values);
		selfDataRollup.put(p, vs);
		excludePoints.add(p);

		for (int i = 0; i < ms.length; ++i) {
			if (ms[i].getParentMember() != null) {
				Member[] tempMembers = new Member[ms.length];
				System.arraycopy(ms, 0, tempMembers, 0, ms.length);
				tempMembers[i] = ms[i].getParentMember();
				_rollupParentForSelfData(i, tempMembers, ms, values, excludePoints);
			}
		}

	}

	public Object[] getByMembers(Member[] ms) throws OlapException {
		// 取cube数据时也要测试是否禁止聚合
		if (disableAggTester != null && disableAggTester.test(ms)) {
			return null;
		}
		PointWithMembers p = new PointWithMembers(ms, false);
		Object[] values = _getDataInCube(ms, p);
		// With self data present, the result is the self value, merged with its rollup and then
		// with the detail value through the measure aggregators. Otherwise only the detail value
		// is returned.
		if (config.supportSelfData && selfData.size() > 0) {
			Object[] vs = (Object[]) selfData.get(p);
			Object[] vsRollup = (Object[]) selfDataRollup.get(p);
			if (vsRollup != null) {
				vs = appendAggregator(vs, vsRollup);
			}
			if (values != null) {
				vs = appendAggregator(vs, values);
			}
			return vs;
		} else {
			return values;
		}
	}

	/**
	 * 该函数用作从body里面取值
	 */
	private Object[] _getDataInCube(Member[] ms) throws OlapException {
		PointWithMembers p = new PointWithMembers(ms, false);
		return _getDataInCube(ms, p);
	}

	private Object[] _getDataInCube(Member[] ms, PointWithMembers p) throws OlapException {
		boolean allLeaf = true;
		for (int i = 0; i < ms.length; ++i) {
			// One member without data makes the whole tuple empty before any map is consulted.
			if (!ms[i].hasData()) {
				return null;
			} else if (!ms[i].isLeaf()) {
				allLeaf = false;
			}
		}
		if (!bbFilterCube.inAll(ms)) {
			return null;
		}
		Object[] values = null;
		// The memo is consulted only for non-leaf tuples, since all-leaf tuples live directly in
		// detailCubeData.
		if (!allLeaf) {
			values = (Object[]) detailCubeCache.get(p);
			if (values != null) {
				return values;
			}
		}
		values = (Object[]) detailCubeData.get(p);
		if (values != null) {
			// values里面可能散乱的存在空，若全部为空可以将其置为null
			return values;
		}
		// Expands only the first dimension whose member has children. Each child with data is
		// looked up recursively, which expands the next non-leaf dimension, then weighted and
		// folded in with the measure aggregators. The break keeps other dimensions from also
		// expanding, so each leaf counts once. For (A,B) with A having a1,a2, the result sums
		// (a1,B) and (a2,B).
		Member[] ms2 = new Member[ms.length];
		System.arraycopy(ms, 0, ms2, 0, ms2.length);
		for (int i = 0; i < ms.length; i++) {
			Member[] children = ((MemberImpl) ms[i]).getChildren();
			if (children != null && children.length > 0) {
				// 需要考虑完全上卷成员的情况
				for (int j = 0; j < children.length; j++) {
					ms2[i] = children[j];
					if (!ms2[i].hasData()) {
						continue;
					}
					Object[] vs = _getDataInCube(ms2);
					if (vs == null) {
						continue;
					}
					vs = calcWeight(ms2, vs, i);
					if (vs == null) {
						continue;
					}
					if (values == null) {
						// Measures without an aggregator stay null in a total derived from
						// children.
						values = new Object[aggs.length];
					}
					for (int k = 0; k < measures.length; ++k) {
						if (aggs[k] != null) {
							values[k] = aggs[k].appendAggregator(values[k], vs[k]);
						}
					}
				}
				break;
			} else {
				continue;
			}
		}
		if (values == null) {
			return null;
		}
		// Only non-empty totals are memoised, so an empty non-leaf tuple is recomputed on each
		// call.
		detailCubeCache.put(p, values);
		return values;
	}

	private Object[] calcWeight(Member[] ms, Object[] vs, int index) {
		return wc == null ? vs : wc.calc(ms, vs, index);
	}

	/**
	 * Merges two measure arrays with each measure's aggregator; when one side is null the other is
	 * returned as is. A null v1 becomes a fresh array folded against v2, so aggregated measures
	 * still pass through appendAggregator once.
	 */
	public Object[] appendAggregator(Object[] v1, Object[] v2) throws OlapException {
		if (v1 == null && v2 == null) {
			return null;
		}
		if (v2 == null) {
			return v1;
		}
		if (v1 == null) {
			v1 = new Object[measures.length];
			for (int i = 0; i < measures.length; ++i) {
				if (aggs[i] == null) {
					v1[i] = v2[i];
				} else {
					v1[i] = aggs[i].appendAggregator(v1[i], v2[i]);
				}
			}
			return v1;
		}
		Object[] result = new Object[v1.length];
		for (int i = 0; i < v1.length; ++i) {
			if (aggs[i] == null) {
				if (v2[i] != null) {
					if (v1[i] != null) {
						throw new OlapException("Measure '" + measures[i].getName() + "' no aggregator defined.");
					}
					result[i] = v2[i];
				}
			} else {
				result[i] = aggs[i].appendAggregator(v1[i], v2[i]);
			}
		}
		return result;
	}

	/**
	 * Same merge rules as appendAggregator, but through each aggregator's appendValue, the form
	 * used when raw records arrive in addRecord.
	 */
	public Object[] appendValue(Object[] v1, Object[] v2) throws OlapException {
		if (v1 == null && v2 == null) {
			return null;
		}
		if (v2 == null) {
			return v1;
		}
		if (v1 == null) {
			v1 = new Object[v2.length];
			for (int i = 0; i < v1.length; ++i) {
				if (aggs[i] == null) {
					v1[i] = v2[i];
				} else {
					v1[i] = aggs[i].appendValue(v1[i], v2[i]);
				}
			}
			return v1;
		}
		Object[] result = new Object[v1.length]; // You can create more smaller
													// array of 2 and set
													// values to.
		for (int i = 0; i < v1.length; ++i) {
			if (aggs[i] == null) {
				if (v2[i] != null) {
					if (v1[i] != null) {
						throw new OlapException("Measure '" + measures[i].getName() + "' no aggregator defined.");
					}
					result[i] = v2[i];
				}
			} else {
				result[i] = aggs[i].appendValue(v1[i], v2[i]);
			}
		}
		return result;
	}

	/**
	 * Map key for a tuple. Hash and equality use the Coordy coordinate when it is positive and the
	 * array of global orders otherwise. ms travels with the key so self-data rollup can recover
	 * the members.
	 */
	private class PointWithMembers {
		private long coordinate; // long coordinate.
		private Member[] ms;
		private int[] keys;
		private transient int h = 0;

		@SuppressWarnings("unused")
		public PointWithMembers(Member[] members, boolean keepMembers) {
			ms = new Member[members.length];
			// this happen after rollup body. the values must be stored for read
			// parent members.
			System.arraycopy(members, 0, ms, 0, members.length);

			keys = new int[members.length];
			for (int i = 0; i < keys.length; ++i) {
				keys[i] = ((MemberImpl) members[i]).getGlobalOrder();
			}
			coordinate = coordy.getCoord(keys);
		}

		@Override
		public int hashCode() {
			// A positive coordinate folds its two halves into the hash; otherwise the key array's
			// hash is computed lazily and cached in h.
			if (coordinate > 0) {
				return (int) (coordinate ^ (coordinate >>> 32));
			} else {
				if (h == 0) {
					h = Arrays.hashCode(keys);
				}
				return h;
			}
		}

		@Override
		public boolean equals(Object x) {
			if (x == null) {
				return false;
			}
			PointWithMembers p2 = (PointWithMembers) x;
			// The path is chosen by this point's coordinate alone, and the key loop runs over the
			// other point's length.
			if (coordinate > 0) {
				return coordinate == p2.coordinate;
			} else {
				int[] keys1 = keys;
				int[] keys2 = p2.keys;
				for (int i = 0; i < keys2.length; ++i) {
					if (keys1[i] != keys2[i]) {
						return false;
					}
				}
				return true;
			}
		}

	}

	@Override
	public void finishBuildData(Stats stats) throws OlapException {

		String message = "After finish build data:";
		logger.info(message);

		printStatistics(stats);

	}

	@Override
	public void release() {
		// Only the four value maps are cleared; the BB filter, weights and tester stay in place.
		detailCubeData.clear();

		selfData.clear();
		selfDataRollup.clear();
		detailCubeCache.clear();
	}

	@Override
	public void printStatistics(Stats stats) {

		String message;

		// A tuple held in both self-data maps is counted twice in this total.
		message = "All Cuba Data size:"
				+ (detailCubeData.size() + detailCubeCache.size() + selfData.size() + selfDataRollup.size());
		println(message);
		stats.appendMessage(message);

		message = "    detail data size:" + detailCubeData.size();
		println(message);
		stats.appendMessage(message);

		if (detailCubeCache.size() > 0) {
			message = " detail rollup cache size:" + detailCubeCache.size();
			println(message);
			stats.appendMessage(message);
		}

		if (selfData.size() > 0) {
			message = "    --not detail data size:" + selfData.size();
			println(message);
			stats.appendMessage(message);
		}

		// The rollup map can only fill when selfData has entries, so its size is printed under the
		// same condition.
		if (selfData.size() > 0) {
			message = "    --not detail data rollup size:" + selfDataRollup.size();
			println(message);
			stats.appendMessage(message);
		}

	}

	private void println(String message) {
		logger.info(message);

	}

	@Override
	public Object getByEvaluator(Evaluator evaluator) {
		// Lookup by evaluator always throws; values are read through getByMembers.
		throw new OlapException("Not supported.");
	}

	@Override
	public void setCalcBBFilterIndexes(BBFilterIndexes bbIndexes) {
		//do nothing
	}

	@Override
	public Iterator<Cell> cellIterator() {
		// Cell iteration always throws here.
		throw new OlapException("Not supported, only support with olapConfig.onlyRollupCubes=true");

	}

	@SuppressWarnings("unused")
	@Override
	public void afterBuild(CubeEvaluateContext evaluateContext,MetadataAPIImpl metadataAPI,MdxQuery mdxQuery,List<Map<String,Member>> allLinkMembers)
	{
		//do nothing
	}
}
