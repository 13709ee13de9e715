/*
 * Stores cube measure values in memory, keyed by member coordinates, and answers cell lookups by
 * rolling up leaf data on demand. addRecord puts leaf-level records into detailCubeData, merging
 * duplicates with the first measure's aggregator. It also registers each record and all of its
 * ancestor combinations in a bounding filter index. Lookups go through getByEvaluator, which reads
 * stored data directly until setCalcBBFilterIndexes picks a dimension with calculated members;
 * after that it first asks that dimension's member for a calculation. Non-leaf results are
 * computed by recursively aggregating children along one dimension, then memoized in
 * detailCubeCache, while empty results are remembered in nullBitSet.
 */
package kd.bos.algo.olap.cubedata;

import java.util.Arrays;
import java.util.HashMap;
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
import kd.bos.algo.olap.impl.DimensionImpl;
import kd.bos.algo.olap.impl.EvaluatorImpl;
import kd.bos.algo.olap.impl.MemberImpl;
import kd.bos.algo.olap.impl.MetadataAPIImpl;
import kd.bos.algo.olap.impl.Stats;
import kd.bos.algo.olap.impl.WeightCalculation;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.MdxQuery;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.util.BitSetFactory;
import kd.bos.algo.olap.util.LongBitSet;

import org.apache.log4j.Logger;

public class MemCubeData4 extends CubeData implements CubeDataReader {
	private static final Logger logger = Logger.getLogger(MemCubeData4.class);
	
	/**
	 * Leaf-level records: every member in the key is a leaf, and repeated keys are merged with
	 * appendValue.
	 */
	HashMap<PointWithMembers, Object> detailCubeData = new HashMap();
	/**
	 * Records whose members include a non-leaf, kept only when config.supportSelfData is set.
	 */
	HashMap<PointWithMembers, Object> selfData = new HashMap();
	HashMap<PointWithMembers, Object> selfDataRollup = new HashMap();
	/**
	 * Memoized non-leaf rollup results, filled by aggInCube and _getByEvaluator and keyed like the
	 * detail data.
	 */
	HashMap<PointWithMembers, Object> detailCubeCache = new HashMap();
	private OlapConfig config;
	/**
	 * Holds every combination reachable from a detail record by replacing members with their
	 * ancestors.
	 */
	private BBFilterIndexes bbFilterCube;
	/**
	 * Null until setCalcBBFilterIndexes supplies it.
	 */
	private BBFilterIndexes bbFilterCalc;
	/**
	 * Turns the members' global orders into one long coordinate, used for hashing, equality and
	 * the nullBitSet index.
	 */
	private final Coordy coordy;
	/**
	 * Null when the cube has no weights, so calcWeight passes values through unchanged.
	 */
	private WeightCalculation wc;
	private DisableAggTester disableAggTester;
	// coordinates already known to aggregate to null
	private LongBitSet nullBitSet = BitSetFactory.createLongBitSet();
	/**
	 * Index of the first dimension with calculated members. It is -1 until setCalcBBFilterIndexes
	 * finds one, and while it is -1, lookups never evaluate calculations.
	 */
	private int calcDimensionIndex = -1;

	public MemCubeData4(Cube cube, OlapConfig config) throws OlapException {
		super(cube);
		this.config = config;
		measures = cube.getMeasures();
		// One aggregator per measure. An entry stays null when its measure has no "aggregator"
		// property, and only aggs[0] is used for merging.
		aggs = new Aggregator[measures.length];
		for (int i = 0; i < aggs.length; i++) {
			String aggName = (String) measures[i].getProperty("aggregator");
			if (aggName != null)
				aggs[i] = Aggregator.getAggregator(aggName);
		}
		bbFilterCube = new BBFilterIndexes(cube);
		coordy = new Coordy(cube.getDimensions(true));
		wc = new WeightCalculation(cube);
		if (!wc.hasWeight())
			wc = null;
		disableAggTester = DisableAggTester.get(cube);
	}

