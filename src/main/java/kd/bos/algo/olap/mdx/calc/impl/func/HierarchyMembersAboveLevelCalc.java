/*
 * Returns the members of every level whose depth is below a given integer. It walks from the
 * hierarchy's first level down through child levels and appends each level's members in turn.
 * optimize records the scope's hierarchize need. evaluateMemberList reorders the collected members
 * only when that need is not No.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.collection.ListFactoryFactory;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.HierarchyCalc;
import kd.bos.algo.olap.mdx.calc.IntegerCalc;
import kd.bos.algo.olap.mdx.calc.Scope;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberListCalc;
import kd.bos.algo.olap.mdx.func.FuncUtil2;

public class HierarchyMembersAboveLevelCalc extends AbstractMemberListCalc {
    private HierarchyCalc hierarchyCalc;

    private IntegerCalc integerCalc;

    public HierarchyMembersAboveLevelCalc(Exp exp, HierarchyCalc hierarchyCalc, IntegerCalc integerCalc) {
        super(exp, new Calc[]{hierarchyCalc, integerCalc});
        this.hierarchyCalc = hierarchyCalc;
        this.integerCalc = integerCalc;
    }

    /**
     * Defaults to Yes, so members are reordered if optimize is never called.
     */
    private Scope.NeedHierarchize needHierarchize = Scope.NeedHierarchize.Yes;

    @Override
    public Calc optimize(Scope scope, Evaluator evaluator) throws OlapException {
        needHierarchize = scope.getNeedHierarchize();
        return super.optimize(scope, evaluator);
    }

    public IMemberList evaluateMemberList(Evaluator evaluator) throws OlapException {
        Hierarchy hierarchy = this.hierarchyCalc.evaluateHierarchy(evaluator);
        int depth = this.integerCalc.evaluateInteger(evaluator);
        // The walk always starts from the first entry of getLevels().
        Level l0 = hierarchy.getLevels()[0];

        // Negative depths are clamped to 0 before the level walk.
        if (depth < 0)
            depth = 0;

        IMemberList members = ListFactoryFactory.getListFactory().createMemberList();
        // A level is included while depth exceeds its getDepth(). For example, depth 2 with levels
        // at depths 0, 1 and 2 collects the first two levels. The loop also ends when
        // getChildLevel() returns null after the last level.
        for (Level l = l0; l != null && depth > l.getDepth(); l = l.getChildLevel()) {
            members.addList(evaluator.getSchemaReader().getLevelMembers(l));
        }

        // Members arrive grouped level by level, so unless the scope says No they are passed to
        // FuncUtil2.hierarchize in its non-post mode.
        if (this.needHierarchize != Scope.NeedHierarchize.No) {
            FuncUtil2.hierarchize(members, false);
        }
        return members;
    }
}
