/*
 * Stores cube cell values in memory, keyed by a long coordinate built from each member's global
 * order, and answers evaluator queries by rolling leaf data up the member hierarchy on demand.
 * Records arrive through addRecord. Points whose members are all leaves are merged into
 * detailCubeData and registered, with their ancestor combinations, in a bloom-style index.
 * Non-leaf points go to selfData only when the config allows it. Reads go through _getDataInCube
 * and aggInCube until setCalcBBFilterIndexes finds a dimension with calculated members; after that
 * they go through _getByEvaluator, which can run member calcs and recurse through
 * _getByEvaluatorAllMeasure. Both read paths share detailCubeCache for computed rollups and
 * nullBitSet for points known to be empty.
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

public class MemCubeData3 extends CubeData implements CubeDataReader {

	private final static Logger logger = Logger
																	.getLogger(MemCubeData3.class);

	
	/**
	 * Merged measure arrays for points whose members are all leaves, filled by addRecord.
	 */
	HashMap<PointWithMembers, Object> detailCubeData=new HashMap<PointWithMembers, Object>(); 
	/**
	 * Merged measure arrays for points with at least one non-leaf member; filled only when
	 * supportSelfData or useSelfData is set.
	 */
	HashMap<PointWithMembers, Object> selfData=new HashMap<PointWithMembers, Object>();
	
	HashMap<PointWithMembers, Object> selfDataRollup=new HashMap<PointWithMembers, Object>();

	/**
	 * Memo of rollup results computed by aggInCube or _getByEvaluator, keyed by point.
	 */
	HashMap<PointWithMembers, Object> detailCubeCache=new HashMap<PointWithMembers, Object>();
	
	private OlapConfig config;

	/**
	 * Index of every stored leaf point and its ancestor combinations; _getDataInCube uses it to
	 * reject points with nothing underneath.
	 */
	private BBFilterIndexes bbFilterCube;
	
	/**
	 * Supplied by setCalcBBFilterIndexes and null until then.
	 */
	private BBFilterIndexes bbFilterCalc;
	private final Coordy coordy;

	/**
	 * Set to null when the cube has no weights, so calcWeight passes values through unchanged.
	 */
	private WeightCalculation wc;

	/**
	 * May be null; when present, points it matches read as null unless a member calc applies.
	 */
	private DisableAggTester disableAggTester;	
	/**
	 * Bits set by coordinate for points whose rollup produced no values; both read paths check it
	 * before the cache.
	 */
	private LongBitSet nullBitSet=BitSetFactory.createLongBitSet();	
	// 计算成员的从成员在哪个维中。
	private int calcDimensionIndex=-1;

	/**
	 * Resolves one aggregator per measure from its "aggregator" property. A measure without one
	 * gets a null slot, which the merge methods treat as holding a single value.
	 */
	public MemCubeData3(Cube cube,OlapConfig config	) throws OlapException {
		super(cube );
		this.config=config;
		measures = cube.getMeasures();
		aggs = new Aggregator[measures.length];
		for (int i = 0; i < aggs.length; i++) {
			String aggName = (String) measures[i].getProperty("aggregator");
			if (aggName != null) {
				aggs[i] = Aggregator.getAggregator(aggName);
			}
		}
		bbFilterCube = new BBFilterIndexes(cube);
		coordy=new Coordy(cube.getDimensions(true));
		wc = new WeightCalculation(cube);
		if (!wc.hasWeight()) {
			wc = null;
		}
		disableAggTester = DisableAggTester.get(cube);
	}

	/**
	 * Values for the same point are merged with appendValue, so two rows at one leaf point combine
	 * through each measure's aggregator. Non-leaf rows are dropped unless supportSelfData or
	 * useSelfData is on.
	 */
	@Override
	public void addRecord(Member[] members, Object[] values)  throws OlapException {
		boolean isLeaf=true;
		for (int i = 0; i < members.length; i++) {
			if(!members[i].isLeaf()){
				isLeaf=false;
				break;
			}
		}
		if(!isLeaf && !config.supportSelfData && !config.useSelfData){
			return;
		}
		if(isLeaf){
			PointWithMembers p = new PointWithMembers(members,false);
			Object[] vs = (Object[]) detailCubeData.get(p);
			vs = appendValue(vs, values);
			detailCubeData.put(p, vs);
			// Only leaf points feed the cube index; selfData rows are not indexed.
			buildBB(bbFilterCube, members);
		}else{
			PointWithMembers p = new PointWithMembers(members,true);
			Object[] vs = (Object[]) selfData.get(p);
			vs = appendValue(vs, values);
			selfData.put(p, vs);
		}
		
	}
	
	/**
	 * 对计算成员，需要在addRecord后，进行bloombloom索引。
	 */
	public void buildBB(Member[] members){
		buildBB(bbFilterCube, members);
	}
	
	/**
	 * Adds the point, then recurses once per dimension with that member replaced by its parent, so
	 * ancestor combinations are indexed too. With top-level parents A and B, (a1,b1) adds (a1,b1),
	 * (A,b1), (A,B), then (a1,B); the inAll check ends the second visit to (A,B).
	 */
	private void buildBB(BBFilterIndexes bbFilter, Member[] members) {
		if (bbFilter.inAll(members)) {
			return;
		}
		bbFilter.add(members);
		Member[] parentMembers = null;
		for (int i = 0; i < members.length; i++) {
			Member parent = members[i].getParentMember();
			if (parent != null) {
				parentMembers = new Member[members.length];
				// A fresh copy per dimension keeps the current array intact for the remaining loop
				// iterations.
				System.arraycopy(members, 0, parentMembers, 0, members.length);
				parentMembers[i] = parent;
				buildBB(bbFilter, parentMembers);
			}
		}

	}	
	
	
	
	/**
	 * calcDimensionIndex is -1 until setCalcBBFilterIndexes finds a calc dimension, and while it
	 * is, plain cube lookups are used.
	 */
	@Override
	public Object getByEvaluator(Evaluator evaluator) {
		if(calcDimensionIndex<0){
			return getByCube((EvaluatorImpl) evaluator, evaluator.getCurrentMembers(), evaluator.getCurrentMeasure());
		}
		return _getByEvaluator((EvaluatorImpl) evaluator, evaluator.getCurrentMembers(), evaluator.getCurrentMeasure());
	}

	/**
	 * Points matched by disableAggTester read as null without touching stored data.
	 */
	private Object getByCube(EvaluatorImpl evaluator, Member[] currentMembers,
			Member currentMeasure) {
		if (disableAggTester != null && disableAggTester.test(currentMembers)) {
			return null;
		}
		PointWithMembers point = new PointWithMembers(currentMembers,false);
		Object[] values = _getDataInCube(currentMembers,point);
		return values == null ? null : fetchMeasureObject(values, currentMeasure);
	}


	/**
	 * Resolves one measure at a point when calculated members exist. The order matters: a calc
	 * from the calc-dimension member wins first, even at disabled points; then disabled points
	 * give null; then all-leaf points read detailCubeData directly; then the null bits and the
	 * rollup cache apply; and last comes either a stored-data rollup or a rollup through the
	 * evaluator.
	 */
	private Object _getByEvaluator(Evaluator evaluator, Member[] members, Member measure) {
		boolean allLeaf=true;
		boolean hasDisableAgg=false;
		if (disableAggTester != null && disableAggTester.test(evaluator.getCurrentMembers())) {
			hasDisableAgg = true;
		}
		for (int i = 0; i < members.length; i++) {
			if(!members[i].isLeaf()){
				allLeaf=false;
			}
		}
		
		Calc calc=((MemberImpl)members[calcDimensionIndex]).getCalc(members, (EvaluatorImpl)evaluator, !hasDisableAgg, allLeaf);
		if(calc!=null){
			return calc.evaluate(evaluator.push());
		}
		
		if (hasDisableAgg) {
			return null;
		}
		
		Object[] values = null;
		PointWithMembers point = new PointWithMembers(members,false);
		
		if(allLeaf){
			values = (Object[])detailCubeData.get(point);
			if(values!=null){
				return fetchMeasureObject(values, measure);
			}
			return null;
		}
		if(nullBitSet.get(point.coordinate)){
			return null;
		}
		values = (Object[])detailCubeCache.get(point);
		if( values!=null){
			return fetchMeasureObject(values, measure);
		}
		
		// Only points accepted by bbFilterCalc take the evaluator rollup below; the rest use
		// aggInCube over stored data.
		boolean bbFilterCalcTest=(bbFilterCalc!=null && bbFilterCalc.inOne(members));
		
		if(!bbFilterCalcTest){
			values=aggInCube(members,point);
			return values == null ? null : fetchMeasureObject(values, measure);
		}
		
		// Rolls up over the children of the first non-calc dimension whose member has children.
		// Each child point is evaluated for all measures through the evaluator, so calcs apply at
		// child level, and weights are applied per child before aggregation.
		Member[] ms=new Member[members.length];
		System.arraycopy(members, 0, ms, 0, ms.length);
		
		boolean processed=false;
		for (int i = 0; i < members.length; i++) {
			if (calcDimensionIndex!=i) {
				Member[] children = ((MemberImpl) members[i]).getChildren();
				if (children != null && children.length > 0) {
					for (int j = 0; j < children.length; j++) {
						ms[i] = children[j];
						Object[] vs = null;
						// A child is visited if it has data of its own or the calc index accepts
						// the child point.
						if (ms[i].hasData() || bbFilterCalc.inOne(ms)) {
							// 如果是从成员的DISABLE_AGG依然要用calc机制处理，数据为空或null值处理
							vs = _getByEvaluatorAllMeasure(evaluator.push(ms), ms);
							if (vs != null) {
								vs = calcWeight(ms, vs, i);
								if (vs != null) {
									if (values == null) {
										values = new Object[aggs.length];
									}
									for (int k = 0; k < measures.length; k++) {
										if (aggs[k] != null) {
											values[k] = aggs[k].appendAggregator(values[k], vs[k]);
										}
									}
								}
							}
						}
					}
					// Only the first expandable dimension is rolled up; the other dimensions keep
					// their current members in ms.
					processed=true;
					break;
				}
			}
		}
		
		//数据穿透
		if(!processed && members[calcDimensionIndex].isDesendantHasExpression()){
			Member[] children = ((MemberImpl) members[calcDimensionIndex]).getChildren();
			if (children != null && children.length > 0) {
				for (int j = 0; j < children.length; j++) {
					ms[calcDimensionIndex] = children[j];
					Object[] vs = null;
					if (ms[calcDimensionIndex].hasData() || bbFilterCalc.inOne(ms)) {
						// 如果是从成员的DISABLE_AGG依然要用calc机制处理，数据为空或null值处理
						vs = _getByEvaluatorAllMeasure(evaluator.push(ms), ms);
						if (vs != null) {
							vs = calcWeight(ms, vs, calcDimensionIndex);
							if (vs != null) {
								if (values == null) {
									values = new Object[aggs.length];
								}
								for (int k = 0; k < measures.length; k++) {
									if (aggs[k] != null) {
										values[k] = aggs[k].appendAggregator(values[k], vs[k]);
									}
								}
							}
						}
					}
				}
			}
		}
		
		// An empty result is remembered in nullBitSet and a filled one in detailCubeCache, so
		// later reads of this point stop at the earlier checks.
		if(values==null){
			nullBitSet.set(point.coordinate);
			return null;
		}
		detailCubeCache.put(point, values);
		
		return fetchMeasureObject(values, measure);
	}
	
	/**
	 * Used by aggInCube's recursion; builds the point key from the members.
	 */
	private Object[] _getDataInCube(Member[] members) throws OlapException {
		PointWithMembers point = new PointWithMembers(members,false);
		return _getDataInCube(members,point);
	}
	/**
	 * Any member without data, or a point the cube index rejects, returns null at once. All-leaf
	 * points read detailCubeData; other points consult nullBitSet and detailCubeCache before
	 * calling aggInCube.
	 */
	private Object[] _getDataInCube(Member[] members,PointWithMembers point) throws OlapException {
		boolean allLeaf=true;
		for (int i = 0; i < members.length; i++) {
			if(!members[i].hasData()){
				return null;
			}
			if(!members[i].isLeaf()){
				allLeaf=false;
			}
		}
		if(!bbFilterCube.inAll(members)){
			return null;
		}
		Object[] values = null;
		
		
		if(allLeaf){
			return (Object[])detailCubeData.get(point);
		}
		
		if(nullBitSet.get(point.coordinate)){
			return null;
		}
		
		values=(Object[])detailCubeCache.get(point);
		if(values!=null){
			return values;
		}
		return aggInCube(members,point);
	}


	/**
	 * Expands the first dimension whose member has children and merges each child point, which
	 * recurses through _getDataInCube until leaves are reached. Example: for (Year, East), where
	 * Year has children Q1 to Q4, (Q1,East) through (Q4,East) are combined with each measure's
	 * aggregator; measures with a null aggregator stay null.
	 */
	private Object[] aggInCube(Member[] members, PointWithMembers point)
			throws OlapException {
		Object[] values=null;
		Member[] ms=new Member[members.length];
		System.arraycopy(members, 0, ms, 0, ms.length);
		for (int i = 0; i < members.length; i++) {
			Member[] children = ((MemberImpl) members[i]).getChildren();
			if (children != null && children.length > 0) {
				for (int j = 0; j < children.length; j++) {
					ms[i] = children[j];
					if(ms[i].hasData()){
						Object[] vs = _getDataInCube(ms);
						if (vs != null) {
							vs = calcWeight(ms, vs, i);
							if(vs!=null){
								if (values == null) {
									values = new Object[aggs.length];
								}
								for (int k = 0; k < measures.length; k++) {
									if (aggs[k] != null) {
										values[k] = aggs[k].appendAggregator(values[k], vs[k]);
									}
								}
							}
						}
					}
				}
				// Later dimensions are expanded inside the recursive calls for each child point.
				break;
			}
		}
		if(values==null){
			nullBitSet.set(point.coordinate);
			return null;
		}
		detailCubeCache.put(point, values);
		return values;
	}


	/**
	 * Sets each cube measure as the evaluator context in turn; the returned array is indexed by
	 * position in getMeasures().
	 */
	public Object[] _getByEvaluatorAllMeasure(Evaluator evaluator, Member[] currentMembers) {
		Member[] measures = evaluator.getSchemaReader().getCube().getMeasures();
		Object[] values = new Object[measures.length];
		for (int i = 0; i < measures.length; i++) {
			evaluator.setContext(measures[i]);
			values[i] = _getByEvaluator(evaluator, currentMembers, measures[i]);
		}
		return values;
	}

	/**
	 * Stored arrays are read by the measure's ordinal.
	 */
	private final Object fetchMeasureObject(Object[] values, Member measure) {
		return values[measure.getOrdinal()];
	}

	/**
	 * wc.calc may return null, and callers then skip that child entirely.
	 */
	private Object[] calcWeight(Member[] ms, Object[] vs, int index) {
		return wc == null ? vs : wc.calc(ms, vs, index);// 权重计算
	}

	/**
	 * Merges two measure arrays with aggregator semantics. A null side returns the other side. A
	 * measure without an aggregator keeps a single value and throws OlapException if both sides
	 * hold one. Example: existing [5, null] plus added [7, 3] with a summing aggregator and no
	 * aggregator gives [12, 3].
	 */
	public Object[] appendAggregator(Object[] existing,Object[] added) throws OlapException {
		if(existing==null && added==null){
			return null;
		}
		if(added==null){
			return existing;
		}
		if(existing==null){
			existing=new Object[measures.length];
			for (int i = 0; i < measures.length; i++) {
				if(aggs[i]==null){
					existing[i]=added[i];
				}else{
					existing[i] = aggs[i].appendAggregator(existing[i],added[i]);
				}
			}
			return existing;
		}
		Object[] result=new Object[existing.length];
		for (int i = 0; i < existing.length; i++) {
			
			if(aggs[i]==null){
				if(added[i]!=null){
					if(existing[i]!=null){
						throw new OlapException(
								"Measure '" + measures[i].getName() + "' no aggregator defined.");
					}
					result[i]=added[i];
				}
			}else{
				result[i] = aggs[i].appendAggregator(existing[i],added[i]);
			}
		}
		return result;
	}
	/**
	 * Same merge through Aggregator.appendValue, used by addRecord; two rows at one point that
	 * both set a measure without an aggregator raise OlapException.
	 */
	public Object[] appendValue(Object[] existing,Object[] added) throws OlapException {
		if(existing==null && added==null){
			return null;
		}
		if(added==null){
			return existing;
		}
		if(existing==null){
			existing=new Object[added.length];
			for (int i = 0; i < existing.length; i++) {
				if(aggs[i]==null){
					existing[i]=added[i];
				}else{
					existing[i] = aggs[i].appendValue(existing[i],added[i]);
				}
				
			}
			return existing;
		}
		Object[] result=new Object[existing.length];
		for (int i = 0; i < existing.length; i++) {
			
			if(aggs[i]==null){
				if(added[i]!=null){
					if(existing[i]!=null){
						throw new OlapException(
								"Measure '" + measures[i].getName() + "' no aggregator defined.");
					}
					result[i]=added[i];
				}
			}else{
				result[i] = aggs[i].appendValue(existing[i],added[i]);
			}
			
		}
		return result;
	}	
	
	
	
	/**
	 * Hash key for a cell, holding the members' global orders and the single long coordinate
	 * Coordy derives from them. The constructor refuses non-positive coordinates, so the
	 * coordinate decides equality and hashing and also indexes nullBitSet.
	 */
	private class PointWithMembers {
		private long coordinate;
		 //多维坐标
		 private int[] keys;
		 //记初缓存hashCode
		 private transient int h= 0;
		 
		public PointWithMembers(Member[] members,boolean keepMembers) {
			keys=new int[members.length];
			for (int i = 0; i < keys.length; i++) {
				keys[i]=((MemberImpl)members[i]).getGlobalOrder();
			}
			coordinate=coordy.getCoord(keys);
			// A non-positive coordinate is reported as exceeding the long range, and the point is
			// refused.
			if(coordinate<=0){
				throw new OlapException("Cube coordinate exceed Long.MAX.");
			}
		}

		 /**
		  * Hash of the coordinate when it is positive, otherwise the cached hash of the keys.
		  */
		@Override
        public int hashCode() {
			if(coordinate>0){
				return (int)(coordinate ^ (coordinate >>> 32));  
			}
            if (h==0){
	            h = Arrays.hashCode(keys);
            }
            return h;
        }

		/**
		 * Compares by coordinate when it is positive, otherwise key by key.
		 */
		@Override
		public boolean equals(Object x) {
			if (x == null)
				return false;
			PointWithMembers p2=(PointWithMembers)x;
			if(coordinate>0){
				return this.coordinate==p2.coordinate;
			}
			int[] keys1=keys;
			int[] keys2=p2.keys;
			for (int i = 0; i < keys2.length; i++) {
				if (keys1[i] != keys2[i]) {
					return false;
				}
			}
			return true;
		}
	}


	@Override
	public void finishAddRecord(Stats stats) throws OlapException {
	}

	/**
	 * Logs the storage sizes once building ends.
	 */
	@Override
	public void finishBuildData(Stats stats) throws OlapException {
		String message="After finish build data:";
		logger.info(message);
		printStatistics(stats);
	}
	
	@Override
	public void afterBuild(CubeEvaluateContext evaluateContext,
			MetadataAPIImpl metadataAPI, MdxQuery mdxQuery,
			List<Map<String, Member>> allLinkMembers) {
		
	}
	/**
	 * Empties the four point maps.
	 */
	@Override
	public void release() {

		detailCubeData.clear();

		selfData.clear();
		
		selfDataRollup.clear();

		detailCubeCache.clear();

	}
	
	/**
	 * Writes the total and per-map entry counts to the log and to stats; the cache, selfData and
	 * rollup lines appear only when non-empty.
	 */
	@Override
	public void printStatistics(Stats stats) {
		String message="All Cuba Data size:" 
			+ (detailCubeData.size()+ detailCubeCache.size() + selfData.size()+selfDataRollup.size());
		println(message);
		stats.appendMessage(message);
		
		message="    detail data size:" + detailCubeData.size();
		println(message);
		stats.appendMessage(message);

		if(detailCubeCache.size()>0){
			message=" detail rollup cache size:" + detailCubeCache.size();
			println(message);
			stats.appendMessage(message);
		}

		if( selfData.size()>0 ){
			message="    --not detail data size:"  + selfData.size();
			println(message);
			stats.appendMessage(message);
		}

		if( selfDataRollup.size()>0){
			message="    --not detail data rollup size:"  + selfDataRollup.size();
			println(message);
			stats.appendMessage(message);
		} 
		
	}
	
	private void println(String message) {
		logger.info(message);
	}


	/**
	 * Stores the calc index and records the first dimension with calc members. If no dimension has
	 * any, calcDimensionIndex keeps its earlier value and getByEvaluator keeps its current path.
	 */
	@Override
	public void setCalcBBFilterIndexes(BBFilterIndexes bbIndexes) {
		bbFilterCalc=bbIndexes;
		// 找到计算成员所在的维
		DimensionImpl[] dims=(DimensionImpl[])cube.getDimensions();
		for (int i = 0; i < dims.length; i++) {
			if(dims[i].hasCalcMembers()){
				calcDimensionIndex=i;
				break;
			}
		}
		
	}
	
	/**
	 * This storage does not support cell iteration; callers get an OlapException.
	 */
	@Override
	public Iterator<Cell> cellIterator() {
		throw new OlapException("Not supported, only support with olapConfig.onlyRollupCubes=true");
	}


}