	public void addRecord(Member[] members, Object[] values) throws OlapException {
		// A record counts as detail only if every member is a leaf; a single non-leaf member
		// diverts it.
		boolean isLeaf = true;
		for (int i = 0; i < members.length; i++)
			if (!members[i].isLeaf())
			{
				isLeaf = false;
				break;	
			}
		
		if (isLeaf) {
			PointWithMembers p = new PointWithMembers(members, false);
			
			for (int i = 0; i < members.length; i++)
				((MemberImpl) members[i]).setHasData(true);
			
			// Only values[0] is stored, and a duplicate point is merged with the earlier value
			// through the first aggregator instead of replacing it.
			Object vs = detailCubeData.get(p);
			vs = appendValue(vs, values[0]);
			
			detailCubeData.put(p, vs);
			// Registering all ancestors here lets _getDataInCube reject a coordinate with no
			// detail data beneath it without descending.
			buildBB(bbFilterCube, members);
		}
		else if (config.supportSelfData)
		{
			// Reached only when supportSelfData is on; otherwise a non-leaf record is ignored.
			PointWithMembers p = new PointWithMembers(members, true);

			for (int i = 0; i < members.length; i++)
				((MemberImpl) members[i]).setHasData(true);


			Object vs = selfData.get(p);
			vs = appendValue(vs, values[0]);

			selfData.put(p, vs);
		}
	}

	public void buildBB(Member[] members) {
		buildBB(bbFilterCube, members);
	}

	/**
	 * Adds members and recursively every combination made by replacing one member with its parent.
	 * For leaves (a1, b1) with parents A and B, this adds (a1,b1), (A,b1), (A,B) and (a1,B). The
	 * early return, when inAll already reports the combination, keeps shared ancestors from being
	 * walked again.
	 */
	private void buildBB(BBFilterIndexes bbFilter, Member[] members) {
		if (bbFilter.inAll(members))
			return;

		bbFilter.add(members);

		Member[] parentMembers = null;
		for (int i = 0; i < members.length; i++) {
			Member parent = members[i].getParentMember();
			if (parent == null)
				continue;
			// A fresh copy per dimension, so one branch's substitution does not leak into the next
			// dimension's branch.
			parentMembers = new Member[members.length];
			System.arraycopy(members, 0, parentMembers, 0, members.length);
			parentMembers[i] = parent;
			buildBB(bbFilter, parentMembers);
		}
	}

	public Object getByEvaluator(Evaluator evaluator) {
		if (this.calcDimensionIndex < 0) {
			return this.getByCube((EvaluatorImpl) evaluator, evaluator.getCurrentMembers(), evaluator.getCurrentMeasure());
		}
		return this._getByEvaluator((EvaluatorImpl) evaluator, evaluator.getCurrentMembers(), evaluator.getCurrentMeasure());
	}

	private Object getByCube(EvaluatorImpl evaluator, Member[] currentMembers, Member currentMeasure) {
		// A coordinate the DisableAggTester rejects yields null without touching stored data.
		if (disableAggTester != null && disableAggTester.test(currentMembers))
			return null;

		PointWithMembers point = new PointWithMembers(currentMembers, false);

		return _getDataInCube(currentMembers, point);
	}

