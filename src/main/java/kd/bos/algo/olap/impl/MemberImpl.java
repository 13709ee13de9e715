/*
 * Represents one member node of a hierarchy tree, linked to its level, its parent and its child
 * array. It lazily caches the derived hierarchy, dimension, unique name and caption. Several
 * setters walk up the parent chain so that ancestors learn about their subtree: data flags,
 * descendant expressions and leaf-scoped calculations. At evaluation, getCalc chooses a
 * calculation, preferring the member's own expression and then the first matching scoped calc.
 * buildRealChildren prunes fake children recursively; it reads scope, self-data and calc state, so
 * these must be set before it runs.
 */
package kd.bos.algo.olap.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.LeafFeature;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.MemberScope;
import kd.bos.algo.olap.OlapElement;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.DefaultListFactory;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.mdx.DelegatingExpResolver;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.ExpResolver;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.SchemaReader;
import kd.bos.algo.olap.mdx.Syntax;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.elementexp.MemberExpr;
import kd.bos.algo.olap.mdx.type.MemberType;
import kd.bos.algo.olap.mdx.type.Type;
import kd.bos.algo.olap.util.IntBitSet;
import kd.bos.algo.olap.util.RoaringIntBitSet;
import kd.bos.algo.olap.util.UniqueNameUtil;
import kd.bos.algo.olap.util.Util;

public class MemberImpl extends CubeElementBase implements Member {

    public static final long serialVersionUID = 41234543357636L;

    /* package */byte memberType;

    /* package */int ordinal;

    /* package */int globalOrder;

    /* package */int dataType;

    /* package */LevelImpl level;

    /* package */MemberImpl parent;

    /**
     * Child array exactly as given to setChildren; null or empty means isLeaf returns true.
     */
    private MemberImpl[] children;


    /* *
     * 增加关于真实子节点的处理
     */
    MemberImpl[] realChildren;


    /**
     * Built on first use by getUniqueName and not serialized, so it is rebuilt after
     * deserialization; dimension and hierarchy below behave the same way.
     */
    protected transient String uniqueName;

    private transient Dimension dimension;

    private transient Hierarchy hierarchy;

    protected HasData hasData = new HasData();

    private boolean hasSelfData;

    private boolean childrenHasSelfData;

    //给成员添加了权重属性
    private Number weight = null;

    /**
     * Name lookup used by lookupChild and filled by setChildren; a later child with a repeated
     * name replaces the earlier one.
     */
    private MemberIndex childrenIndex;

    //定义一个变量来表明成员带有特殊处理 在计算过程中进行像计算字段一样的处理 但不影响成员原生表达式
    Exp exp;
    /**
     * Holds either the compiled exp cached by getCalc or a calc given to setCalc; once non-null,
     * getCalc returns it without compiling exp.
     */
    Calc calc;
    /**
     * Limits exp to leaf or non-leaf evaluation in getCalc; null lets exp apply in both cases.
     */
    LeafFeature leafFeature;

    /**
     * 后辈节点有前置计算
     */
    private boolean desendantHasExpression;
    /**
     * Cache for the Aggregate-over-children expression built by makeExp.
     */
    private Exp aggExp;

    public MemberImpl() {
        super();
        memberType = Member.STANDARD; // is regular member...
        // The index is case-sensitive, so lookupChild needs the exact child name.
        childrenIndex = new MemberIndex(false);
    }

    @Override
    public Level getLevel() {
        return this.level;
    }

    /**
     * Writes the flag on this member and on every ancestor up to the root, so setting false also
     * clears it on all ancestors.
     */
    public void setHasData(boolean hasData) {
        this.hasData.hasData = hasData;
        if (this.parent != null)
            parent.setHasData(hasData);
    }


    @Override
    public Dimension getDimension() {
        if (dimension == null) {
            // Derived via the hierarchy, which comes from the level, so level must be set before
            // the first call.
            dimension = getHierarchy().getDimension();
        }
        return dimension;
    }

