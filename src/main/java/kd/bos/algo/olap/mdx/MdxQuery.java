/*
 * Holds a parsed MDX query (its WITH formulas, axes, slicer and cube name) and turns it into
 * compiled calculations that an evaluator runs against a cube. afterParse binds the query to a
 * connection, then resolve runs name resolution through a query-aware schema reader and compiles
 * formulas, axes and slicer in that order. Cell calculations found among the formulas are kept as
 * a list of scope, expression and optional condition. While cells are evaluated,
 * getCellCalculation picks the calculation for the current context through bitset indexes that
 * mark scope members by calculation index. release clears those marks.
 */
package kd.bos.algo.olap.mdx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.olap.CalculatedMember;
import kd.bos.algo.olap.Connection;
import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapElement;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.DefaultListFactory;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.collection.IListFactory;
import kd.bos.algo.olap.impl.BBFilterIndexWithMeasure;
import kd.bos.algo.olap.impl.ConnectionImpl;
import kd.bos.algo.olap.impl.CubeImpl;
import kd.bos.algo.olap.impl.DimensionImpl;
import kd.bos.algo.olap.impl.EvaluateContext;
import kd.bos.algo.olap.impl.EvaluatorImpl;
import kd.bos.algo.olap.impl.LinkCellReader;
import kd.bos.algo.olap.mdx.calc.BooleanCalc;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.impl.BetterScalarExpCompiler;
import kd.bos.algo.olap.mdx.type.SetType;
import kd.bos.algo.olap.mdx.type.TupleType;
import kd.bos.algo.olap.mdx.type.Type;
import kd.bos.algo.olap.util.RoaringIntBitSet;
import kd.bos.algo.olap.util.RoaringLongBitSet;
import kd.bos.algo.olap.util.UniqueNameUtil;
import kd.bos.algo.olap.util.Util;

import org.roaringbitmap.IntIterator;

public class MdxQuery extends QueryObject implements EvaluateContext, Serializable {
    /**
     * Schema reader that puts this query's WITH formulas in front of the connection's reader, so
     * query-local calculated members and named sets are found before, or alongside, those of the
     * cube.
     */
    private class QuerySchemaReader extends DelegatingSchemaReader {
        public QuerySchemaReader(SchemaReader schemaReader) {
            super(schemaReader);
        }

        @Override
        public Member getMemberByUniqueName(Cube cube, String uniqueName) throws OlapException {
            // A query-local calculated member wins over a stored member of the same unique name,
            // because the stored lookup is only reached when this one returns null.
            Member member = getCalculatedMember(cube, uniqueName);
            if (member == null) {
                member = schemaReader.getMemberByUniqueName(cube, uniqueName);
            }
            return member;
        }

        @Override
        public Member getCalculatedMember(Cube cube, String uniqueName) {
            // Formulas of this query are searched before the wrapped reader's calculated members.
            Member member = lookupMemberFromDefined(uniqueName);
            if (member == null) {
                member = schemaReader.getCalculatedMember(cube, uniqueName);
            }
            return member;
        }

        @Override
        public Member[] getCalculatedMembers(Cube cube, Hierarchy hierarchy) {
            List result = new ArrayList();
            // Unique names of the query-local members already added; a cube member with the same
            // name is skipped, so the query's definition hides the cube's.
            HashSet set = new HashSet();

            // Add query-local calculated members.
            for (Formula formula : formulas) {
                if (formula.isMember()) {
                    Member member = formula.getMember();
                    if (member.getHierarchy().equals(hierarchy)) {
                        set.add(member.getUniqueName());
                        result.add(member);
                    }
                }
            }

            // Add cube-local calculated members.
            final Member[] cMemberInSchema = schemaReader.getCalculatedMembers(cube, hierarchy);
            if (cMemberInSchema != null) {
                for (int i = 0; i < cMemberInSchema.length; i++) {
                    if (!set.contains(cMemberInSchema[i].getUniqueName())) {
                        result.add(cMemberInSchema[i]);
                    }
                }
            }
            // Query-local members come first in the result, then the remaining cube members in the
            // wrapped reader's order.
            return (Member[]) result.toArray(new Member[0]);
        }

        @Override
        public Member[] getCalculatedMembers(Cube cube) throws OlapException {
            // Same merge as the hierarchy overload but without the hierarchy filter, so members of
            // every hierarchy are returned.
            List result = new ArrayList(2);
            HashSet set = new HashSet(2);

            // Add query-local calculated members.
            for (Formula formula : formulas) {
                if (formula.isMember()) {
                    Member member = formula.getMember();
                    set.add(member.getUniqueName());
                    result.add(member);
                }
            }

            // Add cube-local calculated members.
            final Member[] cMemberInSchema = schemaReader.getCalculatedMembers(cube);
            if (cMemberInSchema != null) {
                for (int i = 0; i < cMemberInSchema.length; i++) {
                    if (!set.contains(cMemberInSchema[i].getUniqueName())) {
                        result.add(cMemberInSchema[i]);
                    }
                }
            }
            return (Member[]) result.toArray(new Member[0]);
        }

