package kd.bos.algo.olap.cubedata;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.olap.Aggregator;
import kd.bos.algo.olap.Cell;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapConfig;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.impl.BBFilterIndexes;
import kd.bos.algo.olap.impl.CellImpl;
import kd.bos.algo.olap.impl.CubeEvaluateContext;
import kd.bos.algo.olap.impl.CubeImpl;
import kd.bos.algo.olap.impl.MemberImpl;
import kd.bos.algo.olap.impl.MetadataAPIImpl;
import kd.bos.algo.olap.impl.Stats;
import kd.bos.algo.olap.impl.WeightCalculation;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.MdxQuery;

import org.apache.log4j.Logger;

/**
 * Cube data used with OlapConfig.onlyRollupCubes: every measure of each stored point is kept, and
 * once all records are in, each point is rolled up eagerly to the members named by
 * MetadataAPI.setRollupMembers (to all ancestors when none were set). cellIterator then yields
 * every stored and rolled-up cell.
 */
public class OnlyRollupCubeData extends CubeData implements CubeDataReader {
	private static final Logger logger = Logger.getLogger(OnlyRollupCubeData.class);

	private MetadataAPIImpl metadataApi;

	private OlapConfig config;

	private WeightCalculation wc;

	private DisableAggTester disableAggTester;

	/**
	 * Records merged per point, in input order; dropped once rolled up.
	 */
	private LinkedHashMap<PurePoint, Object[]> recordData = new LinkedHashMap<PurePoint, Object[]>();

	private int recordPointCount;

	/**
	 * Every cell of the cube: the stored points and their roll-ups, one value per measure.
	 */
	private LinkedHashMap<PurePoint, Object[]> cubeData = new LinkedHashMap<PurePoint, Object[]>();

	public OnlyRollupCubeData(MetadataAPIImpl metadataApi, CubeImpl cube, OlapConfig config) throws OlapException {
		super(cube);
		this.metadataApi = metadataApi;
		this.config = config;
		this.measures = cube.getMeasures();
		aggs = new Aggregator[measures.length];
		for (int i = 0; i < aggs.length; ++i) {
			// A measure without an "aggregator" property leaves a null slot in aggs, which
			// appendValue and addCell test for.
			String aggName = (String) measures[i].getProperty("aggregator");
			if (aggName != null) {
				aggs[i] = Aggregator.getAggregator(aggName);
			}
		}
		wc = new WeightCalculation(cube);
		// Without weights wc stays null, and calcWeight then passes values through unchanged.
		if (!wc.hasWeight()) {
			wc = null;
		}
		disableAggTester = DisableAggTester.get(cube);
	}

	/**
	 * Non-leaf records are dropped unless self data is enabled; repeated points are merged per
	 * measure, or replaced with useLastData.
	 */
	@Override
	public void addRecord(Member[] ms, Object[] values) throws OlapException {
		boolean isLeaf = true;
		for (int i = 0; i < ms.length; ++i) {
			if (!ms[i].isLeaf()) {
				isLeaf = false;
				break;
			}
		}
		// A record with any non-leaf member is self data.
		if (!isLeaf && !config.supportSelfData && !config.useSelfData) {
			return;
		}
		for (int i = 0; i < ms.length; ++i) {
			((MemberImpl) ms[i]).setHasData(true);
		}
		PurePoint p = new PurePoint(ms);
		// A null previous row makes appendValue start afresh, which is how useLastData replaces
		// the earlier record.
		Object[] vs = config.useLastData ? null : recordData.get(p);
		recordData.put(p, appendValue(vs, values));
	}

	/**
	 * Rolls every stored point up into cubeData.
	 */
	@Override
	public void finishAddRecord(Stats stats) throws OlapException {
		Stats.StatItem item = stats.createStatItem("rollup cube data");
		long begin = System.currentTimeMillis();

		List<Member> list = metadataApi.getRollupMembers();
		// null means every ancestor is a roll-up target.
		Set<Member> rollupMembers = list == null ? null : new HashSet<Member>(list);
		for (Map.Entry<PurePoint, Object[]> entry : recordData.entrySet()) {
			// Cloned because rollup overwrites slots of ms while it recurses, and the key's array
			// must not change.
			Member[] ms = entry.getKey().getMembers().clone();
			rollup(0, ms, entry.getValue(), false, rollupMembers);
		}
		// Kept for printStatistics, since recordData is released just below.
		recordPointCount = recordData.size();
		recordData = null;

		logger.info("data rollup cost " + (System.currentTimeMillis() - begin) + "ms, size:" + cubeData.size());
		item.append("size:" + cubeData.size());
		item.close();
	}

	/**
	 * Visits every combination in which each dimension from index on keeps its stored member or
	 * takes one of its roll-up ancestors. On the way up, the values take the weight of each child
	 * left behind, as aggregation does.
	 */
	private void rollup(int index, Member[] ms, Object[] values, boolean rolled, Set<Member> rollupMembers)
			throws OlapException {
		if (index == ms.length) {
			addCell(ms, values, rolled);
			return;
		}
		// Example: for a point (a1, b1), where a1's parent is A and b1's parent is B, the cells
		// are (a1,b1), (a1,B), (A,b1) and (A,B), in that order.
		rollup(index + 1, ms, values, rolled, rollupMembers);

		Member stored = ms[index];
		Object[] vs = values;
		Member child = stored;
		Member parent = stored.getParentMember();
		while (parent != null) {
			// The weight is computed with the child in this slot, so each step up applies the
			// weight of the member being left.
			ms[index] = child;
			vs = calcWeight(ms, vs, index);
			// A null weight result ends the climb in this dimension; higher ancestors get nothing
			// from this point.
			if (vs == null) {
				break;
			}
			// A parent that is not a roll-up target gets no cell, but the climb passes through it,
			// so its weight still counts toward higher ancestors.
			if (rollupMembers == null || rollupMembers.contains(parent)) {
				ms[index] = parent;
				rollup(index + 1, ms, vs, true, rollupMembers);
			}
			child = parent;
			parent = parent.getParentMember();
		}
		// Restores the slot so the caller's array is as it was.
		ms[index] = stored;
	}