    @Override
    public Hierarchy getHierarchy() {
        if (hierarchy == null) {
            hierarchy = level.getHierarchy();
        }
        return hierarchy;
    }

    @Override
    public Member getParentMember() {
        return parent;
    }

    @Override
    public String getParentUniqueName() {
        // Needs a non-null parent; a top member has none.
        return parent.getUniqueName();
    }

    @Override
    public Number getWeight() {
        return weight;

    }

    public void setWeight(Number weight) {
        this.weight = weight;
        // Besides storing the weight, this marks the whole dimension as weighted, which
        // setProperty("weight", ...) does not do.
        this.getDimension().setHasWeight(true);
    }

    /**
     * 是否设置了禁用层级汇总
     */
    private boolean hasDisableAgg;

    public boolean hasDisableAgg() {
        return hasDisableAgg;

    }

    public void setHasDisableAgg(boolean hasDisableAgg) {
        this.hasDisableAgg = hasDisableAgg;
        this.getDimension().setHasDisableAgg(true);
    }

    @Override
    public void setProperty(String name, Object value) {

        if ("weight".equals(name)) {
            // The value must be a Number or null for this cast.
            weight = (Number) value;
        }


        if ("disableAgg".equals(name)) {
            // Only an Integer equal to 1 enables the flag; the dimension flag is set here but
            // never cleared.
            this.hasDisableAgg = value != null && ((Integer) value).intValue() == 1;
            if (this.hasDisableAgg) {
                this.getDimension().setHasDisableAgg(true);
            }

        }


        // The value is also stored as an ordinary property, so getProperty returns weight and
        // disableAgg as well.
        super.setProperty(name, value);
    }

    @Override
    public IMemberList getChildMembers() {
        return DefaultListFactory.instance.createMemberList(this.children);
    }

    @Override
    public IMemberList getAncestorMembers() {
        // Walks parent links, so the list starts with the direct parent and ends with the top
        // member.
        IMemberList list = kd.bos.algo.olap.collection.DefaultListFactory.instance.createMemberList();
        Member parentMember = this.getParentMember();
        while (parentMember != null) {
            list.add(parentMember);
            parentMember = parentMember.getParentMember();
        }
        return list;
    }

    @Override
    public Object getKey() {
        return this.getProperty("key");
    }

    void setKey(Object key) {
        this.setProperty("key", key);
    }

