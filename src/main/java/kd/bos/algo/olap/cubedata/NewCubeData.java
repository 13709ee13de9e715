package kd.bos.algo.olap.cubedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.olap.Aggregator;
import kd.bos.algo.olap.Cell;
import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.LeafFeature;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapConfig;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.impl.BBFilterIndex;
import kd.bos.algo.olap.impl.BBFilterIndexes;
import kd.bos.algo.olap.impl.Coordy;
import kd.bos.algo.olap.impl.CubeEvaluateContext;
import kd.bos.algo.olap.impl.DimensionImpl;
import kd.bos.algo.olap.impl.EvaluateContext;
import kd.bos.algo.olap.impl.EvaluatorImpl;
import kd.bos.algo.olap.impl.MemberCalcResult;
import kd.bos.algo.olap.impl.MemberImpl;
import kd.bos.algo.olap.impl.MetadataAPIImpl;
import kd.bos.algo.olap.impl.NotLeafException;
import kd.bos.algo.olap.impl.ScopedCalc;
import kd.bos.algo.olap.impl.Stats;
import kd.bos.algo.olap.impl.WeightCalculation;
import kd.bos.algo.olap.mdx.CellReader;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.MdxQuery;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.impl.func.AggregateCalc;
import kd.bos.algo.olap.util.BitSetFactory;
import kd.bos.algo.olap.util.LongBitSet;
import kd.bos.algo.olap.util.LongObjectHashMap;

import org.apache.log4j.Logger;

/**
 * Implements both the build side (CubeData) and the read side (CubeDataReader) in one object, so
 * the maps below pass from build state to read state inside afterBuild.
 */
public class NewCubeData extends CubeData implements CubeDataReader {

    private static final Logger logger = Logger.getLogger(NewCubeData.class);

    
    /**
     * Leaf points collected by addRecord, keyed by their member combination; trimEmptyMember turns
     * them into coordinates and then sets this to null.
     */
    private HashMap<PurePoint, Object> pureCubeData = new HashMap<PurePoint, Object>();
    /**
     * Points with at least one non-leaf member, kept only when useSelfData or supportSelfData is
     * set; like pureCubeData it is set to null once converted.
     */
    private HashMap<PurePoint, Object> pureSelfData = new HashMap<PurePoint, Object>();
    /**
     * Leaf values by coordinate. After processLeafCalc it also holds leaf calc results, some of
     * them as Calc objects that are evaluated when read, plus a Long.MAX_VALUE key mapped to null.
     */
    private LongObjectHashMap<Object> detailCubeData = new LongObjectHashMap<Object>();
    /**
     * Own values of non-leaf points, filled only under supportSelfData; appendSelf adds them on
     * top of what the children aggregate to.
     */
    private LongObjectHashMap<Object> selfData=new LongObjectHashMap<Object>();

    /**
     * Computed values of non-leaf points and calc results by coordinate. Under useSelfData it is
     * seeded with self values, so those points return the stored value instead of aggregating
     * their children.
     */
    private LongObjectHashMap<Object> calcCache = new LongObjectHashMap<Object>();

    private OlapConfig config;

    /**
     * Every member combination that holds data, together with all combinations reached by swapping
     * members for ancestors; a read whose point is missing here has nothing below it and returns
     * null early.
     */
    private BBFilterIndexes bbFilterCube;

    /**
     * Turns an array of member global orders into one long coordinate; created after trimming so
     * it sees the rebuilt dimensions.
     */
    private Coordy coordy;
    /**
     * Null when the cube declares no weight, which makes calcWeight hand values back unchanged.
     */
    private WeightCalculation wc;
    /**
     * May be null; every use checks that first.
     */
    private DisableAggTester disableAggTester;
    private DisableCalcTester disableCalcTester;

    /**
     * Coordinates already known to yield null, so later reads return null without recomputing; it
     * has no size limit, unlike calcCache.
     */
    private LongBitSet nullBitSet = BitSetFactory.createLongBitSet();
    /**
     * Coordinates whose calc is being evaluated while checkLoopDependence is on; reaching one of
     * them again means the calc reads itself.
     */
    private LongBitSet calculatingBitSet = BitSetFactory.createLongBitSet();

    /**
     * Stays -1 when no dimension has calc members; reads then skip all calc handling and
     * processLeafCalc is not run.
     */
    private int calcDimensionIndex = -1;

    private DimensionImpl calcDimension = null;

    private DimensionImpl[] dimensions = null;

    /**
     * Number of entries added through the putCache methods, compared with CUBE_CALC_CACHE_MAXSIZE;
     * it only grows, so once the cap is hit those methods stop caching.
     */
    private int cacheSize = 0;

    /**
     * Leaf points whose calc raised NotLeafException and were stored as the Calc itself; only
     * logged.
     */
    private int detailCalcValueCount;

    /**
     * Build statistics sink that trim messages are appended to.
     */
    private Stats stats;

    /**
     * Only the first dimension with calc members becomes the calc dimension. A measure without an
     * aggregator property leaves a null slot in aggs, and each value merges with its own measure's
     * aggregator, so every measure must declare one.
     */
    public NewCubeData(MetadataAPIImpl metadataApi, Cube cube, OlapConfig config, Stats stats) throws OlapException {
        // Aggregators are indexed by measure position here, while aggregatorOf looks them up by
        // the measure member's ordinal, so each measure's ordinal must equal its place in the
        // measures array.
        super(cube);
        this.config = config;
        this.stats = stats;
        measures = cube.getMeasures();
        aggs = new Aggregator[measures.length];
        for (int i = 0; i < aggs.length; i++) {
            // The aggregator name is read from the measure's own property; a missing one leaves
            // aggs[i] null.
            String aggName = (String) measures[i].getProperty("aggregator");
            if (aggName != null) {
                aggs[i] = Aggregator.getAggregator(aggName);
            }
        }

        // Weights are only applied when the cube defines them; dropping the object lets calcWeight
        // return values unchanged without asking it each time.
        this.wc = new WeightCalculation(cube);
        if (!wc.hasWeight()) {
            wc = null;
        }
        // Decides per point whether aggregation is switched off; a true test makes the read return
        // null.
        this.disableAggTester = DisableAggTester.get(cube);

        // The cast requires the cube to hand out DimensionImpl instances, which the leaf iterators
        // and calc lookups below rely on.
        this.dimensions = ((DimensionImpl[]) cube.getDimensions());
        for (int i = 0; i < dimensions.length; i++) {
            if (dimensions[i].hasCalcMembers()) {
                calcDimensionIndex = i;
                calcDimension = dimensions[i];
                break;
            }
        }
    }

    /**
     * Each measure's value is kept at the point of the members and that measure, the last slot of
     * the coordy, and merged with that measure's aggregator. A point whose members are all
     * leaves goes to the detail map. Any other point goes to the self map only when useSelfData or
     * supportSelfData is set; otherwise it is dropped.
     */
    @Override
    public void addRecord(Member[] dimMembers, Object[] measureValues) throws OlapException {
        // One extra slot is added for the measure. With three dimensions and two measures this
        // produces two calls to addRecord0, each with a four-member point that differs only in the
        // last slot.
        Member[] members = Arrays.copyOf(dimMembers, dimMembers.length + 1);
        for (int m = 0; m < measures.length; m++) {
            members[dimMembers.length] = measures[m];
            // Each measure value is wrapped in its own one-element array; addRecord0 only reads
            // values[0].
            addRecord0(members, new Object[] { measureValues[m] });
        }
    }

    private void addRecord0(Member[] members, Object[] values) throws OlapException {
        // The leaf test covers the measure slot as well, so a point is a leaf point only when
        // every member, measure included, is a leaf.
        boolean isLeaf = true;
        for (int i = 0; i < members.length; i++) {
            if (!((members[i]).isLeaf())) {
                isLeaf = false;
                break;
            }
        }

        if (isLeaf) {
            // The PurePoint is the map key, so two records with the same member combination land
            // on one entry.
            PurePoint p = new PurePoint(members);

            // hasData marks let the read paths skip members with nothing below them;
            // _getDataInCube0 returns null as soon as one member lacks the mark.
            for (int i = 0; i < members.length; i++) {
                ((MemberImpl) members[i]).setHasData(true);
            }

            // With useLastData a repeated point keeps its last value; otherwise repeats are merged
            // with the measure's appendValue.
            if (config.useLastData) {
                pureCubeData.put(p, values[0]);
            } else {
                // On the first record for a point v is null, so appendValue receives null as the
                // earlier value.
                Object v = pureCubeData.get(p);
                v = appendValue(members, v, values[0]);
                pureCubeData.put(p, v);
            }
        }
        else {  
            // Non-leaf records are dropped unless one of the two self-data flags is set.
            if(config.useSelfData||config.supportSelfData) {
            	
                // Self points are marked with both hasData and hasSelfData so non-leaf members are
                // not treated as empty when reading.
                PurePoint p = new PurePoint(members);
                for (int i = 0; i < members.length; i++) {
                    ((MemberImpl) members[i]).setHasData(true);
                    ((MemberImpl) members[i]).setHasSelfData(true);
                }
                if (config.useLastData) {
                    pureSelfData.put(p, values[0]);
                } else {
                    // Repeated self records for one point are merged the same way as leaf records.
                    Object v = pureSelfData.get(p);
                    v = appendValue(members, v, values[0]);
                    pureSelfData.put(p, v);
                }
            }
            
        }

    }

    /**
     * Adds the point and, recursively, every point made by replacing one member with its parent,
     * so every ancestor combination of a data point ends up in the index. A combination reached
     * twice, such as (A,B) from (A,b1) and from (a1,B), stops at the inAll check when the index
     * already holds it.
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
                // A fresh array is made for each replaced position so later iterations of this
                // loop still start from the unchanged members.
                parentMembers = new Member[members.length];
                System.arraycopy(members, 0, parentMembers, 0, members.length);
                parentMembers[i] = parent;
                buildBB(bbFilter, parentMembers);
            }
        }
    }

    /**
     * Records stay in the PurePoint maps until afterBuild; nothing needs to happen when adding
     * ends.
     */
    @Override
    public void finishAddRecord(Stats stats) throws OlapException {

    }

    /**
     * The order matters: trimEmptyMember creates coordy, bbFilterCube and detailCubeData, all of
     * which processLeafCalc reads and writes.
     */
    @Override
    public void afterBuild(CubeEvaluateContext evaluateContext, MetadataAPIImpl metadataAPI, MdxQuery mdxQuery,
            List<Map<String, Member>> allLinkMembers) {
        trimEmptyMember(evaluateContext, metadataAPI, mdxQuery, allLinkMembers);
        // The leaf calcs of member expressions go into the detail data before any cell is read.
        if (calcDimensionIndex > -1)
            processLeafCalc(evaluateContext);

        pureCubeData = null;
    }

	/**
	 * Ignores the given indexes; bbFilterCube is built from the data in trimEmptyMember instead.
	 */
	@Override
	public void setCalcBBFilterIndexes(BBFilterIndexes bbIndexes) {
	}

