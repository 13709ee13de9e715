/*
 * An in-memory cube store. addRecord merges leaf-member records into detailCubeData and marks each
 * such combination and all its ancestor combinations in a bb filter index. Records containing a
 * non-leaf member go to selfData when a self-data flag is set, and finishAddRecord rolls them up
 * into selfDataRollup. Reads go through _getByEvaluator, which tries member calcs, the bb filter,
 * a per-point cache, stored leaf data, and finally drills into children and aggregates. Points are
 * hashed by a Coordy coordinate when it is positive, otherwise by the members' global orders.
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
import kd.bos.algo.olap.impl.EvaluatorImpl;
import kd.bos.algo.olap.impl.MemberImpl;
import kd.bos.algo.olap.impl.MetadataAPIImpl;
import kd.bos.algo.olap.impl.Stats;
import kd.bos.algo.olap.impl.WeightCalculation;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.MdxQuery;
import kd.bos.algo.olap.mdx.calc.Calc;

import org.apache.log4j.Logger;

public class MemCubeData2 extends CubeData implements CubeDataReader {

	private static final Logger logger = Logger.getLogger(MemCubeData2.class);

	/**
	 * Leaf-level records keyed by point; each value is an Object[] of per-measure values, and
	 * repeated records for a point are merged with appendValue.
	 */
	HashMap<PointWithMembers, Object> detailCubeData = new HashMap<PointWithMembers, Object>();

	/**
	 * Records whose member combination includes at least one non-leaf member; finishAddRecord
	 * reads the member array back out of each key.
	 */
	HashMap<PointWithMembers, Object> selfData = new HashMap<PointWithMembers, Object>();
	/**
	 * Filled by finishAddRecord, where each self-data record is merged once into every ancestor
	 * combination reachable from it.
	 */
	HashMap<PointWithMembers, Object> selfDataRollup = new HashMap<PointWithMembers, Object>();
	
	// 聚合角度计算瀑布数据的缓存
	HashMap<PointWithMembers, Object> detailCubeCache = new HashMap<PointWithMembers, Object>();

	private OlapConfig config;

	/**
	 * Holds every combination with data, either directly or through a descendant; when no calc
	 * applies, _getByEvaluator returns null for any combination not in it.
	 */
	private BBFilterIndexes bbFilterCube;

	private final Coordy coordy;
	
	/**
	 * Set to null when the cube has no weights, so calcWeight passes values through unchanged.
	 */
	private WeightCalculation wc;
	
	private DisableAggTester disableAggTester;
	
	/**
	 * Shared marker stored in detailCubeCache for a point known to have no data; it is matched by
	 * identity, so a real cached array never equals it.
	 */
	private Object[] nullObjects = new Object[0];

	/**
	 * Builds one aggregator per measure from its "aggregator" property. A measure without one
	 * keeps a null slot, and the merge methods then accept only one non-null value per point for
	 * that measure.
	 */
	public MemCubeData2(Cube cube, OlapConfig config) throws OlapException {
		super(cube);
		this.config = config;

		this.measures = cube.getMeasures();
		aggs = new Aggregator[measures.length];
		for (int i = 0; i < aggs.length; i++) {
			String aggName = (String) measures[i].getProperty("aggregator");
			if (aggName != null) {
				aggs[i] = Aggregator.getAggregator(aggName);
			}
		}

		this.bbFilterCube = new BBFilterIndexes(cube);
		this.coordy = new Coordy(cube.getDimensions(true));
		this.wc = new WeightCalculation(cube);
		if (!wc.hasWeight()) {
			wc = null;
		}
		disableAggTester = DisableAggTester.get(cube);
	}

	/**
	 * Leaf points are merged into detailCubeData and indexed in the bb filter. Non-leaf records
	 * are dropped unless supportSelfData or useSelfData is set.
	 */
	@Override
	public void addRecord(Member[] members, Object[] values) throws OlapException {

		boolean isLeaf = true;
		for (int i = 0; i < members.length; i++) {
			if (!members[i].isLeaf()) {
				isLeaf = false;
				break;
			}
		}

		if (!isLeaf && !config.supportSelfData && !config.useSelfData) // 明细数据rollup不需要。
			return;
		
		if (isLeaf) {
			PointWithMembers point = new PointWithMembers(members, false);
			Object[] vals = (Object[]) detailCubeData.get(point);
			vals = appendValue(vals, values);
			detailCubeData.put(point, vals);
			buildBB(bbFilterCube, members);
		} else {
			PointWithMembers point = new PointWithMembers(members, true);
			Object[] vals = (Object[]) selfData.get(point);
			vals = appendValue(vals, values);
			selfData.put(point, vals);
		}
	}
	

	public void buildBB(Member[] members) {
		buildBB(this.bbFilterCube, members);
	}
	
	/**
	 * Adds the combination, then recurses on each combination formed by replacing one member with
	 * its parent, so every ancestor combination of a record gets indexed. The inAll check stops a
	 * combination reached by a second route. Example: (a1, b1) with parents a0, b0 adds (a0,b1),
	 * (a0,b0), (a1,b0); reaching (a0,b0) again from (a1,b0) returns at once.
	 */
	private void buildBB(BBFilterIndexes bbFilter, Member[] members) {
		
		if (bbFilter.inAll(members)) {
			//已经在bb中了
			return;
		}

		bbFilter.add(members);

		Member[] parentMembers = null;
		for (int i = 0; i < members.length; i++) {
			Member parent = members[i].getParentMember();
			if (parent != null) {
				// Each dimension gets a fresh copy so its recursive call sees only its own single
				// substitution.
				parentMembers = new Member[members.length];
				System.arraycopy(members, 0, parentMembers, 0, members.length);
				parentMembers[i] = parent;

				buildBB(bbFilter, parentMembers);
			}
		}

	}

	/**
	 * Rollup runs only under supportSelfData; with useSelfData alone, selfData is stored but never
	 * rolled up here.
	 */
	@Override
	public void finishAddRecord(Stats stats) throws OlapException {
		// stats参数是为了记录运行时间，比如：logger.info("begin��+statsName);
		if (config.supportSelfData) {
			if (selfData.size() > 0) {
				Stats.StatItem item = stats.createStatItem("rollup self data");
				logger.info("begin rollup self data");
				long begin = System.currentTimeMillis();

				// 把所有非明细数据规范化到明细数据
				HashSet entrySet = new HashSet();
				// Iterates over a snapshot of the entries rather than the live map's entry set.
				entrySet.addAll(this.selfData.entrySet());

				Iterator<Map.Entry<PointWithMembers, Object[]>> iter = entrySet.iterator();
				while (iter.hasNext()) {
					Map.Entry<PointWithMembers, Object[]> entry = iter.next();
					Member[] members = entry.getKey().ms;
					// Dropping the member reference does not disturb the map, because hashCode and
					// equals use only coordinate and keys.
					entry.getKey().ms = null;
					Object[] values = entry.getValue();

					rollupParentForSelfData(members, values);
				}

				long end = System.currentTimeMillis();

				logger.info("data rollup cost " + (end - begin) + "ms, size:" + selfDataRollup.size());
				item.append("size:" + selfDataRollup.size());
				item.close();
			}
		}
	}

	/**
	 * Starts one upward walk per dimension whose member has a parent. excludePoints is shared by
	 * all walks for this record, so each ancestor combination receives the record only once, even
	 * when several paths reach it.
	 */
	private void rollupParentForSelfData(Member[] members, Object[] values) throws OlapException {
		HashSet<PointWithMembers> excludePoints = new HashSet<PointWithMembers>();
		for (int i = 0; i < members.length; i++) {
			if (members[i].getParentMember() != null) {
				Member[] tempMembers = new Member[members.length];
				System.arraycopy(members, 0, tempMembers, 0, members.length);
				tempMembers[i] = members[i].getParentMember();

				_rollupParentForSelfData(i, tempMembers, members, values, excludePoints);
			}
		}
	}

	/**
	 * Weights the values for the dimension just raised, merges them into selfDataRollup, then
	 * recurses upward. The weighted values are passed on, so a higher point gets the values as
	 * weighted at each step of the first path that reached it.
	 */
	private void _rollupParentForSelfData(int rollupMemberIndex, Member[] members, Member[] childMembers,
			Object[] values, HashSet<PointWithMembers> excludePoints) throws OlapException {

		PointWithMembers point = new PointWithMembers(members, false);
		if (excludePoints.contains(point)) {
			return;
		}

		values = calcWeight(members, values, rollupMemberIndex);

		Object[] vals = (Object[]) selfDataRollup.get(point);
		vals = appendValue(vals, values);
		selfDataRollup.put(point, vals);

		excludePoints.add(point);

		for (int i = 0; i < members.length; i++) {
			if (members[i].getParentMember() != null) {
				Member[] tempMembers = new Member[members.length];
				System.arraycopy(members, 0, tempMembers, 0, members.length);
				tempMembers[i] = members[i].getParentMember();

				_rollupParentForSelfData(i, tempMembers, members, values, excludePoints);
			}
		}
	}

	public Object[] getByMembers(Member[] members) throws OlapException {
		throw new OlapException("Not supported.");
	}

	@Override
	public Object getByEvaluator(Evaluator evaluator) {
		return _getByEvaluator((EvaluatorImpl) evaluator, evaluator.getCurrentMembers(), evaluator.getCurrentMeasure());
	}

	/**
	 * Order of resolution: member calcs, then the disable-agg rule, then data and bb-filter
	 * checks, then the cache for non-leaf points, then stored leaf data, then drill-down. The
	 * disable-agg test looks at the evaluator's current members.
	 */
	public Object _getByEvaluator(Evaluator evaluator, Member[] members, Member measure) {
		boolean hasCalc = false;
		boolean allLeaf = true;
		boolean hasDisableAgg = false;
		if (disableAggTester!=null) {
			if(disableAggTester.test(evaluator.getCurrentMembers())) {
				hasDisableAgg = true;
			}
		}
		for (int i = 0; i < members.length; i++) {
			if (!members[i].isLeaf())
				allLeaf = false;
		}
		

		for (int i = 0; i < members.length; i++) {
			boolean memberHasCalc = ((MemberImpl) members[i]).hasCalc(!hasDisableAgg);
			if (memberHasCalc) {
				hasCalc = true;
				Calc calc = ((MemberImpl) members[i]).getCalc(members, (EvaluatorImpl) evaluator, !hasDisableAgg, allLeaf);
				if (calc != null) {
					// The first member, in dimension order, that yields a non-null calc decides
					// the result.
					return calc.evaluate(evaluator.push());
				}
			}
		}
		
		// With aggregation disabled for this combination and no calc result, stored data is never
		// consulted.
		if (hasDisableAgg) {
			return null;
		}
		
		// Without any calc, a member flagged as having no data, or a combination missing from the
		// bb filter, cannot hold values.
		if (!hasCalc) {
			for (int i = 0; i < members.length; i++) {
				if (!members[i].hasData()) {
					return null;
				}
			}
			
			if (!bbFilterCube.inAll(members)) {
				return null;
			}
		}
		
		// 现在开始计算真正的数据，对*.*.*这样的全解数据，如果计算不包含Calc,则需要做cache
		PointWithMembers point = new PointWithMembers(members, false);
		Object[] values = null;
		// Leaf points skip the cache, since detailCubeData answers them directly.
		if (!allLeaf) {
			values = (Object[]) detailCubeCache.get(point);
			if (values == this.nullObjects) {
				return null;
			}
			if (values != null) {
				return fetchMeasureObject(values, measure);
			}
		}
		
		values = (Object[]) detailCubeData.get(point);
		if (values != null) {
			return fetchMeasureObject(values, measure);
		}

		// run down 因为有selfData，所以执行run down时，基于currentMembers是不会漏掉数据的。
		Member ms[] = new Member[members.length];
		System.arraycopy(members, 0, ms, 0, ms.length);
		for (int i = 0; i < members.length; i++) {
			Member[] children = ((MemberImpl) members[i]).getChildren();
			if (children == null || children.length <= 0)
				continue;
			for (int j = 0; j < children.length; j++) {
				ms[i] = children[j];
				// When calcs are involved, every child is visited, because a calc may still
				// produce a value.
				if (!hasCalc) {
					if(!(ms[i].hasData() || ms[i].hasCalc(true)))
						continue;
				}
				Object[] vals = _getByEvaluatorAllMeasure(evaluator.push(ms), ms);
				if (vals != null) {
					vals = calcWeight(ms, vals, i);
					if (vals != null) {
						if (values == null) {
							values = new Object[this.aggs.length];
						}
						for (int k = 0; k < measures.length; k++) {
							if (aggs[k] != null) {
								values[k] = aggs[k].appendAggregator(values[k], vals[k]);
							}
						}
					}
				}
			}

			break;
		}
		// Leaf points are cached here too, though only non-leaf lookups read the cache back.
		if (values == null) {
			detailCubeCache.put(point, nullObjects);
			return null;
		}
		detailCubeCache.put(point, values);
		return fetchMeasureObject(values, measure);
	}
	
	/**
	 * Evaluates every cube measure for the given members by switching the evaluator's measure
	 * context; that context is left on the last measure.
	 */
	public Object[] _getByEvaluatorAllMeasure(Evaluator evaluator, Member[] currentMembers) {
		final Member[] measures = evaluator.getSchemaReader().getCube().getMeasures();
		final Object[] values = new Object[measures.length];
		for(int i=0; i<measures.length; i++) {
			evaluator.setContext(measures[i]);
			values[i] = _getByEvaluator(evaluator, currentMembers, measures[i]);
		}
		return values;
	}
	
	/**
	 * Value arrays are indexed by measure ordinal.
	 */
	private final Object fetchMeasureObject(Object[] values, Member measure) {
		return values[measure.getOrdinal()];
	}

	/**
	 * index is the dimension being rolled up or drilled along.
	 */
	private Object[] calcWeight(Member[] ms, Object[] vs, int index) {
		return this.wc==null?vs:wc.calc(ms, vs, index);
	}

	/**
	 * Merges two aggregated vectors into a new array. A measure without an aggregator passes a
	 * value through only when one side is null; two non-null values throw. A null newValues
	 * returns oldValues itself, and a null oldValues still runs each aggregator against null.
	 */
	public Object[] appendAggregator(Object[] oldValues, Object[] newValues) throws OlapException {
		if (oldValues == null && newValues == null) {
			return null;
		}
		if (newValues == null) {
			return oldValues;
		}
		if (oldValues == null) {
			oldValues = new Object[measures.length];
			for (int i = 0; i < measures.length; i++) {
				if (aggs[i] == null) {
					oldValues[i] = newValues[i];
				} else {
					oldValues[i] = aggs[i].appendAggregator(oldValues[i], newValues[i]);
				}
			}
			return oldValues;
		}

		Object[] result = new Object[oldValues.length];
		for (int i = 0; i < oldValues.length; i++) {
			if (aggs[i] == null) {
				if (newValues[i] == null) {
					continue;
				}
				if (oldValues[i] == null) {
					result[i] = newValues[i];
					continue;
				}
				throw new OlapException("Measure '" + measures[i].getName() + "' no aggregator defined.");
			} else {
				result[i] = aggs[i].appendAggregator(oldValues[i], newValues[i]);
			}
		}
		return result;
	}

	/**
	 * Same rules as appendAggregator but uses each aggregator's appendValue, for raw records. When
	 * oldValues is null, the result is sized from newValues.
	 */
	public Object[] appendValue(Object[] oldValues, Object[] newValues) throws OlapException {
		if (oldValues == null && newValues == null) {
			return null;
		}
		if (newValues == null) {
			return oldValues;
		}
		if (oldValues == null) {
			oldValues = new Object[newValues.length];
			for (int i = 0; i < oldValues.length; i++) {
				if (aggs[i] == null) {
					oldValues[i] = newValues[i];
				} else {
					oldValues[i] = aggs[i].appendValue(oldValues[i], newValues[i]);
				}
			}
			return oldValues;
		}

		Object[] result = new Object[oldValues.length];
		for (int i = 0; i < oldValues.length; i++) {
			if (aggs[i] == null) {
				if (newValues[i] == null) {
					continue;
				}
				if (oldValues[i] == null) {
					result[i] = newValues[i];
					continue;
				}
				throw new OlapException("Measure '" + measures[i].getName() + "' no aggregator defined.");
			} else {
				result[i] = aggs[i].appendValue(oldValues[i], newValues[i]);
			}
		}
		return result;
	}

	/**
	 * Map key for a member combination: keys holds each member's global order, and coordinate is
	 * the single number Coordy derives from them.
	 */
	private class PointWithMembers {
		private long coordinate;
		private Member[] ms;
		private int[] keys;
		private transient int h = 0;
		
		
		public PointWithMembers(Member[] members, boolean keepMembers) {
			ms = new Member[members.length];
			System.arraycopy(members, 0, ms, 0, members.length);
			keys = new int[members.length];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = ((MemberImpl) members[i]).getGlobalOrder();
			}
			coordinate = coordy.getCoord(keys);
		}

		@Override
		public int hashCode() {
			// Without a positive coordinate, the array hash is memoized in h; a hash that is
			// itself 0 is recomputed on every call.
			if (coordinate>0) {
				return (int) (coordinate ^ (coordinate >>> 32));
			}
			
			if (h==0) {
				h = Arrays.hashCode(keys);
			}
			return h;
		}

		@Override
		public boolean equals(Object x) {
			if (x == null) {
				return false;
			}
			PointWithMembers other = (PointWithMembers) x;
			// Equality depends only on this point's coordinate when it is positive; otherwise
			// global orders are compared over the other point's length.
			if (coordinate>0) {
				return coordinate==other.coordinate;
			}
			
			int[] thisKeys = keys;
			int[] otherKeys = other.keys;
			for (int i = 0; i < otherKeys.length; i++) {
				if (thisKeys[i] != otherKeys[i]) {
					return false;
				}
			}
			return true;
		}
		
		
	}

	@Override
	public void finishBuildData(Stats stats) throws OlapException {
		String message = "After finish build data:";
		logger.info(message);

		printStatistics(stats);
	}

	/**
	 * Empties all four maps; the bb filter index is left as is.
	 */
	@Override
	public void release() {
		detailCubeData.clear();
		selfData.clear();
		selfDataRollup.clear();
		detailCubeCache.clear();
	}

	@Override
	public void printStatistics(Stats stats) {
		String message = "All Cuba Data size:" + (detailCubeData.size() + detailCubeCache.size() + selfData.size() + selfDataRollup.size());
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

		// The rollup size is reported only when selfData is non-empty, matching when
		// finishAddRecord fills it.
		if (selfData.size() > 0) {
			message = "    --not detail data rollup size:" + selfDataRollup.size();
			println(message);
			stats.appendMessage(message);
		}
	}

	private void println(String message) {
		logger.info(message);
	}

	/**
	 * No-op; this store keeps its own bb filter built during addRecord.
	 */
	@Override
	public void setCalcBBFilterIndexes(BBFilterIndexes bbIndexes) {
	}
	
	/**
	 * Cell iteration is not offered by this store and always throws.
	 */
	@Override
	public Iterator<Cell> cellIterator() {
    	throw new OlapException("Not supported, only support with olapConfig.onlyRollupCubes=true");
    }

	/**
	 * No post-build work is done here.
	 */
	@Override
	public void afterBuild(CubeEvaluateContext evaluateContext, MetadataAPIImpl metadataAPI, MdxQuery mdxQuery,
			List<Map<String, Member>> allLinkMembers) {
	}
}