    @Override
    public byte getMemberType() {
        return memberType;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public final int getGlobalOrder() {
        return globalOrder;
    }

    @Override
    public int getDataType() {
        return dataType;
    }

    public Type getExpType() {
        return new MemberType(this.getHierarchy(), this.getLevel(), null);
    }

    public int getCategory() {
        return 6;
    }

    @Override
    public boolean isNull() {
        return (this.memberType & Member.NULL) == Member.NULL;
    }

    @Override
    public boolean isAll() {
        return (this.memberType & Member.ALL) == Member.ALL;
    }

    @Override
    public boolean isMeasure() {
        return (this.memberType & Member.MEASURE) == Member.MEASURE;
    }

    @Override
    public boolean isCalculated() {
        // 成员上含表达式不在此处决定，需要结合特征才能确认
        return false;
    }

    @Override
    public final boolean isLeaf() {
        // Only the original children count here; realChildren plays no part.
        return !(children != null && children.length > 0);
    }

    @Override
    public OlapElement lookupChild(SchemaReader schemaReader, String name) throws OlapException {

        // Matches direct children only, by exact name; returns null when no child has that name.
        return this.childrenIndex.get(name);
    }

    /**
     * 设置子节点
     *
     * @param members
     */
    public void setChildren(MemberImpl[] members) {
        this.children = members;

        if (members == null)
            return;

        for (int i = 0; i < members.length; i++) {
            this.childrenIndex.put(members[i].getName(), members[i]);
        }
    }

    public MemberImpl[] getChildren() {
        return children;
    }

    public MemberImpl[] getRealOrOriginChildren()
    {
        // Falls back to the original children until buildRealChildren has filled realChildren.
        return realChildren == null ? children : realChildren;
    }


    @Override
    public String getName() {
        // Resolution order: explicit name, then the string form of the "key" property, then the
        // hierarchy's all-member name for an All member, else null.
        if (name != null)
            return name;

        Object key = this.getProperty("key");
        if (key != null)
            return key.toString();

        if (name == null && isAll())
            return this.getHierarchy().getAllMemberName();

        return name;
    }

    @Override
    public String getCaption() {
        if (this.caption == null) {
            if (isAll()) {
                this.caption = getHierarchy().getAllMemberCaption();
            } else if (!this.isCalculated() && !this.isCalculatedInSchema() && !this.getLevel().isInner()) {
                if (this.getLevel().getDimension().isTimeDimension()) {
                    this.caption = Util.fixTimeMemberCaption(this);
                    // For these level types the caption gets the caption of the nearest ancestor
                    // at the years level in front, with no separator: ancestor "P" and caption "C"
                    // give "PC".
                    if (level.levelType == Level.MONTHS
                            || level.levelType == Level.QUARTERS) {
                        String pname = null;
                        Member p = this;
                        // The walk stops at the first YEARS ancestor; if there is none, the time
                        // caption is left unchanged.
                        while ((p = p.getParentMember()) != null) {
                            if (p.getLevel().getLevelType() == Level.YEARS) {
                                pname = p.getCaption();
                                break;
                            }
                        }

                        if (pname != null) {
                            this.caption = pname + this.caption;
                        }
                    }

                } else {
                    this.caption = getName();
                }
            } else {
                this.caption = getName();
            }
        }
        return this.caption;
    }

    @Override
    public String getUniqueName() {
        // Cached on first call, so a later change of name or parent is not reflected.
        if (uniqueName == null)
            uniqueName = parent == null ? UniqueNameUtil.makeUniqueName(getHierarchy(), getName())
                    : UniqueNameUtil.makeUniqueName(parent, getName());
        return uniqueName;
    }

    @Override
    public int getDepth() {
        return level.getDepth();
    }

    @Override
    public boolean isCalculatedInSchema() {
        return false;
    }

    @Override
    public Exp getExpression(boolean includeDesandant) throws OlapException {
        // 有特征时离开此处处理.从getCalc处理
        if (exp != null) {
            // The member's own expression wins whether or not includeDesandant is set.
            return exp;
        } else if (includeDesandant && desendantHasExpression) {
            // When only descendants carry expressions, the member is computed as an Aggregate over
            // its children, built once and cached.
            return getAggregationExp();
        } else {
            return null;
        }
    }

    public Exp getAggregationExp() throws OlapException {
        if (aggExp == null) {
            aggExp = makeExp();
        }
        return aggExp;
    }

    private Exp makeExp() throws OlapException {
        ExpResolver expResolver = new DelegatingExpResolver();
        // Children(this) is resolved before it is wrapped in Aggregate, which is then resolved
        // with the same resolver.
        Exp children = new FunCall("Children", new Exp[]{new MemberExpr(this)}, Syntax.Property);
        children = children.resolve(expResolver);
        Exp aggregate = new FunCall("Aggregate", new Exp[]{children}, Syntax.Function);
        aggregate = aggregate.resolve(expResolver);
        return aggregate;
    }

    @Override
    public void setExpression(Exp exp) {
        setExpression(exp, LeafFeature.ALL);
    }

    @Override
    public void setExpression(Exp exp, LeafFeature leafFeature) {
        this.exp = exp;
        this.leafFeature = leafFeature;
        if (parent != null) {
            // Recursively flags every ancestor as having a descendant expression, which makes
            // their getExpression(true) return the aggregate.
            parent.setDesendantHasExpression(true);
        }
    }

    public LeafFeature getLeafFeature() {
        return this.leafFeature;
    }

    /**
     * The argument only controls propagation upward; the flag itself is always set to true here
     * and never cleared.
     */
    public void setDesendantHasExpression(boolean recurse) {
        this.desendantHasExpression = true;
        if (recurse && parent != null) {
            parent.setDesendantHasExpression(true);
        }
    }

    @Override
    public boolean isDesendantHasExpression() {
        return desendantHasExpression;
    }

    @Override
    public boolean hasData() {
        return this.isMeasure() || this.isCalculated() || this.isInner() || this.isInnerCountMeasure() || this.hasData.hasData;
    }

    @Override
    public boolean isInner() {
        return false;
    }

    public void setVisible(boolean visible) {
        // 维度成员可见性
        this.setProperty("visible", visible);
    }


    @Override
    public boolean isVisible() {
        Object o = this.getProperty("visible");
        // Only a value whose string form is "false", ignoring case, hides the member; any other
        // value, or none, defers to the parent.
        if (o != null && "false".equalsIgnoreCase(o.toString())) {
            return false;
        }

        Member parent = this.getParentMember();
        // 顶级节点
        if (parent == null)
            return true;


        // Visibility is inherited, so hiding any ancestor hides the whole subtree below it.
        return this.getParentMember().isVisible();

    }

    @Override
    public boolean isInnerCountMeasure() {
        return false;
    }

    @Override
    public String toString() {
        return this.getUniqueName();
    }

    //设置该成员的本身数据是否存在数据 和代数“存在数据”无关 则仅说明叶子有数据
    public void setHasSelfData(boolean hasSelfData) {
        this.hasSelfData = hasSelfData;
        // The parent forwards the same value up to the root, so false overwrites
        // childrenHasSelfData on every ancestor even if sibling members have data.
        if (this.parent != null)
            parent.setChildrenHasSelfData(hasSelfData);
    }

    @Override
    public boolean hasSelfData() {
        return hasSelfData;
    }

    //设置该成员下级成员是否有数据
    public void setChildrenHasSelfData(boolean childrenHasSelfData) {
        this.childrenHasSelfData = childrenHasSelfData;

        if (this.parent != null)
            parent.setChildrenHasSelfData(childrenHasSelfData);
    }

    @Override
    public boolean childrenHasSelfData() {
        return childrenHasSelfData;
    }

    /**
     * -1 means no prior cell calculation index has been set.
     */
    private int cellCalculationIndex = -1;

    @Override
    public int getPriorCellCalculationIndex() {
        return this.cellCalculationIndex;
    }

    @Override
    public void setPriorCellCalculationIndex(int index) {
        this.cellCalculationIndex = index;
    }

    /**
     * Created empty per member and returned by reference, so callers fill this instance directly.
     */
    private RoaringIntBitSet filterBitSet = new RoaringIntBitSet();

    @Override
    public IntBitSet getFilterBitSet() {
        return this.filterBitSet;
    }

    @Override
    public Calc getCalc() {
        return calc;
    }

    @Override
    public void setCalc(Calc calc) {
        this.calc = calc;
    }

    private List<ScopedCalc> scopedCalcList = null;

    private List<ScopedCalc> leafChildrenScopedCalcList = null;

    private MemberCalcFeature memberCalcFeature;

    private boolean inScope;

    private boolean isFake;

    public void addScopedCalc(MemberScope scope, Calc calc, LeafFeature leafFeature) {
        if (scopedCalcList == null) {
            scopedCalcList = new ArrayList<ScopedCalc>();
        }
        ScopedCalc sc = new ScopedCalc((MemberScopeImpl) scope, calc, leafFeature);
        scopedCalcList.add(sc);

        // A leaf whose feature accepts leaves also registers the calc on every ancestor's
        // leafChildrenScopedCalcList.
        if (parent != null && this.isLeaf() && leafFeature.contains(true)) {
            parent.addLeafChildrenScopedCalc(sc);
        }
    }

    private void addLeafChildrenScopedCalc(ScopedCalc sc) {
        if (this.leafChildrenScopedCalcList == null) {
            this.leafChildrenScopedCalcList = new ArrayList<ScopedCalc>();
        }

        this.leafChildrenScopedCalcList.add(sc);

        // This also makes maybeNeedCalc return true for each ancestor that receives the calc.
        this.desendantHasExpression = true;

        if (parent != null) {
            parent.addLeafChildrenScopedCalc(sc);
        }
    }


    public List<ScopedCalc> getLeafChildrenScopedCalcList() {
        return this.leafChildrenScopedCalcList;
    }

    public Calc getCalc(Member[] members, EvaluatorImpl evaluator, boolean includeDesandant, boolean leaf) {
        // 带特征的表达式 这个地方是在维度切换时 进行计算的处理
        if (exp != null && (leafFeature == null || leafFeature.contains(leaf))) {
            if (calc == null) {
                calc = evaluator.getContext().compileExpression(exp, true);
            }
            return calc;
        } else if (this.scopedCalcList != null) {
            // Scoped calcs are tried in insertion order, and the first whose feature accepts the
            // leaf state and whose scope index validates the members wins; otherwise null.
            for (ScopedCalc sc : scopedCalcList) {
                // 特征不吻合则跳过
                if (sc.leafFeature != null && !sc.leafFeature.contains(leaf)) {
                    continue;
                }

                if (sc.scopeIndex.validate(members, evaluator)) {
                    return sc.calc;
                }
            }
        }
        return null;
    }

    public MemberCalcFeature getMemberCalcFeature(Evaluator evaluator) {
        if (memberCalcFeature == null) {
            // Created with the first evaluator passed in and reused for every later call.
            memberCalcFeature = new MemberCalcFeature(this, evaluator);
        }
        return memberCalcFeature;
    }

    public final List<ScopedCalc> getScopedCalcList() {
        return this.scopedCalcList;
    }

    @Override
    public boolean maybeNeedCalc() {
        // Reads the descendant flag directly, so unlike hasCalc it never builds the aggregation
        // expression.
        return this.desendantHasExpression || calc != null || exp != null || scopedCalcList != null;
    }

    @Override
    public boolean hasCalc(boolean includeDesandant) {
        // With includeDesandant true, this may build and cache the aggregation expression.
        Exp exp = getExpression(includeDesandant);
        return exp != null || calc != null || scopedCalcList != null;
    }

    public List<MemberScopeImpl> getMemberScopes() {
        if (this.scopedCalcList != null) {
            // Scopes come back in the order their calcs were added; the result is null rather than
            // empty when none exist.
            ArrayList<MemberScopeImpl> result = new ArrayList<MemberScopeImpl>(2);
            for (ScopedCalc sc : this.scopedCalcList) {
                result.add(sc.scope);
            }
            return result;
        }
        return null;
    }

    public void setInScope(boolean inScope) {
        this.inScope = inScope;
    }

    public boolean isInScope() {
        return this.inScope;
    }

    public void setIsFake(boolean fake) {
        this.isFake = fake;
    }

    public boolean isFake() {
        return this.isFake;
    }


    public MemberImpl[] getRealChildren()
    {
        return this.realChildren;
    }

    public void  buildRealChildren() {

        // A leaf returns here, so its realChildren stays null and its fake flag comes only from
        // setIsFake.
        if (isLeaf())
           return;

        // Built at most once; later changes to children or flags are not picked up.
        if (this.realChildren != null)
            return;

        ArrayList<MemberImpl> list = new ArrayList<>();
        // Post-order: each child is built first, so its fake flag is final before it is filtered.
        for (MemberImpl m : this.children) {
            if (m.realChildren == null)
                m.buildRealChildren();

            if (!m.isFake())
                list.add(m);
        }

        realChildren = list.toArray(new MemberImpl[list.size()]);

        // 无真实子节点、无自身数据、不在范围内且无计算时视为虚节点
        if (list.isEmpty() && hasSelfData == false && inScope == false && !hasCalc(false)) {
            isFake = true;
        }

    }


}