	/**
	 * Resolution order: a Calc from the calc dimension's member wins, then disabled aggregation
	 * yields null. After that, leaves read detailCubeData and known nulls or cached rollups return
	 * at once. Points outside bbFilterCalc use the plain cube rollup; all others evaluate their
	 * children recursively so that calculated descendants contribute.
	 */
	private Object _getByEvaluator(Evaluator evaluator, Member[] members, Member measure) {
		
		boolean allLeaf = true;
		boolean hasDisableAgg = false;
		if (disableAggTester != null && disableAggTester.test(evaluator.getCurrentMembers()))
			hasDisableAgg = true;

		for (int i = 0; i < members.length; i++) {
			if (!members[i].isLeaf()) {
				allLeaf = false;
			}
		}

		Calc calc = ((MemberImpl) members[calcDimensionIndex]).getCalc(members, (EvaluatorImpl) evaluator, !hasDisableAgg,
				allLeaf);

		if (calc != null) {
			return calc.evaluate(evaluator.push());
		}

		if (hasDisableAgg)
			return null;

		Object values = null;

		PointWithMembers point = new PointWithMembers(members, false);

		if (allLeaf) {
			return detailCubeData.get(point);
		}

		if (nullBitSet.get(point.coordinate))
			return null;

		values = detailCubeCache.get(point);
		if (values != null) {
			return values;
		}

		// A point absent from bbFilterCalc has no calculated member beneath it, so the stored-data
		// rollup in aggInCube suffices.
		boolean bbFilterCalcTest = bbFilterCalc != null && bbFilterCalc.inOne(members);

		if (!bbFilterCalcTest) {
			return this.aggInCube(members, point);
		}

		// Working copy in which one slot is overwritten with each child; the recursive call copies
		// its own members, so this array stays stable during the loop.
		Member[] ms = new Member[members.length];
		System.arraycopy(members, 0, ms, 0, ms.length);

		boolean processed = false;
		// Rolls up along the first non-calc dimension whose member has children, and the break
		// stops after that dimension because its children already cover the whole point.
		for (int i = 0; i < members.length; i++) {
			if (calcDimensionIndex == i)
				continue;

			Member[] children = ((MemberImpl) members[i]).getChildren();
			if (children == null || children.length <= 0)
				continue;

			for (int j = 0; j < children.length; j++) {
				ms[i] = children[j];

				Object vs = null;
				// Children with no data and no calc filter entry are skipped, since they cannot
				// contribute.
				if (ms[i].hasData() || bbFilterCalc.inOne(ms)) {
					vs = this._getByEvaluator(evaluator.push(ms), ms, evaluator.getCurrentMeasure());
					if (vs != null) {
						vs = calcWeight(ms, vs, i);
						if (vs != null)
							values = appendAggregator(values, vs);
					}
				}
			}
			processed = true;
			break;
		}

		// Only when no other dimension could be split, and the calc member has descendants with
		// expressions, is the point built from the calc dimension's own children.
		if (!processed && members[calcDimensionIndex].isDesendantHasExpression()) {
			Member[] children = ((MemberImpl) members[calcDimensionIndex]).getChildren();
			if (children != null && children.length > 0) {
				for (int j = 0; j < children.length; j++) {
					ms[calcDimensionIndex] = children[j];

					Object vs = null;
					if (ms[calcDimensionIndex].hasData() || bbFilterCalc.inOne(ms)) {
						vs = this._getByEvaluator(evaluator.push(ms), ms, evaluator.getCurrentMeasure());
						if (vs != null) {
							vs = calcWeight(ms, vs, calcDimensionIndex);
							if (vs != null)
								values = appendAggregator(values, vs);
						}
					}
				}
			}

		}

		// Recording the empty result lets later lookups at this coordinate return null
		// immediately.
		if (values == null) {
			this.nullBitSet.set(point.coordinate);
			return null;
		}

		this.detailCubeCache.put(point, values);

		return values;
	}

	private Object _getDataInCube(Member[] members) throws OlapException {
		PointWithMembers point = new PointWithMembers(members, false);
		return _getDataInCube(members, point);
	}

	/**
	 * Returns null early if any member has no data or the combination never reached bbFilterCube,
	 * meaning no detail record lies beneath it.
	 */
	private Object _getDataInCube(Member[] members, PointWithMembers point) throws OlapException {
		boolean allLeaf = true;
		for (int i = 0; i < members.length; i++) {
			if (!members[i].hasData())
				return null;
			if (!members[i].isLeaf())
				allLeaf = false;
		}
		if (!bbFilterCube.inAll(members))
			return null;

		Object values = null;

		if (allLeaf) {
			return detailCubeData.get(point);
		}

		if (nullBitSet.get(point.coordinate))
			return null;

		values = detailCubeCache.get(point);
		if (values != null)
			return values;

		return aggInCube(members, point);
	}

	// rolls up along the first dimension whose member has children
	private Object aggInCube(Member[] members, PointWithMembers point) throws OlapException {

		Object values = null;
		
		Member[] ms = new Member[members.length];
		System.arraycopy(members, 0, ms, 0, ms.length);
		// Example: for (Year, AllProducts) where Year has children Q1 to Q4, the result aggregates
		// (Qk, AllProducts) for each quarter with data. Each of those recurses along its own first
		// splittable dimension until it reaches leaves.
		for (int i = 0; i < members.length; i++) {
			Member[] children = ((MemberImpl) members[i]).getChildren();
			if (children == null || children.length <= 0)
				continue;
			for (int j = 0; j < children.length; j++) {
				ms[i] = children[j];
				if (ms[i].hasData()) {
					Object vs = _getDataInCube(ms);
					if (vs != null) {
						// Weighting is told which dimension the rollup went along.
						vs = calcWeight(ms, vs, i);
						if (vs != null)
							values = appendAggregator(values, vs);
					}
				}
			}
			break;
		}

		if (values == null) {
			this.nullBitSet.set(point.coordinate);
			return null;
		}

		this.detailCubeCache.put(point, values);

		return values;
	}