        /**
         * 获取与给定名称相关联的集合。
         *
         * @param name 设置名称
         * @return 集，如果不存在，则为空。
         */
        public Set getSet(String name) {
            // Named sets are matched on their first name with a case-insensitive compare; the
            // first matching formula wins and null means no set of that name.
            for (int i = 0; i < formulas.size(); i++) {
                Formula formula = formulas.get(i);
                if (formula.isSet() && formula.getFirstName().equalsIgnoreCase(name)) {
                    return formula.getSet();
                }
            }
            return null;
        }

        @Override
        public OlapElement getElementChild(OlapElement parent, String name) throws OlapException {
            // Schema elements come first here, unlike member lookup; a named set is only returned
            // when the schema has no child of that name.
            OlapElement mdxElement = schemaReader.getElementChild(parent, name);
            if (mdxElement != null) {
                return mdxElement;
            }
            for (int i = 0; i < formulas.size(); i++) {
                Formula formula = formulas.get(i);
                if (formula.isSet() && formula.getFirstName().equalsIgnoreCase(name)) {
                    return formula.getSet();
                }
            }
            return mdxElement;
        }

        @Override
        public OlapElement lookupCompound(
                OlapElement parent,
                String[] names,
                int category) throws OlapException {
            // Only categories 0 and 6 get the extra lookups, and only when the parent is this
            // query's cube; every other case, and any miss, goes to the wrapped reader.
            switch (category) {
                case 0:
                case 6:
                    if (parent == getCube(cubeName)) {
                        // Check that there is a calculated member of the given
                        // name. This check allows us to be lenient when there
                        // is a calculated member whose name contains a
                        // delimeter, like [Measures].[Profit %].
                        final String uniqueName = UniqueNameUtil.createUniqueName(names);
                        final Member calculatedMember =
                                getCalculatedMember(getCube(cubeName), uniqueName);
                        if (calculatedMember != null) {
                            return calculatedMember;
                        }

                        //  查看这个名称是否引用了查询中定义的命名集
                        if (names.length == 1) {
                            Set set = getSet(names[0]);
                            if (set != null) {
                                return set;
                            }
                        }
                    }
            }
            return super.lookupCompound(parent, names, category);
        }
    }

    /**
     * WITH clause formulas in declaration order; the index of a cell calculation in
     * cellCalculations follows this order.
     */
    List<Formula> formulas = new ArrayList<Formula>();
    /**
     * Axis list filled while parsing; afterParse copies it into axes and sets it to null, so it is
     * only non-null before afterParse.
     */
    ArrayList axisDef = null;
    String cubeName;
    /**
     * Not serialized; after deserialization setConnection must be called before anything that
     * reads the schema.
     */
    transient Connection connection;
    List cellProps = new ArrayList();
    Exp slicer = null;
    private QueryAxis[] axes = null;
    private Calc[] axisCalcs = null;
    private Calc slicerCalc = null;
    private CubeImpl cube;

    /**
     * The connection must be stored before resolve, because createExpResolver and getCube read it.
     * The cube is cached only after resolve has succeeded, and the query is then registered on the
     * connection.
     */
    public void afterParse(Connection cn) throws OlapException {
        if (axisDef != null) {
            axes = (QueryAxis[]) axisDef.toArray(new QueryAxis[0]);
            axisDef = null;
        }
        this.connection = cn;
        resolve();
        cube = (CubeImpl) getCube();
        ((ConnectionImpl) cn).setMdxQuery(this);
    }