    /**
     * Returns true when any link map holds a non-fake member under this unique name; a null list
     * gives false, so the member can be trimmed.
     */
    private boolean isNotFakeInLink(List<Map<String, Member>> allLinkMembers, String uniqueName) {
        if (allLinkMembers != null) {
            for (Map<String, Member> map : allLinkMembers) {
                Member member = map.get(uniqueName);
                if (member != null && !((MemberImpl) member).isFake()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void trimEmptyMember(CubeEvaluateContext evaluateContext, MetadataAPIImpl metadataAPI, MdxQuery mdxQuery,
            List<Map<String, Member>> allLinkMembers) {
        // The evaluator is only needed to let the calc dimension mark which members its calc
        // scopes use.
        Evaluator evaluator = evaluateContext.createEvaluator();

        // Scope marking must happen before the trim loop, because isInScope is one of the tests
        // that keeps a member.
        if(calcDimensionIndex >-1)
        	calcDimension.markScopeMembers(evaluator);

        // Collects every member that occurs in any stored point, leaf or self, including measures.
        HashSet<Member> inCubeMembers = new HashSet<Member>();
        for (PurePoint point : pureCubeData.keySet()) {
            inCubeMembers.addAll(Arrays.asList(point.getMembers()));
        }
        
        for (PurePoint point : pureSelfData.keySet()) {
            inCubeMembers.addAll(Arrays.asList(point.getMembers()));
        }

        for (DimensionImpl dim : dimensions) {
            boolean trimmed = false;
            Iterator<Member> leafMemberIter = dim.leafMemberIterator();
            while (leafMemberIter.hasNext()) {
                MemberImpl member = (MemberImpl) leafMemberIter.next();
                // A leaf member becomes fake only when all five tests fail: it has no data, is
                // outside every calc scope, has no calc, is not inner, and no link map holds a
                // non-fake copy of it.
                if (!inCubeMembers.contains(member)
                		&& !member.isInScope()
                		&& !member.hasCalc(false) 
                		&& !member.isInner()
                		&& !isNotFakeInLink(allLinkMembers, member.getUniqueName())) {
                    member.setIsFake(true);
                    trimmed = true;
                }
            }
            // Dimensions with no fake member are left as they were; only trimmed ones are rebuilt
            // and reported.
            if (trimmed) {
                dim.rebuildMembers();
                // The two counts give the size before and after the trim for the statistics
                // message.
                int originCount = dim.getMemberCount();
                int newCount = dim.getRealMemberCount();
                stats.appendMessage("Trim dimension members of " + dim.getName() + " from " + originCount + " to " + newCount);
            }
        }
        
        // Built only after the trim so coordinates reflect the rebuilt dimensions; every
        // PointWithMembers and calcCoordinate call below depends on it.
        coordy = new Coordy(cube.getDimensions(true));
        bbFilterCube = new BBFilterIndexes(cube);
        for (Map.Entry<PurePoint, Object> entry : pureCubeData.entrySet()) {
        	// Members are not kept because only the coordinate is stored; this throws
        	// OlapException when the coordinate does not fit into a long.
        	PointWithMembers point =new PointWithMembers(coordy, entry.getKey().getMembers(), false);
            detailCubeData.put(point.coordinate, entry.getValue());
            // Each leaf point and all its ancestor combinations enter the bounding index, which
            // the read paths test before doing any work.
            buildBB(bbFilterCube, entry.getKey().getMembers());
        }
        for (Map.Entry<PurePoint, Object> entry : pureSelfData.entrySet()) {
        	PointWithMembers point =new PointWithMembers(coordy, entry.getKey().getMembers(), false);
        	// Under useSelfData the self value is put straight into calcCache, so reading that
        	// point returns it instead of aggregating the children.
        	if(config.useSelfData) {
            calcCache.put(point.coordinate,entry.getValue());
        	}
        	// Under supportSelfData the self value is kept apart and added to the children's
        	// aggregate by appendSelf; with both flags set both happen.
        	if(config.supportSelfData) {
                this.selfData.put(point.coordinate,entry.getValue());
        	}
        	  // Self points join the bounding index as well, so their combinations are not cut off
        	  // at the inAll checks.
        	  buildBB(bbFilterCube, entry.getKey().getMembers());
            
        }
        
        
        // The PurePoint maps are released once converted; an addRecord after this point would fail
        // on the null map, so records must all be added before afterBuild.
        pureCubeData = null;
        
        pureSelfData=null;
        // Long.MAX_VALUE is the coordinate of fake points; mapping it to null makes detail lookups
        // for such points return null.
        detailCubeData.put(Long.MAX_VALUE, null);
        // The calc disabling tester exists only when both the dimension members and the members
        // are configured; otherwise it stays null and no calc is switched off.
        if(metadataAPI.getDisableCalcDimMembers() !=null && metadataAPI.getDisableCalcMembers()!=null){
        this.disableCalcTester=new DisableCalcTester().init(metadataAPI.getDisableCalcDimMembers(), cube, metadataAPI.getDisableCalcMembers());
        }
    }


    /**
     * Computes, before any read, the value of every leaf point of the calc dimension's calc
     * members for every measure, and writes the results into detailCubeData.
     */
    private void processLeafCalc(CubeEvaluateContext evaluateContext) {
        Set<MemberImpl> memberSet = calcDimension.getCalcMembersOfLeaf();
        // A calc dimension whose calc members have no leaf calcs leaves nothing to precompute.
        if (memberSet == null) {
            return;
        }

        HashMap<MemberImpl, Calc> defaultMemberCalcs = new HashMap<>();
        HashMap<MemberImpl, List<ScopedCalc>> memberScopedCalcs = new HashMap<>();

        Evaluator ev = evaluateContext.createEvaluator();
        // This evaluator routes evaluateCurrent to _getByTempCalc0, so a calc that reads another
        // cell gets leaf detail data or another precomputed leaf calc result.
        TempCalcEvaluatorImpl0 evaluator = new TempCalcEvaluatorImpl0(evaluateContext, cube,
                ((EvaluatorImpl) ev).getCellReader());

        for (MemberImpl member : memberSet) {
            // A default leaf calc wins; scoped leaf calcs are only collected for members that have
            // no default one.
            Calc calc = member.getMemberCalcFeature(evaluator).getDefaultLeafCalc();
            if (calc != null) {
                defaultMemberCalcs.put(member, calc);
            } else {
                List<ScopedCalc> leafCalcs = member.getMemberCalcFeature(evaluator).getLeafCalcs();
                if (leafCalcs != null) {
                    memberScopedCalcs.put(member, leafCalcs);
                }
            }
        }

        // Keyed by PointWithMembers, whose equality uses the coordinate alone, so a point appears
        // once however it was built.
        HashMap<PointWithMembers, Object> calcDetailCache = new HashMap<PointWithMembers, Object>();

        evaluator.setDefaultMemberCalcsMap(defaultMemberCalcs);
        evaluator.setLeafScopedCalcsMap(memberScopedCalcs);
        evaluator.setCalcCache(calcDetailCache);

        // Every calc member is paired with every measure and every combination of leaf members of
        // the other dimensions. With 10 and 20 leaves in two other dimensions, 3 calc members and
        // 2 measures this walks 3 × 2 × 200 = 1200 points.
        for (MemberImpl calcMember : memberSet) {
            // One walk per measure, which sits in the last slot as addRecord keeps it.
            for (Member measure : measures) {
                Member[] members = new Member[dimensions.length + 1];
                members[calcDimensionIndex] = calcMember;
                members[dimensions.length] = measure;
                doTempCalcLoop0(0, members, evaluator);
            }
        }

        // Taken before the results are merged in, for the log line below.
        int originalSize = detailCubeData.size();

        for (Map.Entry<PointWithMembers, Object> entry : evaluator.calcDetailCache.entrySet()) {
        	PointWithMembers p = entry.getKey();
            Member[] members = p.ms;
            // The members are only needed here to set hasData and build the bounding index, so the
            // reference is dropped from the key.
            p.ms = null;
            for (int i = 0; i < members.length; i++) {
                ((MemberImpl) members[i]).setHasData(true);
            }
            // Both plain values and stored Calc objects go into the detail data; _getDataInCube1
            // evaluates a Calc when the point is read.
            detailCubeData.put(p.coordinate, entry.getValue());
            // Without this the new points would fail the bbFilterCube tests and reads would return
            // null for them.
            buildBB(bbFilterCube, members);
        }

        // Their results now live in detailCubeData, so the leaf calcs are removed from each
        // member's calc feature.
        for (MemberImpl calcMember : memberSet) {
            calcMember.getMemberCalcFeature(evaluator).removeLeafCalcs();
        }

        if (!evaluator.calcDetailCache.isEmpty()) {
            logger.info("Original detail cube data size:" + originalSize + ", calc detail data size: "
                    + evaluator.calcDetailCache.size());

            logger.info("detailCalcValueCount:" + detailCalcValueCount);
        }

    }

    private int tempCalcCount = 0;

    /**
     * Walks all leaf combinations depth first, reusing one array: each level writes its own slot
     * and recurses, so at execution the array holds the current combination. With three dimensions
     * and the calc dimension at index 1, slot 0 and slot 2 are iterated and the point runs once n
     * reaches 3. The measure slot, at dimensions.length, is never touched by the walk.
     */
    private void doTempCalcLoop0(int n, Member[] members, TempCalcEvaluatorImpl0 evaluator) {
        // Skips the calc dimension slot; when the calc dimension is the last one, n then reaches
        // dimensions.length and the point is executed.
        if (n == calcDimensionIndex) {
            n++;
        }
        if (n == dimensions.length) {
            executeTempCalc0(members, evaluator);
            tempCalcCount++;
            return;
        }

        Iterator<Member> iter = dimensions[n].leafMemberIterator();
        while (iter.hasNext()) {
            members[n] = iter.next();
            doTempCalcLoop0(n + 1, members, evaluator);
        }

    }

    private void executeTempCalc0(Member[] members, TempCalcEvaluatorImpl0 evaluator) {
    	// Members are kept in the point because processLeafCalc later needs them to mark hasData
    	// and build the bounding index.
    	PointWithMembers point =new PointWithMembers(coordy, members, true);
        Calc calc = evaluator.defaultMemberCalcsMap.get(members[calcDimensionIndex]);
        if (calc == null) {
            // Without a default calc the first scoped calc in list order whose scope validates the
            // point is used; when none validates, nothing is stored and the point keeps its detail
            // value.
            List<ScopedCalc> list = evaluator.memberScopedCalcMap.get(members[calcDimensionIndex]);
            if (list != null) {
                for (ScopedCalc sc : list) {
                    if (sc.validate(members, evaluator)) {
                        calc = sc.getCalc();
                        break;
                    }
                }
            }
        }
        if (calc != null) {
            try {
                evaluator.setContext(members);
                Object value = calc.evaluate(evaluator);
                // A null result is not stored, so reads of that point fall back to whatever
                // detailCubeData already holds.
                if (value != null) {
                    evaluator.calcDetailCache.put(point, value);
                }
            } catch (NotLeafException e) {
                evaluator.calcDetailCache.put(point, calc);
                detailCalcValueCount++;
            }
        }
    }

    /**
     * Fake points, with coordinate Long.MAX_VALUE, are never cached; other values are cached only
     * while cacheSize is below the cap. With a cap of 1000, the 1001st value is returned but not
     * kept.
     */
    private void putCache(PointWithMembers point, Object value) {
    	if (point.coordinate == Long.MAX_VALUE)
            return;
    	
        if (cacheSize < config.CUBE_CALC_CACHE_MAXSIZE) {
            cacheSize++;
            calcCache.put(point.coordinate, value);
        }
    }

    private void putCache(long coordinate, Object value) {
    	
    	if (coordinate == Long.MAX_VALUE)
            return;
    	
        if (cacheSize < config.CUBE_CALC_CACHE_MAXSIZE) {
            cacheSize++;
            calcCache.put(coordinate, value);
        }
    }
    
    /**
     * A null result is recorded in nullBitSet even after the cache cap is reached, since the
     * bitset is not counted against the cap.
     */
    private void putCacheIncludeNull(long coordinate, Object value) {
    	
    	if (coordinate == Long.MAX_VALUE)
            return;
    	
    	if (value == null){
            nullBitSet.set(coordinate);
    	} else if (cacheSize < config.CUBE_CALC_CACHE_MAXSIZE) {
            cacheSize++;
            calcCache.put(coordinate, value);
        }
    }

    /**
     * Computes the coordinate from the members on each call, using the same cap as the other
     * putCache methods.
     */
    private void putCache(Member[] members, Object value) {
        if (cacheSize < config.CUBE_CALC_CACHE_MAXSIZE) {
            cacheSize++;
            calcCache.put(calcCoordinate(coordy, members), value);
        }
    }

    /**
     * Fake points always read as null from the cache.
     */
    public Object getCache(PointWithMembers point) {
    	if (point.coordinate == Long.MAX_VALUE)
            return null;
        return calcCache.get(point.coordinate);
    }

    public Object getCache(Member[] members) {
        return calcCache.get(calcCoordinate(coordy, members));
    }
    
    public Object getCache(long coordinate) {
    	
    	if (coordinate == Long.MAX_VALUE)
            return null;
    	
        return calcCache.get(coordinate);
    }
    
    /**
     * Returns the stored leaf value, which may be a Calc object left by processLeafCalc; the
     * evaluator is not used here.
     */
    public final Object getDetailData(PointWithMembers point, Evaluator evaluator) {
        return detailCubeData.get(point.coordinate);
    }

    @Override
    public Object getByEvaluator(Evaluator evaluator) {
        // Without a calc dimension no calc result can apply, so the read goes straight to the
        // stored cube data.
        if (calcDimensionIndex < 0) {
            return getByCube((EvaluatorImpl) evaluator, evaluator.getCurrentMembers());
        }
        return _getByEvaluator((EvaluatorImpl) evaluator, evaluator.getCurrentMembers());
    }

    private Object getByCube(EvaluatorImpl evaluator, Member[] currentMembers) {
        // The checks run from cheapest to most costly: disabled aggregation, the bounding index,
        // then the fake test, before any map lookup.
        if (disableAggTester != null && disableAggTester.test(currentMembers)) {
            return null;
        }

        if (!bbFilterCube.inAll(currentMembers)) {
            return null;
        }
        PointWithMembers point =new PointWithMembers(coordy, currentMembers, false);
        if (point.isFake)
            return null;

        return _getDataInCube0(evaluator, currentMembers, point);
    }

    /**
     * Evaluates the calc and records the outcome: a null result sets the point's bit in
     * nullBitSet, so the next read returns null at once, while a non-null one goes to the capped
     * cache. Fake points are neither marked nor cached.
     */
    private Object evaluateCalc(Evaluator evaluator, Calc calc, PointWithMembers point) {
        {
            Object value = calc.evaluate(evaluator);
            if (value == null) {
            	if (point.coordinate == Long.MAX_VALUE)
                    return null;
                nullBitSet.set(point.coordinate);
            } else {
                putCache(point, value);
            }
            return value;
        }
    }

    private Object _getByEvaluator(Evaluator evaluator, Member[] members) {
    	// A fake point, holding a trimmed member, has no value at all.
    	PointWithMembers point =new PointWithMembers(coordy, members, false);
        if (point.isFake)
            return null;

        boolean allLeaf = true;
        for (int i = 0; i < members.length; i++) {
            if (!((members[i]).isLeaf())) {
                allLeaf = false;
                break;
            }
        }

        // Known-null points are tested before the cache, since nulls are never stored in
        // calcCache.
        if (nullBitSet.get(point.coordinate)) {
            return null;
        }

        // A hit here may be a cached calc result, a cached aggregate, or a self value seeded under
        // useSelfData.
        Object values = calcCache.get(point.coordinate);
        if (values != null) {
            return values;
        }

        MemberCalcResult mcr;
        // For an all-leaf point the calc disabling tester can switch off the calc, and the point
        // is then read as plain cube data.
        if ( allLeaf && disableCalcTester != null && disableCalcTester.test(members)) {
            mcr = null;
        } else {
            // The member on the calc dimension decides which calc, if any, applies at this point;
            // a null result means none does.
            mcr = ((MemberImpl) members[calcDimensionIndex]).getMemberCalcFeature(evaluator).query(members, allLeaf,
                    evaluator);
        }

        if (mcr == null) {
            // 在正常cube里；
            if (!bbFilterCube.inAll(members)) {
                return null;
            }

            if (disableAggTester != null && disableAggTester.test(members)) {
                return null;
            }
            // The leaf flag picks between a direct detail lookup and aggregating the children.
            return _getDataInCube1(evaluator, members, point, allLeaf);
        }

        if (mcr.calc != null) {
            // Without the loop check the calc is evaluated directly, and a calc that reads its own
            // point is not stopped here.
            if (!config.checkLoopDependence) {
                if (mcr.calc instanceof AggregateCalc && disableAggTester != null
                        && disableAggTester.test(members)) {
                    return null;
                }
                return evaluateCalc(evaluator.push(), mcr.calc, point);
            }

            // A second entry for the same coordinate while its calc is still running means the
            // calc reads itself, directly or through other calcs, so the read fails instead of
            // recursing forever.
            if (calculatingBitSet.get(point.coordinate)) {
                throw new OlapException(
                        "Calc of member " + members[calcDimensionIndex].getUniqueName() + " recursive invoked: "
                                + mcr.calc.toString());
            }

            calculatingBitSet.set(point.coordinate);

            // An aggregate calc with aggregation switched off returns null, and the bit is cleared
            // first so a later read of this point is not taken for recursion.
            if (mcr.calc instanceof AggregateCalc && disableAggTester != null && disableAggTester.test(members)) {
                calculatingBitSet.remove(point.coordinate);
                return null;
            }

            Object value = evaluateCalc(evaluator.push(), mcr.calc, point);
            // The bit is cleared after evaluation so sibling reads of the same point later on are
            // allowed.
            calculatingBitSet.remove(point.coordinate);

            return value;
        }

        // 下面都是NotLeafScoped/LeafScoped
        if (disableAggTester != null) {
            if (disableAggTester.test(evaluator.getCurrentMembers())) {
                return null;
            }
        }

        // Not-leaf scoped calcs are only handled when FOREAS is set. With the flag off and only
        // not-leaf calcs present, control falls to the final else and the read throws.
        if (mcr.notLeafScopedCalcList != null && config.FOREAS) {
            ScopedCalc[] scs = null;
            if (mcr.leafScopedCalcList == null) {
                scs = mcr.notLeafScopedCalcList.toArray(new ScopedCalc[mcr.notLeafScopedCalcList.size()]);
                if (scs.length == 1) {
                    ScopedCalc sc = scs[0];
                    BBFilterIndex bbFilter = sc.getBBFilter();
                    int[] ordinals = sc.getDimOrdinals();

                    // Bit i of the mask marks dimension i as part of the calc's scope; ordinals
                    // {0, 2} give 1 | 4 = 5. The mask is an int, so it covers dimension ordinals 0
                    // to 31.
                    int ordinalsFlag = 0;
                    for (int i = 0; i < ordinals.length; i++) {
                        ordinalsFlag |= 1l << ordinals[i];
                    }

                    // True when every dimension outside the scope is already at a leaf. With
                    // ordinals {0, 2} and members (Total, b1, cParent), dimension 1 holds the leaf
                    // b1, so the flag stays true.
                    boolean othersLeaf = true;
                    for (int i = 0; i < members.length; i++) {
                        if ((ordinalsFlag & (1l << i)) == 0 && !members[i].isLeaf()) {
                            othersLeaf = false;
                            break;
                        }
                    }

                    return _getByNotLeafScopedCalc(evaluator, members, sc, bbFilter, ordinals, ordinalsFlag,
                            othersLeaf);
                } else {
                    // With several calcs the scope masks are joined; scopes {0} and {2} give 1 | 4
                    // = 5, and children are expanded in any dimension that some calc covers.
                    int[] ordinalsFlags = new int[scs.length];
                    BBFilterIndex[] bbFilters = new BBFilterIndex[scs.length];

                    int overlapedOrdinalsFlag = 0;

                    for (int i = 0; i < scs.length; i++) {
                        bbFilters[i] = scs[i].getBBFilter();
                        int[] ordinals = scs[i].getDimOrdinals();

                        int ordinalsFlag = 0;
                        for (int j = 0; j < ordinals.length; j++) {
                            ordinalsFlag |= 1l << ordinals[j];
                        }
                        ordinalsFlags[i] = ordinalsFlag;

                        overlapedOrdinalsFlag |= ordinalsFlag;
                    }

                    boolean othersLeaf = true;
                    for (int i = 0; i < members.length; i++) {
                        if ((overlapedOrdinalsFlag & (1l << i)) == 0 && !members[i].isLeaf()) {
                            othersLeaf = false;
                            break;
                        }
                    }

                    return _getByNotLeafScopedCalc(evaluator, members, scs, bbFilters, overlapedOrdinalsFlag,
                            othersLeaf);
                }
            }

            // Both kinds of scoped calcs are present: they are merged into one list, not-leaf ones
            // first, leaving out leaf calcs already in it.
            List<ScopedCalc> list = new ArrayList<ScopedCalc>();
            list.addAll(mcr.notLeafScopedCalcList);
            for (ScopedCalc sc : mcr.leafScopedCalcList) {
                if (!list.contains(sc)) {
                    list.add(sc);
                }
            }
            scs = list.toArray(new ScopedCalc[list.size()]);

            if (scs.length == 1) {
                ScopedCalc sc = scs[0];
                BBFilterIndex bbFilter = sc.getBBFilter();
                int[] ordinals = sc.getDimOrdinals();

                int ordinalsFlag = 0;
                for (int i = 0; i < ordinals.length; i++) {
                    ordinalsFlag |= 1l << ordinals[i];
                }

                return _getByBothScopedCalc(evaluator, members, sc, bbFilter, ordinals, ordinalsFlag);
            } else {
                int[] ordinalsFlags = new int[scs.length];
                BBFilterIndex[] bbFilters = new BBFilterIndex[scs.length];

                int overlapedOrdinalsFlag = 0;

                for (int i = 0; i < scs.length; i++) {
                    bbFilters[i] = scs[i].getBBFilter();
                    int[] ordinals = scs[i].getDimOrdinals();

                    int ordinalsFlag = 0;
                    for (int j = 0; j < ordinals.length; j++) {
                        ordinalsFlag |= 1l << ordinals[j];
                    }
                    ordinalsFlags[i] = ordinalsFlag;

                    overlapedOrdinalsFlag |= ordinalsFlag;
                }

                return _getByBothScopedCalc(evaluator, members, scs, bbFilters, overlapedOrdinalsFlag);

            }
        } else if (mcr.leafScopedCalcList != null) {
            // Only leaf scoped calcs remain; the single-calc and multi-calc cases are routed to
            // the leaf walkers with the same mask and othersLeaf computation as above.
            ScopedCalc[] scs = mcr.leafScopedCalcList
                    .toArray(new ScopedCalc[mcr.leafScopedCalcList.size()]);
            if (scs.length == 1) {
                ScopedCalc sc = scs[0];
                BBFilterIndex bbFilter = sc.getBBFilter();
                int[] ordinals = sc.getDimOrdinals();

                int ordinalsFlag = 0;
                for (int i = 0; i < ordinals.length; i++) {
                    ordinalsFlag |= 1l << ordinals[i];
                }

                boolean othersLeaf = true;
                for (int i = 0; i < members.length; i++) {
                    if ((ordinalsFlag & (1l << i)) == 0 && !members[i].isLeaf()) {
                        othersLeaf = false;
                        break;
                    }
                }

                return _getByLeafScopedCalc(evaluator, members, sc, bbFilter, ordinals, ordinalsFlag, othersLeaf);
            } else {
                int[] ordinalsFlags = new int[scs.length];
                BBFilterIndex[] bbFilters = new BBFilterIndex[scs.length];

                int overlapedOrdinalsFlag = 0;

                for (int i = 0; i < scs.length; i++) {
                    bbFilters[i] = scs[i].getBBFilter();
                    int[] ordinals = scs[i].getDimOrdinals();

                    int ordinalsFlag = 0;
                    for (int j = 0; j < ordinals.length; j++) {
                        ordinalsFlag |= 1l << ordinals[j];
                    }
                    ordinalsFlags[i] = ordinalsFlag;

                    overlapedOrdinalsFlag |= ordinalsFlag;
                }

                boolean othersLeaf = true;
                for (int i = 0; i < members.length; i++) {
                    if ((overlapedOrdinalsFlag & (1l << i)) == 0 && !members[i].isLeaf()) {
                        othersLeaf = false;
                        break;
                    }
                }

                return _getByLeafScopedCalc(evaluator, members, scs, bbFilters, overlapedOrdinalsFlag, othersLeaf);
            }
        } else {
            // MemberCalcResult is expected to carry a calc or at least one scoped list; reaching
            // this line means it carried neither, or only not-leaf calcs with FOREAS off.
            throw new OlapException("Shouldn't go here.");
        }

    }

    /**
     * Single scoped calc that applies at leaf and non-leaf points. Only the first dimension among
     * the calc's ordinals whose member has children is expanded. Each child point is computed by
     * the calc if it validates; otherwise it is recursed into while inside the calc's bounding
     * filter, or read from the cube if the child has data. Each result is weighted and merged with
     * the measure's aggregator. If no calc dimension has children, expansion moves to the first
     * other dimension through _aggByBothScopedCalc.
     */
    private Object _getByBothScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc sc, 
            BBFilterIndex bbFilter, int[] ordinals, int ordinalsFlag) {
        Object values = null;
        // The copy is changed one slot at a time for each child while members stays unchanged for
        // the caller.
        Member[] ms = new Member[members.length];
        System.arraycopy(members, 0, ms, 0, ms.length);

        boolean processed = false;
        long coordinate = -1;

        for (int i = 0; i < ordinals.length; i++) {
            Member[] children = ((MemberImpl) members[ordinals[i]]).getRealOrOriginChildren();
            if (children != null && children.length > 0) {
                for (int j = 0; j < children.length; j++) {
                    ms[ordinals[i]] = children[j];
                    // The child's coordinate is needed for the nullBitSet and cache lookups.
                    coordinate = calcCoordinate(coordy, ms);

                    Object vs = null;
                    // A child already known to be null is skipped without running the calc again.
                    if (!nullBitSet.get(coordinate)) {
                        vs = getCache(coordinate);
                        if (vs == null) {
                            if (sc.validate(ms)) {
                                vs = sc.calc.evaluate(evaluator.push(ms));
                            } else if (bbFilter.get(ms)) {
                                vs = _getByBothScopedCalc(evaluator, ms, sc, bbFilter, ordinals, ordinalsFlag);
                            } else if (ms[ordinals[i]].hasData()) {
                                vs = _getDataInCube(evaluator, ms);
                            }
                        }
                    }

                    if (vs != null) {
                        // Weighting uses the dimension whose children are being summed, so the
                        // weight depends on which axis is expanded.
                        vs = calcWeight(ms, vs, ordinals[i]);
                        if (vs != null) {
                            // The first non-null child value is taken as it is; later ones are
                            // merged with the measure aggregator of the child point.
                            values = values == null ? vs : appendAggregator(ms, values, vs);
                        }
                    }
                }
                processed = true;
                // Only the first scope dimension that has children is expanded; aggregating across
                // one axis already gives the parent's value.
                break;
            }
        }
        if (!processed) {
            return _aggByBothScopedCalc(evaluator, members, ms, sc, bbFilter, ordinalsFlag);
        }
        return values;
    }

    private Object _aggByBothScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc sc, 
            BBFilterIndex bbFilter, int ordinalsFlag) {

        Member[] ms = new Member[members.length];
        System.arraycopy(members, 0, ms, 0, ms.length);
        return _aggByBothScopedCalc(evaluator, members, ms, sc, bbFilter, ordinalsFlag);
    }

    /**
     * Expands the first dimension outside the scope mask that has children and returns the merged
     * child values; when no such dimension has children the result is null. tempMs is refilled
     * from members first, so whatever the caller left in it does not matter.
     */
    private Object _aggByBothScopedCalc(Evaluator evaluator, Member[] members, Member[] tempMs, ScopedCalc sc, 
            BBFilterIndex bbFilter, int ordinalsFlag) {
        Object values = null;
        Member[] ms = tempMs;
        System.arraycopy(members, 0, ms, 0, ms.length);

        long coordinate = -1;

        for (int i = 0; i < members.length; i++) {
            if ((ordinalsFlag & (1l << i)) == 0) {
                Member[] children = ((MemberImpl) members[i]).getRealOrOriginChildren();
                if (children != null && children.length > 0) {
                    for (int j = 0; j < children.length; j++) {
                        ms[i] = children[j];
                        coordinate = calcCoordinate(coordy, ms);

                        Object vs = null;
                        if (!nullBitSet.get(coordinate)) {
                            vs = getCache(coordinate);
                            if (vs == null) {
                                if (sc.validate(ms)) {
                                    vs = sc.calc.evaluate(evaluator.push(ms));
                                } else if (bbFilter.get(ms)) {
                                    // A child still inside the bounding filter is expanded again
                                    // outside the scope, moving down one level per call.
                                    vs = _aggByBothScopedCalc(evaluator, ms, sc, bbFilter, ordinalsFlag);
                                } else if (ms[i].hasData()) {
                                    vs = _getDataInCube(evaluator, ms);
                                }
                            }
                        }

                        if (vs != null) {
                            vs = calcWeight(ms, vs, i);
                            if (vs != null) {
                                values = values == null ? vs : appendAggregator(ms, values, vs);
                            }
                        }
                    }
                    return values;
                }
            }
        }
        return values;
    }

    /**
     * Keeps only the calcs whose bounding filter contains the child, chosen by the caller, and
     * rebuilds mask and othersLeaf for that subset. Callers pass at least one selected calc, so
     * the list is never empty.
     */
    private Object _getByLeafScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc[] baseScs, 
            boolean[] scSelecteds) {
        ArrayList<ScopedCalc> list = new ArrayList<ScopedCalc>();
        for (int i = 0; i < scSelecteds.length; i++) {
            if (scSelecteds[i]) {
                list.add(baseScs[i]);
            }
        }
        // A single remaining calc goes to the cheaper single-calc walker.
        if (list.size() == 1) {
            ScopedCalc sc = list.get(0);
            BBFilterIndex bbFilter = sc.getBBFilter();
            int[] ordinals = sc.getDimOrdinals();

            int ordinalsFlag = 0;
            for (int i = 0; i < ordinals.length; i++) {
                ordinalsFlag |= 1l << ordinals[i];
            }

            boolean othersLeaf = true;
            for (int i = 0; i < members.length; i++) {
                if ((ordinalsFlag & (1l << i)) == 0 && !members[i].isLeaf()) {
                    othersLeaf = false;
                    break;
                }
            }

            return _getByLeafScopedCalc(evaluator, members, sc, bbFilter, ordinals, ordinalsFlag, othersLeaf);
        } else {
            ScopedCalc[] scs = list.toArray(new ScopedCalc[list.size()]);
            int[] ordinalsFlags = new int[scs.length];
            BBFilterIndex[] bbFilters = new BBFilterIndex[scs.length];

            int overlapedOrdinalsFlag = 0;

            for (int i = 0; i < scs.length; i++) {
                bbFilters[i] = scs[i].getBBFilter();
                int[] ordinals = scs[i].getDimOrdinals();

                int ordinalsFlag = 0;
                for (int j = 0; j < ordinals.length; j++) {
                    ordinalsFlag |= 1l << ordinals[j];
                }
                ordinalsFlags[i] = ordinalsFlag;

                overlapedOrdinalsFlag |= ordinalsFlag;
            }

            boolean othersLeaf = true;
            for (int i = 0; i < members.length; i++) {
                if ((overlapedOrdinalsFlag & (1l << i)) == 0 && !members[i].isLeaf()) {
                    othersLeaf = false;
                    break;
                }
            }

            return _getByLeafScopedCalc(evaluator, members, scs, bbFilters, overlapedOrdinalsFlag, othersLeaf);
        }
    }

    /**
     * Same narrowing as the leaf variant, for not-leaf scoped calcs: the selected subset gets its
     * own mask and othersLeaf before walking on.
     */
    private Object _getByNotLeafScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc[] baseScs, 
            boolean[] scSelecteds) {
        ArrayList<ScopedCalc> list = new ArrayList<ScopedCalc>();
        for (int i = 0; i < scSelecteds.length; i++) {
            if (scSelecteds[i]) {
                list.add(baseScs[i]);
            }
        }

        if (list.size() == 1) {
            ScopedCalc sc = list.get(0);
            BBFilterIndex bbFilter = sc.getBBFilter();
            int[] ordinals = sc.getDimOrdinals();

            int ordinalsFlag = 0;
            for (int i = 0; i < ordinals.length; i++) {
                ordinalsFlag |= 1l << ordinals[i];
            }

            boolean othersLeaf = true;
            for (int i = 0; i < members.length; i++) {
                if ((ordinalsFlag & (1l << i)) == 0 && !members[i].isLeaf()) {
                    othersLeaf = false;
                    break;
                }
            }

            return _getByNotLeafScopedCalc(evaluator, members, sc, bbFilter, ordinals, ordinalsFlag, othersLeaf);
        } else {
            ScopedCalc[] scs = list.toArray(new ScopedCalc[list.size()]);
            int[] ordinalsFlags = new int[scs.length];
            BBFilterIndex[] bbFilters = new BBFilterIndex[scs.length];

            int overlapedOrdinalsFlag = 0;

            for (int i = 0; i < scs.length; i++) {
                bbFilters[i] = scs[i].getBBFilter();
                int[] ordinals = scs[i].getDimOrdinals();

                int ordinalsFlag = 0;
                for (int j = 0; j < ordinals.length; j++) {
                    ordinalsFlag |= 1l << ordinals[j];
                }
                ordinalsFlags[i] = ordinalsFlag;

                overlapedOrdinalsFlag |= ordinalsFlag;
            }

            boolean othersLeaf = true;
            for (int i = 0; i < members.length; i++) {
                if ((overlapedOrdinalsFlag & (1l << i)) == 0 && !members[i].isLeaf()) {
                    othersLeaf = false;
                    break;
                }
            }

            return _getByNotLeafScopedCalc(evaluator, members, scs, bbFilters, overlapedOrdinalsFlag, othersLeaf);
        }
    }