	private Object calcWeight(Member[] ms, Object vs, int index) {
		return wc == null ? vs : wc.calc(ms, vs, index);
	}

	public Object appendAggregator(Object v1, Object v2) throws OlapException {
		return aggs[0].appendAggregator(v1, v2);
	}

	public Object appendValue(Object v1, Object v2) throws OlapException {
		return aggs[0].appendValue(v1, v2);
	}

	/**
	 * Hash key for a member combination: keys holds each member's global order, and coordinate
	 * holds the long that coordy derives from them.
	 */
	private class PointWithMembers {

		private long coordinate;
		private int[] keys;
		private transient int h = 0;

		public PointWithMembers(Member[] members, boolean keepMembers) {
			keys = new int[members.length];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = ((MemberImpl) members[i]).getGlobalOrder();
			}
			coordinate = coordy.getCoord(keys);
		}

		@Override
		public int hashCode() {
			// A positive coordinate identifies the point on its own; otherwise the keys' hash is
			// computed once and cached in h.
			if (coordinate > 0) {
				return (int) (coordinate ^ (coordinate >>> 32));
			}
			if (h == 0) {
				h = Arrays.hashCode(keys);
			}
			return h;
		}

		@Override
		public boolean equals(Object x) {
			if (x == null) {
				return false;
			}

			PointWithMembers p2 = (PointWithMembers) x;

			// Positive coordinates compare directly; otherwise keys compare element by element
			// over the other point's length.
			if (coordinate > 0) {
				return (coordinate == p2.coordinate);
			}

			int[] keys1 = keys;
			int[] keys2 = p2.keys;
			for (int i = 0; i < keys2.length; i++) {
				if (keys1[i] != keys2[i]) {
					return false;
				}
			}
			return true;
		}
	}

	public void finishBuildData(Stats stats) throws OlapException {
		String message = "After finish build data:";
		logger.info(message);
		printStatistics(stats);
	}

	public void finishAddRecord(Stats stats) throws OlapException {
	}

	public void release() {
		detailCubeData.clear();
		selfData.clear();
		selfDataRollup.clear();
		detailCubeCache.clear();
	}

	public void printStatistics(Stats stats) {
		// The total counts entries of all four maps, so it includes memoized rollups as well as
		// loaded records.
		String message = "All Cuba Data size:"
				+ (detailCubeData.size() + detailCubeCache.size() + selfData.size() + selfDataRollup.size());
		println(message);
		stats.appendMessage(message);
		message = "    detail data size:" + detailCubeData.size();
		println(message);
		stats.appendMessage(message);
		// Each optional line appears only when its map is non-empty.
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
		if (selfDataRollup.size() > 0) {
			message = "    --not detail data rollup size:" + selfDataRollup.size();
			println(message);
			stats.appendMessage(message);
		}

	}

	private void println(String message) {
		logger.info(message);
	}

	/**
	 * Switches getByEvaluator to the calculation-aware path, taking the first dimension with
	 * calculated members; if none exists, the index stays -1 and lookups stay on getByCube.
	 */
	public void setCalcBBFilterIndexes(BBFilterIndexes bbIndexes) {
		this.bbFilterCalc = bbIndexes;
		DimensionImpl[] dims = (DimensionImpl[]) cube.getDimensions();
		for (int i = 0; i < dims.length; i++) {
			if (dims[i].hasCalcMembers()) {
				this.calcDimensionIndex = i;
				break;
			}
		}
	}

	@Override
	public Iterator<Cell> cellIterator() {
		// Cells cannot be enumerated from this store; every call throws.
		throw new OlapException("Not supported, only support with olapConfig.onlyRollupCubes=true");
	}

	public void afterBuild(CubeEvaluateContext evaluateContext, MetadataAPIImpl metadataAPI, MdxQuery mdxQuery,
			List<Map<String, Member>> allLinkMembers) {
	}

}
