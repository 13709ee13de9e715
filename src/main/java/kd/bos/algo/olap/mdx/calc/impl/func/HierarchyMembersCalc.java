/*
 * Produces all members of a hierarchy. During optimize it records the scope's hierarchize and
 * non-empty needs, then evaluates the hierarchy with a null evaluator and may return a simpler
 * calc in its place. For a single-level hierarchy that is a level-members calc. For a two-level
 * hierarchy with an all member it is a set of the all member plus the second level's members.
 * Otherwise evaluateMemberList asks the schema reader for the members and filters them through
 * FuncUtil2 when non-empty results are required.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.DummyExp;
import kd.bos.algo.olap.mdx.calc.HierarchyCalc;
import kd.bos.algo.olap.mdx.calc.LevelCalc;
import kd.bos.algo.olap.mdx.calc.Scope;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberListCalc;
import kd.bos.algo.olap.mdx.calc.impl.ConstantCalc;
import kd.bos.algo.olap.mdx.func.FuncUtil2;

public class HierarchyMembersCalc extends AbstractMemberListCalc {
    HierarchyCalc hierarchyCalc;

    public HierarchyMembersCalc(Exp exp, HierarchyCalc hierarchyCalc) {
        super(exp, new Calc[]{hierarchyCalc});
        this.hierarchyCalc = hierarchyCalc;
    }

    Scope.NeedHierarchize needHierarchize = Scope.NeedHierarchize.Yes;
    /**
     * Defaults to false, so no filtering happens unless optimize sees a scope that needs non-empty
     * results.
     */
    boolean needNonEmpty = false;

    public Calc optimize(Scope scope, Evaluator evaluator) throws OlapException {
        this.needHierarchize = scope.getNeedHierarchize();
        this.needNonEmpty = scope.isNeedNonEmpty();

        // A null evaluator is passed, so the hierarchy is resolved once at optimize time and the
        // rewrite below depends on it.
        Hierarchy hierarchy = this.hierarchyCalc.evaluateHierarchy(null);
        Level[] levels = hierarchy.getLevels();

        // Measure, parent-child and time dimensions keep this general calc and are never
        // rewritten.
        if ((hierarchy.getDimension().isMeasureDimension())
                || (hierarchy.getDimension().isParentChildrenDimension()) || (hierarchy.getDimension().isTimeDimension())) {
            return super.optimize(scope, evaluator);
        }
        else if (levels.length == 1) {
            LevelCalc levelCalc = ConstantCalc.constantLevel(levels[0]);
            // A one-level hierarchy's members are that level's members, so a LevelMembersCalc is
            // optimized and returned instead; its DummyExp carries this calc's type.
            return new LevelMembersCalc(new DummyExp(this.type), levelCalc).optimize(scope, evaluator);
        }
        else if ((levels.length == 2) && (hierarchy.hasAll())) {
            // With two levels and an all member, the result becomes a set of the all member
            // followed by the members of levels[1].
            AllMemberCalc allMemberCalc = new AllMemberCalc(null, this.hierarchyCalc);

            LevelCalc levelCalc = ConstantCalc.constantLevel(levels[1]);
            LevelMembersCalc levelMembersCalc = new LevelMembersCalc(null, levelCalc);

            return new SetCalc(new DummyExp(this.type), new Calc[]{allMemberCalc, levelMembersCalc}).optimize(scope, evaluator);
        }

        return super.optimize(scope, evaluator);
    }

    public IMemberList evaluateMemberList(Evaluator evaluator) throws OlapException {
        Hierarchy hierarchy = this.hierarchyCalc.evaluateHierarchy(evaluator);
        // The boolean asks the reader for hierarchy-ordered members unless the scope recorded
        // NeedHierarchize.No.
        IMemberList members = evaluator.getSchemaReader().getHierarchyMembers(hierarchy, this.needHierarchize != Scope.NeedHierarchize.No);

        if (this.needNonEmpty) {
            // The list is replaced by what FuncUtil2.nonFactEmptyMembers returns for it.
            members = FuncUtil2.nonFactEmptyMembers(evaluator, members);
        }
        return members;
    }
}