	/**
	 * Merges values into the cell at ms. A measure without an aggregator keeps only its stored
	 * value and is not rolled up; points where aggregation is disabled get no cell.
	 */
	private void addCell(Member[] ms, Object[] values, boolean rolled) throws OlapException {
		if (disableAggTester != null && disableAggTester.test(ms)) {
			return;
		}
		PurePoint p = new PurePoint(ms);
		Object[] cell = cubeData.get(p);
		if (cell == null) {
			// A new cell starts all null; each aggregator then folds values into it.
			cell = new Object[measures.length];
			cubeData.put(p, cell);
		}
		for (int k = 0; k < measures.length; ++k) {
			if (aggs[k] != null) {
				// A null value leaves the cell as it is.
				if (values[k] != null) {
					cell[k] = aggs[k].appendAggregator(cell[k], values[k]);
				}
			} else if (!rolled) {
				cell[k] = values[k];
			}
		}
	}

	private Object[] calcWeight(Member[] ms, Object[] vs, int index) {
		return wc == null ? vs : wc.calc(ms, vs, index);
	}

	/**
	 * Folds a record into the stored row per measure. A measure without an aggregator may take a
	 * value only once per point.
	 */
	private Object[] appendValue(Object[] v1, Object[] v2) throws OlapException {
		Object[] result = new Object[v2.length];
		for (int i = 0; i < v2.length; ++i) {
			// v1 is null for a point's first record.
			Object old = v1 == null ? null : v1[i];
			if (aggs[i] == null) {
				if (old != null && v2[i] != null) {
					throw new OlapException("Measure '" + measures[i].getName() + "' no aggregator defined.");
				}
				// A null in the new record keeps the earlier value.
				result[i] = v2[i] != null ? v2[i] : old;
			} else {
				result[i] = aggs[i].appendValue(old, v2[i]);
			}
		}
		return result;
	}

	@Override
	public void finishBuildData(Stats stats) throws OlapException {
		logger.info("After finish build data:");
		printStatistics(stats);
	}

	@Override
	public void release() {
		// recordData is already null after finishAddRecord.
		if (recordData != null) {
			recordData.clear();
		}
		cubeData.clear();
	}

	@Override
	public void printStatistics(Stats stats) {
		String message = "All Cuba Data size:" + cubeData.size();
		logger.info(message);
		stats.appendMessage(message);

		// After finishAddRecord, recordData is null, so the count saved there is shown.
		message = "    detail data size:" + (recordData != null ? recordData.size() : recordPointCount);
		logger.info(message);
		stats.appendMessage(message);
	}

	/**
	 * Reads the rolled-up cell at the current members (the evaluator's trailing measure slot is
	 * not part of the key); points outside the roll-up give null.
	 */
	@Override
	public Object getByEvaluator(Evaluator evaluator) {
		// Example: with 3 dimensions, a 4-slot current-member array keeps its first 3 members.
		Member[] members = Arrays.copyOf(evaluator.getCurrentMembers(), cube.getDimensions().length);
		Object[] values = cubeData.get(new PurePoint(members));
		if (values == null) {
			return null;
		}
		// The measure's ordinal is used as its index in the row, which is built in
		// cube.getMeasures() order.
		return values[evaluator.getCurrentMeasure().getOrdinal()];
	}

	/**
	 * Scoped calcs are not evaluated by this cube data.
	 */
	@Override
	public void setCalcBBFilterIndexes(BBFilterIndexes bbIndexes) {
	}

	/**
	 * One cell per point and measure with a non-null value. As in a query result, the member
	 * context holds the cube's members followed by the measure.
	 */
	@Override
	public Iterator<Cell> cellIterator() {
		return new Iterator<Cell>() {
			private final Iterator<Map.Entry<PurePoint, Object[]>> points = cubeData.entrySet().iterator();
			private Member[] members;
			private Object[] values;
			private int k;
			// Found at construction, so hasNext only tests for null.
			private Cell next = advance();

			private Cell advance() {
				while (true) {
					// Continues the current point's values from k, skipping nulls.
					while (values != null && k < values.length) {
						int i = k++;
						if (values[i] != null) {
							// Each cell gets its own array, since members is shared by every
							// measure of the point. Example: members (a1, b1) and measure m give
							// (a1, b1, m).
							Member[] context = Arrays.copyOf(members, members.length + 1);
							context[members.length] = measures[i];
							return new CellImpl(context, measures[i], values[i], null);
						}
					}
					if (!points.hasNext()) {
						return null;
					}
					Map.Entry<PurePoint, Object[]> entry = points.next();
					members = entry.getKey().getMembers();
					values = entry.getValue();
					k = 0;
				}
			}

			@Override
			public boolean hasNext() {
				return next != null;
			}

			@Override
			public Cell next() {
				if (next == null) {
					throw new NoSuchElementException();
				}
				Cell cell = next;
				next = advance();
				return cell;
			}
		};
	}

	/**
	 * All cells are rolled up in finishAddRecord and members are not trimmed, so nothing is left
	 * to do here; the query and link members may be null (Database.rollUpBuild).
	 */
	@Override
	public void afterBuild(CubeEvaluateContext evaluateContext, MetadataAPIImpl metadataAPI, MdxQuery mdxQuery,
			List<Map<String, Member>> allLinkMembers) {
	}
}