    /**
     * Narrows to the selected calcs and chooses the walker by their leaf features: ALL goes to the
     * walker for both kinds, LEAF to the leaf walker, and any other feature to the not-leaf
     * walker.
     */
    private Object _getByBothScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc[] baseScs, 
            boolean[] scSelecteds) {
        ArrayList<ScopedCalc> list = new ArrayList<ScopedCalc>();
        for (int i = 0; i < scSelecteds.length; i++) {
            if (scSelecteds[i]) {
                list.add(baseScs[i]);
            }
        }

        if (list.size() == 1) {
            ScopedCalc sc = list.get(0);
            BBFilterIndex bbFilter = sc.getBBFilter();
            int[] ordinals = sc.getDimOrdinals();

            int ordinalsFlag = 0;
            for (int i = 0; i < ordinals.length; i++) {
                ordinalsFlag |= 1l << ordinals[i];
            }

            boolean othersLeaf = true;

            // The walker for both kinds never reads othersLeaf, so it is only computed for the
            // other two cases.
            if (sc.leafFeature != LeafFeature.ALL) {
                for (int i = 0; i < members.length; i++) {
                    if ((ordinalsFlag & (1l << i)) == 0 && !members[i].isLeaf()) {
                        othersLeaf = false;
                        break;
                    }
                }
            }

            switch (sc.leafFeature) {
            case ALL:
                return _getByBothScopedCalc(evaluator, members, sc, bbFilter, ordinals, ordinalsFlag);
            case LEAF:
                return _getByLeafScopedCalc(evaluator, members, sc, bbFilter, ordinals, ordinalsFlag, othersLeaf);
            default:
                return _getByNotLeafScopedCalc(evaluator, members, sc, bbFilter, ordinals, ordinalsFlag,
                        othersLeaf);
            }
        } else {

            ScopedCalc[] scs = list.toArray(new ScopedCalc[list.size()]);

            int[] ordinalsFlags = new int[scs.length];
            BBFilterIndex[] bbFilters = new BBFilterIndex[scs.length];

            int overlapedOrdinalsFlag = 0;

            boolean hasLeaf = false;
            boolean hasNotLeaf = false;
            for (int i = 0; i < scs.length; i++) {
                // hasLeaf and hasNotLeaf gather whether any selected calc applies at leaf and at
                // non-leaf points; a calc whose feature contains both sets both flags.
                hasLeaf = hasLeaf || scs[i].leafFeature.contains(true);
                hasNotLeaf = hasNotLeaf || scs[i].leafFeature.contains(false);

                bbFilters[i] = scs[i].getBBFilter();
                int[] ordinals = scs[i].getDimOrdinals();

                int ordinalsFlag = 0;
                for (int j = 0; j < ordinals.length; j++) {
                    ordinalsFlag |= 1l << ordinals[j];
                }
                ordinalsFlags[i] = ordinalsFlag;

                overlapedOrdinalsFlag |= ordinalsFlag;
            }
            boolean othersLeaf = true;
            if(!hasLeaf || !hasNotLeaf) {
	            for (int i = 0; i < members.length; i++) {
	                if ((overlapedOrdinalsFlag & (1l << i)) == 0 && !members[i].isLeaf()) {
	                    othersLeaf = false;
	                    break;
	                }
	            }
            }

            // Mixed leaf and not-leaf features need the walker that handles both; otherwise the
            // single kind present decides.
            if (hasLeaf && hasNotLeaf) {
                return _getByBothScopedCalc(evaluator, members, scs, bbFilters, overlapedOrdinalsFlag);
            } else if (hasLeaf) {
                return _getByLeafScopedCalc(evaluator, members, scs, bbFilters, overlapedOrdinalsFlag, othersLeaf);
            } else {
                return _getByNotLeafScopedCalc(evaluator, members, scs, bbFilters, overlapedOrdinalsFlag,
                        othersLeaf);
            }
        }
    }

    /**
     * Walks the children of the first scope dimension that has any and sums calc results for
     * non-leaf children. Results found by calc or by recursion are stored with
     * putCacheIncludeNull, so null results are remembered too.
     */
    private Object _getByNotLeafScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc sc, 
            BBFilterIndex bbFilter, int[] ordinals, int ordinalsFlag, boolean othersLeaf) {
        Object values = null;
        Member[] ms = new Member[members.length];
        System.arraycopy(members, 0, ms, 0, ms.length);

        boolean processed = false;
        long coordinate = -1;

        for (int i = 0; i < ordinals.length; i++) {
            Member[] children = ((MemberImpl) members[ordinals[i]]).getRealOrOriginChildren();
            if (children != null && children.length > 0) {
                for (int j = 0; j < children.length; j++) {
                    ms[ordinals[i]] = children[j];
                    coordinate = calcCoordinate(coordy, ms);

                    Object vs = null;
                    // A child where the other dimensions are leaves and at least one scope member
                    // is a leaf is outside this calc's reach and reads cube data. With scope {0}
                    // and other dimensions at leaves, a leaf child on dimension 0 reads the cube
                    // and a non-leaf one goes to the calc.
                    if (othersLeaf && !isNotLeaf(ms, ordinals)) {
                        if (ms[ordinals[i]].hasData()) {
                            vs = _getDataInCube(evaluator, ms);
                        }
                    } else if (!nullBitSet.get(coordinate)) {
                        vs = getCache(coordinate);
                        if (vs == null) {
                            // A validating calc at the child gives its value directly; otherwise a
                            // child still inside the bounding filter is expanded further, and any
                            // other child with data is read from the cube.
                            if (sc.validate(ms)) {
                                vs = sc.calc.evaluate(evaluator.push(ms));
                                putCacheIncludeNull(coordinate, vs);
                            } else if (bbFilter.get(ms)) {
                                vs = _getByNotLeafScopedCalc(evaluator, ms, sc, bbFilter, ordinals, ordinalsFlag,
                                        othersLeaf);
                                putCacheIncludeNull(coordinate, vs);
                            } else if (ms[ordinals[i]].hasData()) {
                                vs = _getDataInCube(evaluator, ms);
                            }
                        }
                    }

                    if (vs != null) {
                        vs = calcWeight(ms, vs, ordinals[i]);
                        if (vs != null) {
                            values = values == null ? vs : appendAggregator(ms, values, vs);
                        }
                    }
                }
                processed = true;
                break;
            }
        }
        if (!processed) {
            // No scope dimension had children, so expansion moves to the first dimension outside
            // the scope.
            return _aggByNotLeafScopedCalc(evaluator, members, ms, sc, bbFilter, ordinalsFlag);
        }
        return values;
    }

    /**
     * Sums the children of the first scope dimension that has any; the calc applies only where the
     * child is a leaf in every scope dimension and the other dimensions are leaves. This walker
     * neither reads nor writes nullBitSet or the cache.
     */
    private Object _getByLeafScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc sc, BBFilterIndex bbFilter,
            int[] ordinals, int ordinalsFlag, boolean othersLeaf) {
        Object values = null;
        Member[] ms = new Member[members.length];
        System.arraycopy(members, 0, ms, 0, ms.length);

        boolean processed = false;

        for (int i = 0; i < ordinals.length; i++) {
            Member[] children = ((MemberImpl) members[ordinals[i]]).getRealOrOriginChildren();
            if (children != null && children.length > 0) {
                for (int j = 0; j < children.length; j++) {
                    ms[ordinals[i]] = children[j];

                    Object vs = null;
                    // At a full leaf in the scope the calc is used when it validates, otherwise
                    // the stored cube value.
                    if (othersLeaf && isLeaf(ms, ordinals)) {
                        if (sc.validate(ms)) {
                            vs = sc.calc.evaluate(evaluator.push(ms));
                        } else if (ms[ordinals[i]].hasData()) {
                            vs = _getDataInCube(evaluator, ms);
                        }
                    } else if (bbFilter.get(ms)) {
                        vs = _getByLeafScopedCalc(evaluator, ms, sc, bbFilter, ordinals, ordinalsFlag, othersLeaf);
                    } else if (ms[ordinals[i]].hasData()) {
                        vs = _getDataInCube(evaluator, ms);
                    }

                    if (vs != null) {
                        vs = calcWeight(ms, vs, ordinals[i]);
                        if (vs != null) {
                            values = values == null ? vs : appendAggregator(ms, values, vs);
                        }
                    }
                }
                processed = true;
                break;
            }
        }
        if (!processed) {
            // No scope dimension had children, so the first other dimension with children is
            // expanded instead and the method returns after that dimension.
            for (int i = 0; i < members.length; i++) {
                if ((ordinalsFlag & (1l << i)) == 0) {
                    Member[] children = ((MemberImpl) members[i]).getRealOrOriginChildren();
                    if (children != null && children.length > 0) {
                        for (int j = 0; j < children.length; j++) {
                            ms[i] = children[j];

                            Object vs = null;
                            if (ms[i].isLeaf() && isLeaf(ms)) {
                                // At a full leaf point the calc is skipped when it does not
                                // validate or the calc disabling tester switches it off; the point
                                // then reads cube data if the member has data.
                                if (!sc.validate(ms) || disableCalcTester != null && disableCalcTester.test(ms)) {
                                    if (ms[i].hasData()) {
                                        vs = _getDataInCube(evaluator, ms);
                                    }
                                }else {
                                	vs = sc.calc.evaluate(evaluator.push(ms));
                                }

                            } else if (bbFilter.get(ms)) {
                                // The evaluator is moved to the child before going deeper along
                                // the out-of-scope dimension.
                                vs = _aggByLeafScopedCalc(evaluator.push(ms), ms, sc, bbFilter, ordinalsFlag);
                            } else if (ms[i].hasData()) {
                                vs = _getDataInCube(evaluator, ms);
                            }

                            if (vs != null) {
                                vs = calcWeight(ms, vs, i);
                                if (vs != null) {
                                    values = values == null ? vs : appendAggregator(ms, values, vs);
                                }
                            }
                        }
                        return values;
                    }
                }
            }
        }
        return values;
    }

    /**
     * True only when every member is a leaf; an empty array gives true.
     */
    private boolean isLeaf(Member[] members) {
        for (int i = 0; i < members.length; i++) {
            if (!members[i].isLeaf()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when every member is a non-leaf, so a false result means at least one leaf; an
     * empty array gives true.
     */
    private boolean isNotLeaf(Member[] members) {
        for (int i = 0; i < members.length; i++) {
            if (members[i].isLeaf()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks only the members at the given dimension ordinals.
     */
    private boolean isLeaf(Member[] members, int[] ordinals) {
        for (int i = 0; i < ordinals.length; i++) {
            if (!members[ordinals[i]].isLeaf()) {
                return false;
            }
        }
        return true;
    }

    private boolean isNotLeaf(Member[] members, int[] ordinals) {
        for (int i = 0; i < ordinals.length; i++) {
            if (members[ordinals[i]].isLeaf()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Multi-calc form of the leaf walker: expands the first dimension in the joined mask that has
     * children. At full leaf points the first validating calc in array order wins; otherwise the
     * detail value is read by coordinate.
     */
    private Object _getByLeafScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc[] scs, 
            BBFilterIndex[] bbFilters, int overlapedOrdinalsFlag, boolean othersLeaf) {
        Object values = null;
        Member[] ms = new Member[members.length];
        System.arraycopy(members, 0, ms, 0, ms.length);

        boolean processed = false;

        for (int i = 0; i < members.length; i++) {
            if ((overlapedOrdinalsFlag & (1l << i)) != 0) {
                Member[] children = ((MemberImpl) members[i]).getRealOrOriginChildren();
                if (children != null && children.length > 0) {
                    for (int j = 0; j < children.length; j++) {
                        ms[i] = children[j];
                        Object vs = null;
                        boolean found = false;

                        if (othersLeaf && isLeaf(ms)) {
                            for (ScopedCalc sc : scs) {
                                if (sc.validate(ms)) {
                                    vs = sc.calc.evaluate(evaluator.push(ms));
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                if (ms[i].hasData()) {
                                    vs = detailCubeData.get(getCoordinate(ms));
                                }
                            }
                        } else {
                            // For a non-leaf child each calc's bounding filter is tested: all
                            // matching keeps the same set, some matching narrows to them, none
                            // matching reads the cube.
                            boolean[] scSelecteds = new boolean[scs.length];
                            int count = 0;
                            for (int m = 0; m < scs.length; m++) {
                                if (scs[m].inBBFilter(ms)) {
                                    scSelecteds[m] = true;
                                    count++;
                                }
                            }

                            if (count == scs.length) {
                                vs = _getByLeafScopedCalc(evaluator, ms, scs, bbFilters, overlapedOrdinalsFlag,
                                        othersLeaf);
                            } else if (count > 0) {
                                vs = _getByLeafScopedCalc(evaluator, ms, scs, scSelecteds);
                            } else if (ms[i].hasData()) {
                                vs = _getDataInCube(evaluator, ms);
                            }
                        }

                        if (vs != null) {
                            vs = calcWeight(ms, vs, i);
                            if (vs != null) {
                                values = values == null ? vs : appendAggregator(ms, values, vs);
                            }
                        }
                    }
                    processed = true;
                    break;
                }
            }
        }
        if (!processed) {
            // No covered dimension had children, so expansion moves to the first uncovered
            // dimension.
            return _aggByLeafScopedCalc(evaluator, members, ms, scs, bbFilters, overlapedOrdinalsFlag);
        }
        return values;
    }

    /**
     * Multi-calc form of the not-leaf walker; results found by a validating calc are stored with
     * putCacheIncludeNull, while recursive results are not cached here.
     */
    private Object _getByNotLeafScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc[] scs, 
            BBFilterIndex[] bbFilters, int overlapedOrdinalsFlag, boolean othersLeaf) {
        Object values = null;
        Member[] ms = new Member[members.length];
        System.arraycopy(members, 0, ms, 0, ms.length);

        boolean processed = false;
        long coordinate = -1;

        for (int i = 0; i < members.length; i++) {
            if ((overlapedOrdinalsFlag & (1l << i)) != 0) {
                Member[] children = ((MemberImpl) members[i]).getRealOrOriginChildren();
                if (children != null && children.length > 0) {
                    for (int j = 0; j < children.length; j++) {
                        ms[i] = children[j];
                        coordinate = calcCoordinate(coordy, ms);

                        Object vs = null;
                        boolean found = false;

                        // Any leaf member in the child point, with the other dimensions at leaves,
                        // sends the child to cube data instead of to a calc.
                        if (othersLeaf && !isNotLeaf(ms)) {
                            if (ms[i].hasData()) {
                                vs = _getDataInCube(evaluator, ms);
                            }
                        } else if (!nullBitSet.get(coordinate)) {
                            vs = getCache(coordinate);
                            if (vs == null) {
                                for (ScopedCalc sc : scs) {
                                    if (sc.validate(ms)) {
                                        vs = sc.calc.evaluate(evaluator.push(ms));
                                        putCacheIncludeNull(coordinate, vs);
                                        found = true;
                                        break;
                                    }
                                }

                                if (!found) {
                                    boolean[] scSelecteds = new boolean[scs.length];
                                    int count = 0;
                                    for (int m = 0; m < scs.length; m++) {
                                        if (scs[m].inBBFilter(ms)) {
                                            scSelecteds[m] = true;
                                            count++;
                                        }
                                    }

                                    // Every calc still has the child in its bounding filter, so
                                    // the same set and mask are reused one level down.
                                    if (count == scs.length) {
                                        vs = _getByNotLeafScopedCalc(evaluator, ms, scs, bbFilters,
                                                overlapedOrdinalsFlag, othersLeaf);
                                    } else if (count > 0) {
                                        vs = _getByNotLeafScopedCalc(evaluator, ms, scs, scSelecteds);
                                    } else if (ms[i].hasData()) {
                                        vs = _getDataInCube(evaluator, ms);
                                    }
                                }
                            }
                        }
                        if (vs != null) {
                            vs = calcWeight(ms, vs, i);
                            if (vs != null) {
                                values = values == null ? vs : appendAggregator(ms, values, vs);
                            }
                        }
                    }
                    processed = true;
                    break;
                }
            }
        }
        if (!processed) {
            return _aggByNotLeafScopedCalc(evaluator, members, ms, scs, bbFilters, overlapedOrdinalsFlag);
        }
        return values;
    }

    /**
     * Multi-calc walker for mixed leaf features: every child not known to be null tries the cache,
     * then the first validating calc, then bounding-filter narrowing, then cube data. No result is
     * written back to the cache here.
     */
    private Object _getByBothScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc[] scs, BBFilterIndex[] bbFilters,
            int overlapedOrdinalsFlag) {
        Object values = null;
        Member[] ms = new Member[members.length];
        System.arraycopy(members, 0, ms, 0, ms.length);

        boolean processed = false;
        long coordinate = -1;

        for (int i = 0; i < members.length; i++) {
            if ((overlapedOrdinalsFlag & (1l << i)) != 0) {
                Member[] children = ((MemberImpl) members[i]).getRealOrOriginChildren();
                if (children != null && children.length > 0) {
                    for (int j = 0; j < children.length; j++) {
                        ms[i] = children[j];

                        coordinate = calcCoordinate(coordy, ms);
                        Object vs = null;
                        
                        if (!nullBitSet.get(coordinate)) {
                            vs = getCache(coordinate);
                            if (vs == null) {
                                boolean found = false;
                                for (ScopedCalc sc : scs) {
                                    if (sc.validate(ms)) {
                                        vs = sc.calc.evaluate(evaluator.push(ms));
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    boolean[] scSelecteds = new boolean[scs.length];
                                    int count = 0;
                                    for (int m = 0; m < scs.length; m++) {
                                        if (scs[m].inBBFilter(ms)) {
                                            scSelecteds[m] = true;
                                            count++;
                                        }
                                    }

                                    if (count == scs.length) {
                                        vs = _getByBothScopedCalc(evaluator, ms, scs, bbFilters, overlapedOrdinalsFlag);
                                    } else if (count > 0) {
                                        vs = _getByBothScopedCalc(evaluator, ms, scs, scSelecteds);
                                    } else if (ms[i].hasData()) {
                                        vs = _getDataInCube(evaluator, ms);
                                    }
                                }
                            }
                        }
                        if (vs != null) {
                            vs = calcWeight(ms, vs, i);
                            if (vs != null) {
                                values = values == null ? vs : appendAggregator(ms, values, vs);
                            }
                        }
                    }
                    processed = true;
                    break;
                }
            }
        }
        if (!processed) {
            return _aggByBothScopedCalc(evaluator, members, ms, scs, bbFilters, overlapedOrdinalsFlag);
        }
        return values;
    }

    /**
     * Copies members into a scratch array so the worker can change it freely.
     */
    private Object _aggByLeafScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc[] scs,
            BBFilterIndex[] bbFilters, int overlapedOrdinalsFlag) {
        Member[] tempMs = new Member[members.length];
        System.arraycopy(members, 0, tempMs, 0, tempMs.length);

        return _aggByLeafScopedCalc(evaluator, members, tempMs, scs, bbFilters, overlapedOrdinalsFlag);
    }

    private Object _aggByNotLeafScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc[] scs, 
            BBFilterIndex[] bbFilters, int overlapedOrdinalsFlag) {
        Member[] tempMs = new Member[members.length];
        System.arraycopy(members, 0, tempMs, 0, tempMs.length);
        return _aggByNotLeafScopedCalc(evaluator, members, tempMs, scs, bbFilters, overlapedOrdinalsFlag);
    }

    /**
     * Expands the first dimension outside the joined mask that has children and returns after it;
     * tempMs is used as given, so callers pass a fresh copy of members.
     */
    private Object _aggByLeafScopedCalc(Evaluator evaluator, Member[] members, Member[] tempMs, 
            ScopedCalc[] scs, BBFilterIndex[] bbFilters, int overlapedOrdinalsFlag) {

        Object values = null;
        Member[] ms = tempMs;

        for (int i = 0; i < members.length; i++) {
            if ((overlapedOrdinalsFlag & (1l << i)) == 0) {
                Member[] children = ((MemberImpl) members[i]).getRealOrOriginChildren();
                if (children != null && children.length > 0) {
                    for (int j = 0; j < children.length; j++) {
                        ms[i] = children[j];
                        Object vs = null;
                        boolean found = false;

                        // At a full leaf point the first validating calc in array order is used,
                        // otherwise the stored detail value when the member has data.
                        if (ms[i].isLeaf() && isLeaf(ms)) {
                            for (ScopedCalc sc : scs) {
                                if (sc.validate(ms)) {
                                    vs = sc.calc.evaluate(evaluator.push(ms));
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                if (ms[i].hasData()) {
                                    vs = detailCubeData.get(getCoordinate(ms));
                                }
                            }
                        } else {
                            boolean[] scSelecteds = new boolean[scs.length];
                            int count = 0;
                            for (int m = 0; m < scs.length; m++) {
                                if (scs[m].inBBFilter(ms)) {
                                    scSelecteds[m] = true;
                                    count++;
                                }
                            }

                            if (count == scs.length) {
                                // All calcs still cover the child, so the walk continues along the
                                // uncovered dimensions with the same set.
                                vs = _aggByLeafScopedCalc(evaluator, ms, scs, bbFilters, overlapedOrdinalsFlag);
                            } else if (count > 0) {
                                vs = _aggByLeafScopedCalc(evaluator, ms, scs, scSelecteds);
                            } else if (ms[i].hasData()) {
                                vs = _getDataInCube(evaluator, ms);
                            }
                        }
                        if (vs != null) {
                            vs = calcWeight(ms, vs, i);
                            if (vs != null) {
                                values = values == null ? vs : appendAggregator(ms, values, vs);
                            }
                        }
                    }
                    return values;
                }
            }
        }
        return values;
    }

    /**
     * Expands the first uncovered dimension with children; a leaf child with any leaf member reads
     * cube data, other children go through the cache, a validating calc, narrowing, or cube data
     * in that order.
     */
    private Object _aggByNotLeafScopedCalc(Evaluator evaluator, Member[] members, Member[] tempMs, 
            ScopedCalc[] scs, BBFilterIndex[] bbFilters, int overlapedOrdinalsFlag) {
        Object values = null;
        Member[] ms = tempMs;

        long coordinate = -1;

        for (int i = 0; i < members.length; i++) {
            if ((overlapedOrdinalsFlag & (1l << i)) == 0) {
                Member[] children = ((MemberImpl) members[i]).getRealOrOriginChildren();
                if (children != null && children.length > 0) {
                    for (int j = 0; j < children.length; j++) {
                        ms[i] = children[j];
                        coordinate = calcCoordinate(coordy, ms);

                        Object vs = null;
                        boolean found = false;

                        if (ms[i].isLeaf() && !isNotLeaf(ms)) {
                            if (ms[i].hasData()) {
                                vs = _getDataInCube(evaluator, ms);
                            }
                        } else if (!nullBitSet.get(coordinate)) {
                            vs = getCache(coordinate);
                            if (vs == null) {
                                for (ScopedCalc sc : scs) {
                                    if (sc.validate(ms)) {
                                        vs = sc.calc.evaluate(evaluator.push(ms));
                                        // The calc result is remembered, null included, so the
                                        // same child is not evaluated twice.
                                        putCacheIncludeNull(coordinate, vs);
                                        found = true;
                                        break;
                                    }
                                }

                                if (!found) {
                                    boolean[] scSelecteds = new boolean[scs.length];
                                    int count = 0;
                                    for (int m = 0; m < scs.length; m++) {
                                        if (scs[m].inBBFilter(ms)) {
                                            scSelecteds[m] = true;
                                            count++;
                                        }
                                    }

                                    if (count == scs.length) {
                                        vs = _aggByNotLeafScopedCalc(evaluator, ms, scs, bbFilters, overlapedOrdinalsFlag);
                                    } else if (count > 0) {
                                        vs = _aggByNotLeafScopedCalc(evaluator, ms, scs, scSelecteds);
                                    } else if (ms[i].hasData()) {
                                        vs = _getDataInCube(evaluator, ms);
                                    }
                                }
                            }
                        }
                        if (vs != null) {
                            vs = calcWeight(ms, vs, i);
                            if (vs != null) {
                                values = values == null ? vs : appendAggregator(ms, values, vs);
                            }
                        }
                    }
                    return values;
                }
            }
        }
        return values;
    }

    private Object _aggByBothScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc[] scs, 
            BBFilterIndex[] bbFilters, int overlapedOrdinalsFlag) {
        Member[] ms = new Member[members.length];
        System.arraycopy(members, 0, ms, 0, ms.length);

        return _aggByBothScopedCalc(evaluator, members, ms, scs, bbFilters, overlapedOrdinalsFlag);
    }

    /**
     * Agg walker for mixed leaf features along the uncovered dimensions; it follows the same
     * cache, calc, narrowing, cube order as the get walker for both kinds.
     */
    private Object _aggByBothScopedCalc(Evaluator evaluator, Member[] members, Member[] tempMs, 
        ScopedCalc[] scs, BBFilterIndex[] bbFilters, int overlapedOrdinalsFlag) {
        Object values = null;
        Member[] ms = tempMs;

        long coordinate = -1;
        for (int i = 0; i < members.length; i++) {
            if ((overlapedOrdinalsFlag & (1l << i)) == 0) {
                Member[] children = ((MemberImpl) members[i]).getRealOrOriginChildren();
                if (children != null && children.length > 0) {

                    for (int j = 0; j < children.length; j++) {
                        ms[i] = children[j];

                        coordinate = calcCoordinate(coordy, ms);
                        Object vs = null;
                        if (!nullBitSet.get(coordinate)) {
                            vs = getCache(coordinate);
                            if (vs == null) {
                                boolean found = false;
                                for (ScopedCalc sc : scs) {
                                    if (sc.validate(ms)) {
                                        vs = sc.calc.evaluate(evaluator.push(ms));
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    boolean[] scSelecteds = new boolean[scs.length];
                                    int count = 0;
                                    for (int m = 0; m < scs.length; m++) {
                                        if (scs[m].inBBFilter(ms)) {
                                            scSelecteds[m] = true;
                                            count++;
                                        }
                                    }

                                    if (count == scs.length) {
                                        vs = _aggByBothScopedCalc(evaluator, ms, scs, bbFilters, overlapedOrdinalsFlag);
                                    } else if (count > 0) {
                                        vs = _aggByBothScopedCalc(evaluator, ms, scs, scSelecteds);
                                    } else if (ms[i].hasData()) {
                                        vs = _getDataInCube(evaluator, ms);
                                    }
                                }
                            }
                        }

                        if (vs != null) {
                            vs = calcWeight(ms, vs, i);
                            if (vs != null) {
                                values = values == null ? vs : appendAggregator(ms, values, vs);
                            }
                        }
                    }
                    return values;
                }
            }
        }
        return values;
    }

    /**
     * Narrows the agg walk to the selected calcs; a single one moves to the single-calc agg
     * walker, which takes a mask instead of ordinals.
     */
    private Object _aggByLeafScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc[] baseScs, 
            boolean[] scSelecteds) {
        ArrayList<ScopedCalc> list = new ArrayList<ScopedCalc>();
        for (int i = 0; i < scSelecteds.length; i++) {
            if (scSelecteds[i]) {
                list.add(baseScs[i]);
            }
        }
        if (list.size() == 1) {
            ScopedCalc sc = list.get(0);
            BBFilterIndex bbFilter = sc.getBBFilter();
            int[] ordinals = sc.getDimOrdinals();

            int ordinalsFlag = 0;
            for (int i = 0; i < ordinals.length; i++) {
                ordinalsFlag |= 1l << ordinals[i];
            }
            return _aggByLeafScopedCalc(evaluator, members, sc, bbFilter, ordinalsFlag);
        } else {
            ScopedCalc[] scs = list.toArray(new ScopedCalc[list.size()]);
            int[] ordinalsFlags = new int[scs.length];
            BBFilterIndex[] bbFilters = new BBFilterIndex[scs.length];

            int overlapedOrdinalsFlag = 0;

            for (int i = 0; i < scs.length; i++) {
                bbFilters[i] = scs[i].getBBFilter();
                int[] ordinals = scs[i].getDimOrdinals();

                int ordinalsFlag = 0;
                for (int j = 0; j < ordinals.length; j++) {
                    ordinalsFlag |= 1l << ordinals[j];
                }
                ordinalsFlags[i] = ordinalsFlag;

                overlapedOrdinalsFlag |= ordinalsFlag;
            }

            return _aggByLeafScopedCalc(evaluator, members, scs, bbFilters, overlapedOrdinalsFlag);
        }
    }

    /**
     * Same narrowing for the not-leaf agg walk.
     */
    private Object _aggByNotLeafScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc[] baseScs, 
            boolean[] scSelecteds) {
        ArrayList<ScopedCalc> list = new ArrayList<ScopedCalc>();
        for (int i = 0; i < scSelecteds.length; i++) {
            if (scSelecteds[i]) {
                list.add(baseScs[i]);
            }
        }
        if (list.size() == 1) {
            ScopedCalc sc = list.get(0);
            BBFilterIndex bbFilter = sc.getBBFilter();
            int[] ordinals = sc.getDimOrdinals();

            int ordinalsFlag = 0;
            for (int i = 0; i < ordinals.length; i++) {
                ordinalsFlag |= 1l << ordinals[i];
            }
            return _aggByNotLeafScopedCalc(evaluator, members, sc, bbFilter, ordinalsFlag);
        } else {
            ScopedCalc[] scs = list.toArray(new ScopedCalc[list.size()]);
            int[] ordinalsFlags = new int[scs.length];
            BBFilterIndex[] bbFilters = new BBFilterIndex[scs.length];

            int overlapedOrdinalsFlag = 0;

            for (int i = 0; i < scs.length; i++) {
                bbFilters[i] = scs[i].getBBFilter();
                int[] ordinals = scs[i].getDimOrdinals();

                int ordinalsFlag = 0;
                for (int j = 0; j < ordinals.length; j++) {
                    ordinalsFlag |= 1l << ordinals[j];
                }
                ordinalsFlags[i] = ordinalsFlag;

                overlapedOrdinalsFlag |= ordinalsFlag;
            }
            return _aggByNotLeafScopedCalc(evaluator, members, scs, bbFilters, overlapedOrdinalsFlag);
        }
    }

    /**
     * Same narrowing for the agg walk that handles both kinds; unlike the get form it does not
     * look at leaf features.
     */
    private Object _aggByBothScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc[] baseScs, 
            boolean[] scSelecteds) {
        ArrayList<ScopedCalc> list = new ArrayList<ScopedCalc>();
        for (int i = 0; i < scSelecteds.length; i++) {
            if (scSelecteds[i]) {
                list.add(baseScs[i]);
            }
        }
        if (list.size() == 1) {
            ScopedCalc sc = list.get(0);
            BBFilterIndex bbFilter = sc.getBBFilter();
            int[] ordinals = sc.getDimOrdinals();

            int ordinalsFlag = 0;
            for (int i = 0; i < ordinals.length; i++) {
                ordinalsFlag |= 1l << ordinals[i];
            }
            return _aggByBothScopedCalc(evaluator, members, sc, bbFilter, ordinalsFlag);
        } else {
            ScopedCalc[] scs = list.toArray(new ScopedCalc[list.size()]);
            int[] ordinalsFlags = new int[scs.length];
            BBFilterIndex[] bbFilters = new BBFilterIndex[scs.length];

            int overlapedOrdinalsFlag = 0;

            for (int i = 0; i < scs.length; i++) {
                bbFilters[i] = scs[i].getBBFilter();
                int[] ordinals = scs[i].getDimOrdinals();

                int ordinalsFlag = 0;
                for (int j = 0; j < ordinals.length; j++) {
                    ordinalsFlag |= 1l << ordinals[j];
                }
                ordinalsFlags[i] = ordinalsFlag;

                overlapedOrdinalsFlag |= ordinalsFlag;
            }

            return _aggByBothScopedCalc(evaluator, members, scs, bbFilters, overlapedOrdinalsFlag);
        }
    }

    private Object _aggByLeafScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc sc, 
            BBFilterIndex bbFilter, int ordinalsFlag) {
        Member[] ms = new Member[members.length];
        System.arraycopy(members, 0, ms, 0, ms.length);

        return _aggByLeafScopedCalc(evaluator, members, ms, sc, bbFilter, ordinalsFlag);
    }

    /**
     * Expands the first uncovered dimension with children; full leaf points use the calc unless it
     * fails to validate or is switched off, non-leaf children inside the bounding filter recurse,
     * and other children read the cube.
     */
    private Object _aggByLeafScopedCalc(Evaluator evaluator, Member[] members, Member[] tempMs, ScopedCalc sc,
            BBFilterIndex bbFilter, int ordinalsFlag) {
        Object values = null;
        Member[] ms = tempMs;

        for (int i = 0; i < members.length; i++) {
            if ((ordinalsFlag & (1l << i)) == 0) {
                Member[] children = ((MemberImpl) members[i]).getRealOrOriginChildren();
                if (children != null && children.length > 0) {
                    for (int j = 0; j < children.length; j++) {
                        ms[i] = children[j];
                        Object vs = null;

                        if (ms[i].isLeaf() && isLeaf(ms)) {
                            if (!sc.validate(ms) || disableCalcTester != null && disableCalcTester.test(ms)) {
                                if (ms[i].hasData()) {
                                    // Leaf points are read straight from detailCubeData by
                                    // coordinate, skipping the bounding index test made by
                                    // _getDataInCube.
                                    vs = detailCubeData.get(getCoordinate(ms));
                                }
                            } else {
                                vs = sc.calc.evaluate(evaluator.push(ms));
                            }
                        } else if (bbFilter.get(ms)) {
                            vs = _aggByLeafScopedCalc(evaluator, ms, sc, bbFilter, ordinalsFlag);
                        } else if (ms[i].hasData()) {
                            vs = _getDataInCube(evaluator, ms);
                        }

                        if (vs != null) {
                            vs = calcWeight(ms, vs, i);
                            if (vs != null) {
                                values = values == null ? vs : appendAggregator(ms, values, vs);
                            }
                        }
                    }
                    return values;
                }
            }
        }
        return values;
    }

    private Object _aggByNotLeafScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc sc, 
            BBFilterIndex bbFilter, int ordinalsFlag) {
        Member[] ms = new Member[members.length];
        System.arraycopy(members, 0, ms, 0, ms.length);

        return _aggByNotLeafScopedCalc(evaluator, members, ms, sc, bbFilter, ordinalsFlag);
    }

    /**
     * Not-leaf agg walk along uncovered dimensions for one calc; calc and recursive results are
     * cached with nulls remembered.
     */
    private Object _aggByNotLeafScopedCalc(Evaluator evaluator, Member[] members, Member[] tempMs, ScopedCalc sc,
            BBFilterIndex bbFilter, int ordinalsFlag) {
        Object values = null;
        Member[] ms = tempMs;

        long coordinate = -1;
        for (int i = 0; i < members.length; i++) {
            if ((ordinalsFlag & (1l << i)) == 0) {
                Member[] children = ((MemberImpl) members[i]).getRealOrOriginChildren();
                if (children != null && children.length > 0) {
                    for (int j = 0; j < children.length; j++) {
                        ms[i] = children[j];

                        coordinate = calcCoordinate(coordy, ms);
                        Object vs = null;

                        // The calc path is taken when the child's own member is a non-leaf, or all
                        // members are non-leaves, and the point is not already known to be null; a
                        // point known to be null, or a leaf member among other leaves, reads cube
                        // data.
                        if ((!ms[i].isLeaf() || isNotLeaf(ms)) && !nullBitSet.get(coordinate)) {

                        		vs = getCache(coordinate);
                        		if(vs == null){
                          	  	  if (sc.validate(ms)) {
                        				vs = sc.calc.evaluate(evaluator.push(ms));
                        				putCacheIncludeNull(coordinate, vs);
                            		} else if (bbFilter.get(ms)) {
                        				vs = _aggByNotLeafScopedCalc(evaluator, ms, sc, bbFilter, ordinalsFlag);
                        				putCacheIncludeNull(coordinate, vs);
                        		    }  else if (ms[i].hasData()) {
                        				vs = _getDataInCube(evaluator, ms);
                        		    }
                       		    }
                        } else if (ms[i].hasData()) {
                            vs = _getDataInCube(evaluator, ms);
                        }

                        if (vs != null) {
                            vs = calcWeight(ms, vs, i);
                            if (vs != null) {
                                values = values == null ? vs : appendAggregator(ms, values, vs);
                            }
                        }
                    }
                    return values;
                }
            }
        }
        return values;
    }

    /**
     * Adds the point's own value under supportSelfData. With children summing to 7 and a self
     * value of 2, an adding aggregator returns 9; with no child value the self value alone is
     * returned, and with no self value the children's result is unchanged.
     */
    private Object appendSelf(Member[] members, PointWithMembers point, Object values) {
        if (config.supportSelfData && selfData.size()>0) {
            Object vs = selfData.get(point.coordinate);
            if (vs == null)
                return values;

            if (values != null) {
                vs = appendAggregator(members, vs, values);
            }
            return vs;
        }
        return values;
    }
    
    /**
     * The bounding index test comes first so points with nothing below them never build a
     * coordinate.
     */
    private Object _getDataInCube(Evaluator evaluator, Member[] members) throws OlapException {
    	
        if(!bbFilterCube.inAll(members)) {
        	return null;
        }
        
        // Coordinate creation throws OlapException when the coordinate overflows.
        PointWithMembers point =new PointWithMembers(coordy, members, false);

        return _getDataInCube0(evaluator, members, point);
    }

    /**
     * Any member without data makes the whole point null; the same pass also finds whether all
     * members are leaves.
     */
    private Object _getDataInCube0(Evaluator evaluator, Member[] members, PointWithMembers point) throws OlapException {

        boolean allLeaf = true;
        for (int i = 0; i < members.length; i++) {
            if (!members[i].hasData()) {
                return null;
            }

            if (!((members[i]).isLeaf())) {
                allLeaf = false;
            }
        }

        return _getDataInCube1(evaluator, members, point, allLeaf);
    }

    /**
     * Leaf points read detail data directly and skip the null bitset and cache; non-leaf points
     * try the bitset, then the cache, then aggregation.
     */
    private Object _getDataInCube1(Evaluator evaluator, Member[] members, PointWithMembers point, boolean leaf) throws OlapException {
    	
        if (leaf) {
            Object value = getDetailData(point, evaluator);
            // a leaf calc that read a non-leaf member was stored as the calc: evaluate it here
            return value instanceof Calc ? ((Calc) value).evaluate(evaluator.push(members)) : value;
        }

        if(nullBitSet.get(point.coordinate)) {
        	return null;
        }
        
        Object values = calcCache.get(point.coordinate);
        if (values != null) {
            return values;
        }

        // Aggregates only on a cache miss, and aggInCube caches its own result.
        return aggInCube(evaluator, members, point);

    }

    /**
     * Sums over the children of the first dimension, in dimension order, that has any; each child
     * with data is read recursively, weighted and merged. With members (Total, b1) where Total has
     * children a1 = 3 and a2 = 4 and the aggregator adds, the result is 7. The self value is then
     * added and the result cached.
     */
    private Object aggInCube(Evaluator evaluator, Member[] members, PointWithMembers point) throws OlapException {
        Object values = null;
        Member[] ms = new Member[members.length];
        System.arraycopy(members, 0, ms, 0, ms.length);

        for (int i = 0; i < members.length; i++) {
            Member[] children = ((MemberImpl) members[i]).getRealOrOriginChildren();
            if (children != null && children.length > 0) {
                for (int j = 0; j < children.length; j++) {
                    ms[i] = children[j];
                    if (ms[i].hasData() ) {
                        Object vs = _getDataInCube(evaluator, ms);
                        if (vs != null) {
                            vs = calcWeight(ms, vs, i);
                            if (vs != null) {
                                values = values == null ? vs : appendAggregator(ms, values, vs);
                            }
                        }
                    }
                }
                // Only one dimension is expanded, since its children already partition the parent
                // point.
                break;
            }
        }
        values = appendSelf(members, point, values);
        if (values == null) {
        	// A fake point is not marked in nullBitSet.
        	if (point.coordinate == Long.MAX_VALUE)
                return null;
            nullBitSet.set(point.coordinate);
            return null;
        }

        // Written directly, so this entry does not count towards cacheSize or its cap.
        calcCache.put(point.coordinate, values);
        return values;

    }

    /**
     * Evaluator used while precomputing leaf calcs: evaluateCurrent goes to _getByTempCalc0
     * instead of normal cell reading, and the three maps are shared along every evaluator pushed
     * from it.
     */
    class TempCalcEvaluatorImpl0 extends EvaluatorImpl {
        private HashMap<PointWithMembers, Object> calcDetailCache;
        private HashMap<MemberImpl, List<ScopedCalc>> memberScopedCalcMap;
        private HashMap<MemberImpl, Calc> defaultMemberCalcsMap;

        /**
         * The maps are left null here; processLeafCalc sets them before any calc runs.
         */
        public TempCalcEvaluatorImpl0(EvaluateContext context, Cube cube, CellReader cellReader) throws OlapException {
            super(context, cube, cellReader);
        }

        public void setCalcCache(HashMap<PointWithMembers, Object> calcDetailCache) {
            this.calcDetailCache = calcDetailCache;
        }

        public void setLeafScopedCalcsMap(HashMap<MemberImpl, List<ScopedCalc>> memberScopedCalcMap) {
            this.memberScopedCalcMap = memberScopedCalcMap;
        }

        public void setDefaultMemberCalcsMap(HashMap<MemberImpl, Calc> defaultMemberCalcsMap) {
            this.defaultMemberCalcsMap = defaultMemberCalcsMap;
        }

        public TempCalcEvaluatorImpl0(EvaluateContext context, Cube cube, Member[] cloneCurrentMembers,
        		TempCalcEvaluatorImpl0 parent) {
            super(context, cube, cloneCurrentMembers, parent);
            // a pushed evaluator reads the same maps as the one it was pushed from
            this.calcDetailCache = parent.calcDetailCache;
            this.memberScopedCalcMap = parent.memberScopedCalcMap;
            this.defaultMemberCalcsMap = parent.defaultMemberCalcsMap;
        }

        /**
         * The pushed evaluator gets its own copy of the current members, so changes made by a calc
         * do not reach the parent's position.
         */
        public Evaluator push() {
            Member[] cloneCurrentMembers = currentMembers.clone();
            return new TempCalcEvaluatorImpl0(context, cube, cloneCurrentMembers, this);
        }

        public Object evaluateCurrent() throws OlapException {
            return _getByTempCalc0(this);
        }

    }

    /**
     * Answers a cell read during precomputation. Only all-leaf points can be answered; a non-leaf
     * one throws NotLeafException, which executeTempCalc0 catches to store the calling calc. A
     * cached result is returned first; otherwise the default calc or a validating scoped calc is
     * evaluated, and points without a calc return their detail value.
     */
    public Object _getByTempCalc0(TempCalcEvaluatorImpl0 evaluator) {
        Member[] members = evaluator.getCurrentMembers();

        // The loop does not stop at the first non-leaf member, but the result is the same.
        boolean allLeaf = true;
        for (int i = 0; i < members.length; i++) {
            if (!((members[i]).isLeaf())) {
                allLeaf = false;
            }
        }
        if (!allLeaf) {
            throw new NotLeafException();
        }

        PointWithMembers point =new PointWithMembers(coordy, members, true);
        Object values = evaluator.calcDetailCache.get(point);
        // a point stored as its calc has no leaf value yet, so the reading calc is stored too
        if (values instanceof Calc) {
            throw new NotLeafException();
        }
        if (values != null) {
            return values;
        }

        // The member on the calc dimension decides which calc applies at this point.
        Calc calc = evaluator.defaultMemberCalcsMap.get(members[calcDimensionIndex]);

        if (calc == null) {
            List<ScopedCalc> list = evaluator.memberScopedCalcMap.get(members[calcDimensionIndex]);
            if (list != null) {
                // Every validating scoped calc overwrites the earlier choice, so the last one in
                // list order is used here, whereas executeTempCalc0 takes the first.
                for (ScopedCalc sc : list) {
                    if (sc.validate(members, evaluator)) {
                        calc = sc.getCalc();
                    }
                }
            }
        }
        if (calc == null) {
            // No calc for this point: the stored leaf value, possibly null, is returned.
            return detailCubeData.get(point.coordinate);
        }

        // The evaluation runs on a pushed evaluator, so nested reads come back through
        // evaluateCurrent and this method. Its result is not written to calcDetailCache here.
        return calc.evaluate(evaluator.push());
    }

    /**
     * The index names the dimension whose children are being merged, so the weight can depend on
     * that axis.
     */
    private Object calcWeight(Member[] ms, Object vs, int index) {
        return wc == null ? vs : wc.calc(ms, vs, index);
    }

    /**
     * Merges partial aggregates with the aggregator of the point's measure, the last of ms, which
     * must exist or this throws NullPointerException.
     */
    public Object appendAggregator(Member[] ms, Object v1, Object v2) throws OlapException {
        return aggregatorOf(ms).appendAggregator(v1, v2);
    }

    /**
     * Merges raw record values with the aggregator of the point's measure.
     */
    public Object appendValue(Member[] ms, Object v1, Object v2) throws OlapException { 
        return aggregatorOf(ms).appendValue(v1, v2);
    }

    /**
     * The measure is the last member of every point, and its ordinal selects the aggregator from
     * aggs.
     */
    private Aggregator aggregatorOf(Member[] ms) {
        return aggs[ms[ms.length - 1].getOrdinal()];
    }

    /**
     * Unlike calcCoordinate it does not turn fake members into Long.MAX_VALUE; it passes every
     * global order straight to coordy.
     */
    public long getCoordinate(Member[] ms) {
        int[] keys = new int[ms.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = ((MemberImpl) ms[i]).getGlobalOrder();
        }
        return coordy.getCoord(keys);
    }

    /**
     * A point identified only by its coordinate; members are kept only when asked for, for the
     * processLeafCalc merge.
     */
    private class PointWithMembers {
        long coordinate;
        Member[] ms;
        private boolean isFake;
        public PointWithMembers(Coordy coordy,Member[] members, boolean keepMembers) {
        	
        	// Members are copied so later changes to the caller's array, such as the slot reuse in
        	// doTempCalcLoop0, do not change the stored point.
        	if(keepMembers) {
        	  this.ms=new Member[members.length];
              System.arraycopy(members, 0, ms, 0, members.length);
        	  }
            
        	
            int[] keys = new int[members.length];
            for (int i = 0; i < keys.length; i++) {
            	keys[i] = ((MemberImpl) members[i]).getGlobalOrder();
                // A global order of -1 marks a member as fake; the point then gets the reserved
                // coordinate Long.MAX_VALUE.
                if (keys[i] == -1) {
                    isFake = true;
                }
            }
            if (isFake) {
                coordinate = Long.MAX_VALUE;
            } else {
                coordinate = coordy.getCoord(keys);
                // Long.MAX_VALUE is reserved for fake points and a negative result means the
                // computed coordinate did not fit into a long, so both are rejected.
                if (coordinate < 0 || coordinate == Long.MAX_VALUE) {
                    // 说明超过Long.MAX
                    throw new OlapException("Cube coordinate exceed Long.MAX.");
                }
            }
        }

        /**
         * Positive coordinates fold their upper and lower halves together; for 2^32 + 5 the upper
         * half is 1, and 5 ^ 1 gives 4. A coordinate of 0 takes the plain cast.
         */
        public int hashCode() {
            if (coordinate > 0) {
                return (int) (coordinate ^ (coordinate >>> 32));
            } else {
                return (int) coordinate;
            }
        }

        /**
         * Any non-null argument is cast, so only PointWithMembers objects may be compared; points
         * with equal coordinates are equal whatever members they hold.
         */
        public boolean equals(Object x) {
            if (x == null)
                return false;
            PointWithMembers p2 = (PointWithMembers) x;
            return this.coordinate == p2.coordinate;
        }

    }

    @Override
    public void finishBuildData(Stats stats) throws OlapException {
        String message = "After finish build data:";
        logger.info(message);

        printStatistics(stats);
    }

    /**
     * Empties the three coordinate maps that hold values.
     */
    @Override
    public void release() {
        detailCubeData.clear();
        selfData.clear();
        calcCache.clear();
    }

    @Override
    public void printStatistics(Stats stats) {
        String message;
    	// The total adds detail, cache and self entry counts.
    	message = "All Cuba Data size:" + (detailCubeData.size() + calcCache.size() + selfData.size());
        println(message);
        stats.appendMessage(message);
        
        message = "    detail data size:" + detailCubeData.size();
        println(message); 
        stats.appendMessage(message);

        // Cache and self counts are reported only when they are non-zero.
        if (calcCache.size() > 0) {
            message = " cache data size:" + calcCache.size();
            println(message);
            stats.appendMessage(message);
        }
        
        if (selfData.size() > 0) {
            message = "    --not detail data size:" + selfData.size();
            println(message);
            stats.appendMessage(message);
        }
        
        
    }

    private void println(String message) {
        logger.info(message);
    }

    /**
     * Same coordinate as PointWithMembers, but without keeping members and without the overflow
     * check; any fake member gives Long.MAX_VALUE, which the cache methods treat as no entry.
     */
    public static long calcCoordinate(Coordy coordy, Member[] members) {
        boolean isFake = false;
        int[] keys = new int[members.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = ((MemberImpl) members[i]).getGlobalOrder();
            if (keys[i] == -1) {
                isFake = true;
            }
        }
        if (isFake) {
            return Long.MAX_VALUE;
        }
        return coordy.getCoord(keys);
    }
    
    /**
     * Cell iteration is not offered by this reader; every call throws OlapException.
     */
    @Override
    public Iterator<Cell> cellIterator() {
    	throw new OlapException("Not supported, only support with olapConfig.onlyRollupCubes=true");
    }
}