    public Connection getConnection() {
        return this.connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public ExpResolver createExpResolver() throws OlapException {
        // Fails early with a readable message when the cube name does not resolve. The resolver
        // itself is built on getSchemaReader, so it sees query-local members and sets.
        Cube cube = connection.getSchemaReader().getCube(cubeName);
        if (cube == null) {
            throw new OlapException("Cube named " + cubeName + " not found.");
        }
        return new StackExpResolver(getSchemaReader(),
                        ((ConnectionImpl) connection).getDatabase().getUdfTable());
    }


    private ExpCompiler createCompiler(ExpResolver resolver) {
        return new BetterScalarExpCompiler(resolver);
    }

    /**
     * 解析查询中所有表达式。
     */
    public void resolve() throws OlapException {
        // 解析公式
        ExpResolver resolver = createExpResolver();
        resolve(resolver);

        // 编译公式
        ExpCompiler compiler = createCompiler(resolver);
        compile(compiler);
    }

    /**
     * 解决查询中的所有表达式。
     */
    public void resolve(ExpResolver resolver) throws OlapException {
        // Two passes: every formula first creates its element, and only then are formulas
        // resolved. This lets a formula refer to a member or set defined later in the same WITH
        // clause.
        if (this.formulas != null) {
            for (int i = 0; i < formulas.size(); i++) {
                Formula formula = formulas.get(i);
                formula.createElement(resolver.getSchemaReader());
            }
            for (int i = 0; i < formulas.size(); i++) {
                Formula formula = formulas.get(i);
                resolver.resolve(formula);
            }
        }
        // allow cube & schema formulas to reference query-local ones
        Cube cube = getCube();
        if (cube.getCalculatedMembers() != null) {
            CalculatedMember[] members = cube.getCalculatedMembers();
            for (int i = 0; i < members.length; i++) {
                resolver.resolve(members[i].getFormula());
            }
        }
        if (axes != null) {
            for (int i = 0; i < axes.length; i++) {
                resolver.resolve(axes[i]);
            }
        }
        if (slicer != null) {
            // Resolving returns a new expression, so the slicer field is replaced with the result.
            slicer = slicer.resolve(resolver);
        }
    }

    //------------------------------------------------------------------------
    //  此方法用于编译MdxQuery之外的表达式。
    //------------------------------------------------------------------------
    @Override
    public Calc compileExpression(Exp exp, boolean scalar) throws OlapException {
        // Builds a fresh resolver and compiler on every call, so each expression compiled from
        // outside is resolved against the current query formulas.
        ExpResolver resolver = createExpResolver();
        ExpCompiler compiler = createCompiler(resolver);
        Calc calc;
        if (scalar) {
            calc = compiler.compileScalar(exp, false);
        } else {
            calc = exp.compile(compiler);
        }
        return calc;
    }

    private int getDimensionIndexInCube(Dimension dim) {
        // Position of dim among the dimensions of the schema's first cube, not of the cube named
        // by this query; a dimension that is absent gets dims.length, one past the last index.
        Cube cube = connection.getSchemaReader().getCubes()[0];
        Dimension[] dims = cube.getDimensions();
        for (int i = 0; i < dims.length; i++) {
            if (dims[i].equals(dim)) {
                return i;
            }
        }
        return dims.length;
    }

    /**
     * 创建求值器。
     */
    @Override
    public Evaluator createEvaluator() throws OlapException {
        // Each call returns a new evaluator over the cube cached in afterParse and the
        // connection's cell reader.
        return new EvaluatorImpl(this, cube, connection.getCellReader());
    }

    /**
     * Index over all cell calculations built once per query. It joins the scope bitsets of every
     * calculation per dimension and records which positions in the evaluator's member array carry
     * any scope, so a cell lookup only reads those positions.
     */
    private class CCFilters {
        CCFilter[] filters;
        HashMap<Dimension, RoaringLongBitSet> dimensionBitSetMap = new HashMap<Dimension, RoaringLongBitSet>();
        RoaringLongBitSet[] dimensionBitSets = null;
        RoaringLongBitSet measureBitSet = null;
        private int[] hasFilterDimensionIndex = null;

        public CCFilters() throws OlapException {
            // With no cell calculations the constructor returns at once and leaves every field
            // null; getCellCalculation never builds this object in that case.
            if (cellCalculations != null && !cellCalculations.isEmpty()) {
                filters = new CCFilter[cellCalculations.size()];
            } else {
                return;
            }
            Evaluator evaluator = null;
            for (int i = 0; i < filters.length; i++) {
                // A new evaluator for each calculation, so each scope list is evaluated in a fresh
                // default context.
                evaluator = MdxQuery.this.createEvaluator();
                CCFilter filter = new CCFilter(i, cellCalculations.get(i), evaluator);
                filters[i] = filter;
                for (Map.Entry<Dimension, RoaringLongBitSet> entry : filter.bitSetMap.entrySet()) {
                    Dimension dim = entry.getKey();
                    // Scope bitsets of measures are joined into one set, apart from the
                    // per-dimension map, because the measure is read through getCurrentMeasure
                    // rather than the member array.
                    if (dim.isMeasureDimension()) {
                        if (measureBitSet != null) {
                            measureBitSet.or(entry.getValue());
                        } else {
                            measureBitSet = entry.getValue();
                        }
                    } else {
                        RoaringLongBitSet bs = dimensionBitSetMap.get(dim);
                        if (bs != null) {
                            bs.or(entry.getValue());
                        } else {
                            dimensionBitSetMap.put(dim, entry.getValue());
                        }
                    }
                }
            }
            // Positions in the member array of the last evaluator built; dimensionBitSets[i] is
            // the joined scope bitset for the dimension at position i, or null when no calculation
            // touches it.
            Member[] ms = evaluator.getCurrentMembers();
            dimensionBitSets = new RoaringLongBitSet[ms.length];
            hasFilterDimensionIndex = new int[dimensionBitSetMap.size()];
            int cur = 0;
            for (int i = 0; i < ms.length; i++) {
                dimensionBitSets[i] = dimensionBitSetMap.get(ms[i].getDimension());
                if (dimensionBitSets[i] != null) {
                    hasFilterDimensionIndex[cur++] = i;
                }
            }
        }

        /**
         * Scratch bitset reused by every lookup, so one CCFilters must not serve two lookups at
         * once.
         */
        RoaringIntBitSet tempBitSet = new RoaringIntBitSet();

        /**
         * Joins the calculation-index bits carried by the current members on filtered dimensions,
         * and by the measure when any scope contains a measure. Each set bit names a calculation
         * whose scope contains at least one of these members, for example bits 0 and 2 when the
         * current product member is in the scopes of calculations 0 and 2. It is only a candidate
         * list that hasMemberContext then checks exactly.
         */
        private IntIterator getFilterIntIterator(Member[] members, Member measure) {
            tempBitSet.clear();
            for (int i = 0; i < hasFilterDimensionIndex.length; i++) {
                tempBitSet.or(members[hasFilterDimensionIndex[i]].getFilterBitSet());
            }
            if (measureBitSet != null) {
                tempBitSet.or(measure.getFilterBitSet());
            }
            return tempBitSet.reverseIterator();
        }

        /**
         * Removes each calculation's index from the filter bits of its scope members.
         */
        void clearMarks() {
            // Walks every scope tuple and removes bit i, the calculation's index, from each
            // member; the bits live on the Member objects, not in this query.
            for (int i = 0; i < filters.length; i++) {
                Iterator iter = filters[i].info.list.iterator();
                while (iter.hasNext()) {
                    for (Member m : Util.toMemberArray(iter.next())) {
                        m.getFilterBitSet().remove(i);
                    }
                }
            }
        }

        Calc getCellCalculationInfo(Evaluator evaluator) throws OlapException {
            // A calculated current measure never gets a cell calculation from this path.
            if (evaluator.getCurrentMeasure().isCalculated()) {
                return null;
            }
            Member[] members = evaluator.getCurrentMembers();
            final IntIterator iter = getFilterIntIterator(members, evaluator.getCurrentMeasure());
            // Candidates are taken from reverseIterator; the first one whose scope index contains
            // the full context and whose condition, if any, is true gives the result.
            while (iter.hasNext()) {
                final int i = iter.next();
                if (filters[i].hasMemberContext(members, evaluator.getCurrentMeasure())) {
                    CellCalculationInfo info = filters[i].info;
                    if (info.conditionCalc != null) {
                        if (info.conditionCalc.evaluateBoolean(evaluator) == true) {
                            return info.calc;
                        } else {
                            // A false condition does not stop the search; the next candidate index
                            // is tried.
                            continue;
                        }
                    } else {
                        return info.calc;
                    }
                }
            }
            return null;
        }
    }

    public long useTime = 0;

    /**
     * Scope of one cell calculation: the members it contains per dimension, marks on those members
     * carrying this calculation's index, and a BBFilterIndexWithMeasure that answers whether a
     * whole context tuple lies in the scope.
     */
    private class CCFilter {
        int dimCount;
        RoaringLongBitSet[] bitSets;
        HashMap<Dimension, RoaringLongBitSet> bitSetMap = new HashMap<Dimension, RoaringLongBitSet>();
        BBFilterIndexWithMeasure filterIndex;
        private boolean empty;
        private final CellCalculationInfo info;
        private final int index;
        private boolean hasMeasure;

        CCFilter(int i, CellCalculationInfo info, Evaluator evaluator) throws OlapException {
            this.index = i;
            this.info = info;
            // The scope list is evaluated once and cached on the info, where
            // getCellCalculationMemberSet and getCellCalculation0 also reuse it.
            if (info.list == null) {
                info.list = info.listCalc.evaluateList(evaluator);
            }
            Iterator iter = info.list.iterator();
            // An empty scope matches no context; the filter stays empty and sets no member marks.
            if (!iter.hasNext()) {
                empty = true;
                // no member context match
                return;
            }
            Object o = iter.next();
            // Whether the scope holds members or tuples is decided by its first element only;
            // every later element is cast to the same kind.
            if (o instanceof Member) {
                init((Member) o, iter);
            } else {
                init((Member[]) o, iter);
            }
        }

        /**
         * Init filters from the tuples of the cell calculation scope.
         *
         * @param ms first tuple of the scope
         * @param iter iterator over the remaining tuples
         */
        private void init(Member[] ms, Iterator iter) throws OlapException {
            // hasMeasure is taken from the first tuple alone, and a calculated measure in it is
            // rejected. Later tuples must list the same dimensions in the same order, because
            // their positions are mapped onto bitSets and indexes built here.
            for (Member m : ms) {
                if (!m.isMeasure()) {
                    continue;
                }
                if (m.isCalculated()) {
                    throw new OlapException("Measure calculated member is not supported in cell calculation: " + m.getUniqueName());
                }
                hasMeasure = true;
                break;
            }
            dimCount = ms.length;
            bitSets = new RoaringLongBitSet[dimCount];
            int[] indexes = new int[dimCount];
            int[] cards = new int[dimCount];
            for (int k = 0; k < dimCount; k++) {
                DimensionImpl dim = (DimensionImpl) ms[k].getDimension();
                bitSets[k] = new RoaringLongBitSet();
                bitSetMap.put(dim, (bitSets[k]));
                // indexes maps each tuple position to the dimension's position in the cube; cards
                // holds that dimension's member count, and both size the filter index.
                indexes[k] = getDimensionIndexInCube(dim);
                cards[k] = dim.getMemberCount();
            }
            filterIndex = new BBFilterIndexWithMeasure(cards, indexes);
            // For each tuple, every member's global order goes into its dimension bitset and the
            // member gets this calculation's index in its own filter bitset. For example, with
            // index 2 and tuples (x, m1) and (y, m1), bitSets[0] gets the orders of x and y,
            // bitSets[1] gets that of m1, and x, y and m1 each get bit 2.
            while (true) {
                for (int k = 0; k < dimCount; k++) {
                    bitSets[k].set(ms[k].getGlobalOrder());
                    ms[k].getFilterBitSet().set(index);
                }
                filterIndex.addNarrow(ms);
                if (!iter.hasNext()) {
                    break;
                }
                ms = (Member[]) iter.next();
            }

        }

        /**
         * Single-member scope: one dimension, with the same bitset, mark and index steps as the
         * tuple form.
         */
        private void init(Member m, Iterator iter) throws OlapException {
            hasMeasure = m.isMeasure();
            // A scope that starts with a calculated measure is rejected, as in the tuple form.
            if (hasMeasure && m.isCalculated()) {
                throw new OlapException("Measure calculated member is not supported in cell calculation: " + m.getUniqueName());
            }
            DimensionImpl dim = (DimensionImpl) m.getDimension();
            dimCount = 1;
            bitSets = new RoaringLongBitSet[dimCount];
            bitSets[0] = new RoaringLongBitSet();
            bitSetMap.put(dim, (bitSets[0]));
            int[] indexes = new int[dimCount];
            indexes[0] = getDimensionIndexInCube(m.getDimension());
            int[] cards = new int[dimCount];
            cards[0] = dim.getMemberCount();
            filterIndex = new BBFilterIndexWithMeasure(cards, indexes);
            while (true) {
                bitSets[0].set(m.getGlobalOrder());
                m.getFilterBitSet().set(index);
                filterIndex.addNarrow(m);
                if (!iter.hasNext()) {
                    break;
                }
                m = (Member) iter.next();
            }
        }

        /**
         * Exact scope test after the bitset prefilter; the measure is passed to the index only
         * when the scope involves measures.
         */
        boolean hasMemberContext(Member[] members, Member measure) {
            if (empty) {
                return false;
            }
            if (hasMeasure) {
                return filterIndex.get(members, measure);
            } else {
                return filterIndex.get(members);
            }
        }
    }

    /**
     * Compiled form of one cell calculation. forAll is set for the scope literal all, in which
     * case listCalc is null; conditionCalc is null when the formula has no condition; list caches
     * the evaluated scope.
     */
    private static class CellCalculationInfo {
        boolean forAll;
        ListCalc listCalc;
        Calc calc;
        BooleanCalc conditionCalc;
        IList list;

        public CellCalculationInfo(boolean forAll, ListCalc listCalc, Calc calc, BooleanCalc conditionCalc) {
            this.forAll = forAll;
            this.listCalc = listCalc;
            this.calc = calc;
            this.conditionCalc = conditionCalc;
        }
    }

    /**
     * Stays null until compile finds a cell calculation; its order is the formula order, and a
     * calculation's position is the index used in member filter bitsets.
     */
    private List<CellCalculationInfo> cellCalculations = null;
    CCFilters ccFilters;

    /**
     * Union of every member that appears in any cell calculation scope, with tuples flattened into
     * their members. Scope lists not yet evaluated are evaluated with the given evaluator and
     * cached.
     */
    public java.util.Set getCellCalculationMemberSet(Evaluator evaluator) throws OlapException {
        if (cellCalculations == null) {
            return Collections.EMPTY_SET;
        }
        HashSet set = new HashSet();
        for (int i = cellCalculations.size() - 1; i >= 0; i--) {
            CellCalculationInfo info = cellCalculations.get(i);
            if (info.list == null) {
                info.list = info.listCalc.evaluateList(evaluator);
            }
            Iterator iter = info.list.iterator();
            while (iter.hasNext()) {
                Member[] members = Util.toMemberArray(iter.next());
                for (int j = 0; j < members.length; j++) {
                    set.add(members[j]);
                }
            }
        }
        return set;
    }

    @Override
    public Calc getCellCalculation(Evaluator evaluator) throws OlapException {
        if (cellCalculations == null || cellCalculations.isEmpty()) {
            return null;
        }
        // CCFilters is built on the first call and kept until release, so scopes are evaluated and
        // members marked only once per query.
        if (ccFilters == null) {
            ccFilters = new CCFilters();
        }
        long start = System.currentTimeMillis();
        Calc calc = ccFilters.getCellCalculationInfo(evaluator);
        // Time spent in the lookup is added to useTime in milliseconds across calls.
        useTime += System.currentTimeMillis() - start;
        return calc;
    }


    /**
     * 返回覆盖当前上下文的单元格计算，后定义的优先；如果没有单元格计算覆盖该上下文，则为null。
     *
     * @param evaluator
     * @return
     */
    public Calc getCellCalculation0(Evaluator evaluator) throws OlapException {
        // Linear lookup without the bitset index: scans from the last-defined calculation down and
        // returns the first match.
        if (cellCalculations == null || cellCalculations.isEmpty()) {
            return null;
        }
        // 获取评价上下文
        Member[] context = evaluator.getCurrentMembers();
        // 从最后定义的单元格计算开始查找
        for (int i = cellCalculations.size() - 1; i >= 0; i--) {
            CellCalculationInfo info = cellCalculations.get(i);
            // A forAll calculation matches every context and is limited only by its condition; if
            // it has none it is returned at once and earlier calculations are never checked.
            if (info.forAll) {
                if (info.conditionCalc == null)
                    return info.calc;
                else {
                    if (info.conditionCalc.evaluateBoolean(evaluator)) {
                        return info.calc;
                    }
                }

            } else {
                if (info.list == null) {
                    info.list = info.listCalc.evaluateList(evaluator);
                }
                final Iterator iter = info.list.iterator();
                while (iter.hasNext()) {
                    final Member[] members = Util.toMemberArray(iter.next());
                    // The context matches when it contains every member of a scope tuple. If the
                    // condition is false, later tuples of the same scope are still tried before
                    // moving to an earlier calculation.
                    if (Util.tupleContains(context, members)) {
                        if (info.conditionCalc != null) {
                            if (info.conditionCalc.evaluateBoolean(evaluator)) {
                                return info.calc;
                            }
                        } else {
                            return info.calc;
                        }
                    }
                }
            }
        }
        return null;
    }


    private void compile(ExpCompiler compiler) throws OlapException {
        // 编译公式
        if (formulas != null && !formulas.isEmpty()) {
            for (Iterator iter = formulas.iterator(); iter.hasNext(); ) {
                Formula formula = (Formula) iter.next();

                // 编译单元计算
                if (formula.isCellCalculation()) {
                    boolean forAll = false;
                    ListCalc listCalc = null;
                    BooleanCalc conditionCalc = null;
                    // The scope counts as all only when it is a literal whose text equals all,
                    // ignoring case; any other scope is compiled as a list.
                    if (formula.scope instanceof Literal && "all".equalsIgnoreCase(((Literal) formula.scope).toString())) {
                        forAll = true;
                    } else {
                        listCalc = compiler.compileList(formula.scope);
                    }
                    // The value expression is compiled as a scalar with the second argument true,
                    // unlike compileExpression, which passes false.
                    Calc calc = compiler.compileScalar(formula.exp, true);
                    final Exp condition = formula.getCondition();
                    if (condition != null) {
                        try {
                            // compileBoolean fails with ClassCastException on a calc that is not a
                            // BooleanCalc; that failure is turned into an OlapException that names
                            // the offending condition.
                            conditionCalc = compiler.compileBoolean(condition);
                        } catch (ClassCastException e) {
                            throw new OlapException("Cell Calculation Condition must be Boolean,but " + condition.toMdx() + " is not.", e);
                        }
                    }

                    if (cellCalculations == null) {
                        cellCalculations = new ArrayList<CellCalculationInfo>();
                    }
                    // Cell calculations are appended in formula order, so their list index matches
                    // their definition order.
                    cellCalculations.add(new CellCalculationInfo(forAll, listCalc, calc, conditionCalc));
                }
            }
        }

        // 编译轴。
        if (axes != null) {
            axisCalcs = new Calc[axes.length];
            for (int i = 0; i < axes.length; i++) {
                // axisCalcs[i] is the compiled form of axes[i]; getAxisCalc depends on this
                // position match.
                axisCalcs[i] = axes[i].compile(compiler);
            }
        }

        // 编译slicer
        if (slicer != null) {
            slicerCalc = compiler.compile(slicer);
        }
    }

    /**
     * Created on first use by getSchemaReader around the connection's reader, then reused by this
     * query.
     */
    QuerySchemaReader schemaReader = null;

    @Override
    public SchemaReader getSchemaReader() {
        if (schemaReader == null) {
            schemaReader = new QuerySchemaReader(connection.getSchemaReader());
        }
        return schemaReader;
    }

    /**
     * Look up a member in this query's list of formulas
     * ({@link Formula#isMember calculated members defined in this query}).
     */
    public Member lookupMemberFromDefined(String uniqueName) {
        // Look for a formula in this query.
        for (Formula formula : formulas) {
            // Matches the formula's unique name without regard to case and returns the first
            // match.
            if (formula.isMember() && formula.getUniqeName().equalsIgnoreCase(uniqueName)) {
                return formula.getMember();
            }
        }
        return null;
    }

    public QueryAxis[] getAxes() {
        return axes;
    }

    public QueryAxis getAxis(String name) {
        // Case-insensitive match on the axis name; returns null when no axis has that name.
        for (int i = 0; i < axes.length; i++) {
            if (name.equalsIgnoreCase(axes[i].getName())) {
                return axes[i];
            }
        }
        return null;
    }

    public Calc getAxisCalc(String name) {
        // Finds the axis by name the same way as getAxis and returns the calc at the same index,
        // so it is only meaningful after compile.
        for (int i = 0; i < axes.length; i++) {
            if (name.equalsIgnoreCase(axes[i].getName())) {
                return axisCalcs[i];
            }
        }
        return null;
    }

    public void setAxes(QueryAxis[] axes) {
        this.axes = axes;
    }

    public Cube getCube() {
        // Looked up through the connection on every call, not through the query-aware reader.
        return connection.getSchemaReader().getCube(cubeName);
    }

    public String getCubeName() {
        // Strips one pair of enclosing brackets: "[Sales]" gives "Sales", while a name without
        // both brackets is returned unchanged.
        if (cubeName.charAt(0) == '[' && cubeName.charAt(cubeName.length() - 1) == ']') {
            return cubeName.substring(1, cubeName.length() - 1);
        }
        return cubeName;
    }

    public void setCubeName(String cubeName) {
        this.cubeName = cubeName;
    }

    public Formula[] getFormulas() {
        // Returns a new array, so changing it does not change the query's formula list.
        return formulas.toArray(new Formula[0]);
    }

    @Override
    public boolean hasFormulas() {
        return formulas.size() > 0;
    }

    @Override
    public String toString() {
        try {
            // Resolves before printing so the text reflects resolved expressions; a resolution
            // failure is ignored and the unresolved form is printed.
            resolve();
        } catch (OlapException e) {
            // ignore
        }
        return toMdx();
    }

    @Override
    public String toMdx() {
        StringBuilder mdx = new StringBuilder();
        // Each formula is preceded by a space, so the text reads "WITH  <f1>  <f2> SELECT <axis0>,
        // <axis1> FROM <cube> WHERE <slicer>", with the cube name printed as stored, brackets
        // included.
        if (formulas.size() > 0) {
            mdx.append("WITH ");
            for (Iterator iter = formulas.iterator(); iter.hasNext(); ) {
                mdx.append(' ');
                Formula form = (Formula) iter.next();
                mdx.append(form.toMdx());
            }
            mdx.append(' ');
        }
        mdx.append("SELECT ");
        boolean isFollow = false;
        for (int i = 0; i < axes.length; i++) {
            QueryAxis qa = axes[i];
            if (isFollow) {
                mdx.append(", ");
            }
            isFollow = true;
            mdx.append(qa.toMdx());
        }
        mdx.append(" FROM ");
        mdx.append(cubeName);
        if (slicer != null) {
            mdx.append(" WHERE ");
            mdx.append(slicer.toMdx());
        }
        return mdx.toString();
    }

    @Override
    public Object clone() {
        // Copies formulas, axes, slicer and cube name only. The clone has no connection, compiled
        // calcs, cell calculations or schema reader, so it needs afterParse (or setConnection and
        // resolve) before it can be evaluated.
        MdxQuery cloned = new MdxQuery();
        if (formulas.size() > 0) {
            ArrayList clonedFormulas = new ArrayList();
            for (Iterator iter = formulas.iterator(); iter.hasNext(); ) {
                Formula form = (Formula) iter.next();
                clonedFormulas.add(form.clone());
            }
            cloned.formulas = clonedFormulas;
        }
        if (axes.length > 0) {
            QueryAxis[] clonedAxes = new QueryAxis[axes.length];
            for (int i = 0; i < clonedAxes.length; i++) {
                clonedAxes[i] = (QueryAxis) axes[i].clone();
            }
            cloned.setAxes(clonedAxes);
        }
        if (slicer != null) {
            cloned.slicer = (Exp) slicer.clone();
        }
        // getCubeName drops any brackets, so they are added back here; the clone's name is always
        // bracketed.
        cloned.setCubeName('[' + this.getCubeName() + ']');
        return cloned;
    }

    public Exp getSlicer() {
        return slicer;
    }

    public void setSlicer(Exp exp) {
        this.slicer = exp;
    }

    /**
     * Each addFormula overload appends to the end, so the new formula comes after all existing
     * ones in resolution, compilation and cell calculation order.
     */
    public Formula addFormula(String[] names, Exp exp, MemberProperty[] memberProperties, CacheType cacheType) {
        Formula newFormula = new Formula(names, exp, memberProperties, cacheType);
        formulas.add(newFormula);
        return newFormula;
    }

    public void removeFormula(Formula formula) {
        formulas.remove(formula);
    }

    public Formula addFormula(String[] names, Exp exp) {
        Formula newFormula = new Formula(names, exp);
        formulas.add(newFormula);
        return newFormula;
    }

    public Formula addFormula(String[] names, Exp scope, Exp exp, MemberProperty[] memberProperties) {
        Formula formula = new Formula(names, scope, exp, memberProperties);
        formulas.add(formula);
        return formula;
    }

    public void removeFormula(String uniqueName) {
        // Removes every formula whose unique name equals the given one exactly, with case counted,
        // unlike lookupMemberFromDefined.
        for (Iterator iter = formulas.iterator(); iter.hasNext(); ) {
            Formula formula = (Formula) iter.next();
            if (uniqueName.equals(formula.getUniqeName())) {
                iter.remove();
            }
        }
    }

    public void swapAxes() {
        // Only acts on a two-axis query and does nothing otherwise. Expression, non-empty flag and
        // resolved properties move between the two axis objects, while axis names and axisCalcs
        // stay where they are.
        if (axes.length == 2) {
            Exp e0 = axes[0].getExp();
            boolean nonEmpty0 = axes[0].isNonEmpty();
            DimensionProperty[] dimProps0 =
                    axes[0].getResolvedProps();

            DimensionProperty[] dimProps1 =
                    axes[1].getResolvedProps();

            Exp e1 = axes[1].getExp();
            boolean nonEmpty1 = axes[1].isNonEmpty();

            axes[1].setExp(e0);
            axes[1].setNonEmpty(nonEmpty0);
            axes[1].setResolvedProps(dimProps0);

            axes[0].setExp(e1);
            axes[0].setNonEmpty(nonEmpty1);
            axes[0].setResolvedProps(dimProps1);
        }
    }

    // axis -1 denotes the slicer
    public Hierarchy[] getMdxHierarchiesOnAxis(final int axis) {
        // Index -1 means the slicer and yields null when the query has none; any other value
        // indexes axes directly.
        if (axis == -1 && slicer == null) {
            return null;
        }
        return collectHierarchies(
                axis == -1 ? slicer : axes[axis].getExp());
    }

    /**
     * 计算<code>exp</code>中使用的层次列表。
     * <code>exp</code>必须是set表达式或tuple表达式，其他的返回一个长度为1的数组。
     */
    public Hierarchy[] collectHierarchies(Exp queryPart) {
        Type type =
                queryPart.getType();
        // A set is reduced to its element type first, so a set of tuples and a single tuple give
        // the same result.
        if (type instanceof SetType) {
            type =
                    ((SetType) type).getElementType();
        }
        if (type instanceof TupleType) {
            final TupleType tupleType = (TupleType) type;
            final Type[] types = tupleType.elementTypes;
            final ArrayList hierarchyList = new ArrayList();
            // One hierarchy per tuple position in order; for example a set of (Time, Product)
            // tuples gives [Time, Product].
            for (int i = 0; i < types.length; i++) {
                Hierarchy hierarchy = types[i].getHierarchy();
                hierarchyList.add(hierarchy);
            }

            return (Hierarchy[]) hierarchyList.toArray(new Hierarchy[hierarchyList.size()]);
        } else {
            // A member, or any other non-tuple type, gives a one-element array with that type's
            // hierarchy.
            return new Hierarchy[]{type.getHierarchy()};
        }
    }

    public Calc[] getAxisCalcs() {
        return axisCalcs;
    }

    public Calc getSlicerCalc() {
        return slicerCalc;
    }

    public void setAxisCalcs(Calc[] axisCalcs) {
        this.axisCalcs = axisCalcs;
    }

    public void setSlicerCalc(Calc slicerCalc) {
        this.slicerCalc = slicerCalc;
    }

    /**
     * 返回查询中定义的计算成员和立方体中的计算成员。
     */
    public Member[] getCalculatedMembers() throws OlapException {
        // getSchemaReader is called for its side effect of creating the query-aware reader, so the
        // result includes query-local members ahead of the cube's.
        if (this.schemaReader == null) {
            getSchemaReader();
        }
        return schemaReader.getCalculatedMembers(schemaReader.getCube(cubeName));
    }

    IListFactory listFactory = null;

    public IListFactory getListFactory() {
        // Falls back to the shared DefaultListFactory instance the first time it is asked for.
        if (listFactory == null) {
            listFactory = DefaultListFactory.instance;
        }
        return listFactory;
    }

    public void release() {
        if (listFactory != null) {
            // The factory is released and the field cleared, so a later getListFactory call hands
            // out the default instance again.
            listFactory.release();
            listFactory = null;
        }
        // the cell calculation marks on the members end with the query
        if (ccFilters != null) {
            ccFilters.clearMarks();
            ccFilters = null;
        }
    }

    @Override
    public Exp parseExpression(String expression, boolean resolve) {
        // The text is always parsed; with resolve false the unresolved tree is returned and no
        // schema lookups happen.
        Exp exp = ParserHelp.parseExpression(expression);
        if (resolve) {
            ExpResolver resolver = createExpResolver();
            exp = resolver.resolve(exp);
            return exp;
        }
        return exp;
    }

    /**
     * Cell readers cached per link name for the life of this query.
     */
    private HashMap<String, LinkCellReader> linkCellReaderMap;

    @Override
    public LinkCellReader getLinkCellReader(String linkName) {
        ConnectionImpl cn = (ConnectionImpl) connection;
        // The link connection is fetched on every call, but it is only used when no reader is
        // cached for that name yet.
        Connection linkConnection = cn.getLink(linkName);
        if (linkCellReaderMap == null) {
            linkCellReaderMap = new HashMap<String, LinkCellReader>();
        }
        LinkCellReader lcr = linkCellReaderMap.get(linkName);
        if (lcr == null) {
            lcr = new LinkCellReader((ConnectionImpl) linkConnection);
            linkCellReaderMap.put(linkName, lcr);
        }
        return lcr;
    }

}
