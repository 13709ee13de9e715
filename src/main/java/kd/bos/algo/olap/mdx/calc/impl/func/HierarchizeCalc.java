/*
 * Wraps a list calculation and puts its result in hierarchy order, with post choosing the mode
 * passed to FuncUtil2.hierarchize. optimize must run before evaluateList because it decides
 * whether the ordering happens. If the enclosing scope already says no ordering is needed, the
 * step is skipped. Otherwise this calc keeps the step and tells its child scope not to repeat it.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.Scope;
import kd.bos.algo.olap.mdx.calc.impl.AbstractListCalc;
import kd.bos.algo.olap.mdx.func.FuncUtil2;

public class HierarchizeCalc extends AbstractListCalc {
    ListCalc listCalc;
    boolean post;
    public HierarchizeCalc(Exp exp, ListCalc listCalc, boolean post) {
        super(exp, new Calc[]{listCalc});
        this.listCalc = listCalc;
        this.post = post;
    }

    /**
     * Stays true unless optimize sees a scope marked NeedHierarchize.No.
     */
    boolean needHierarchize = true;
    public Calc optimize(Scope scope, Evaluator evaluator) throws OlapException {
        if (scope.getNeedHierarchize() == Scope.NeedHierarchize.No) {
            needHierarchize = false;
            listCalc = (ListCalc) listCalc.optimize(scope, evaluator);
        } else {
            // A child scope marked No is pushed, so the inner list calc does not order its own
            // output, since this calc orders it afterwards.
            Scope scope2 = scope.push(listCalc);
            scope2.setNeedHierarchize(Scope.NeedHierarchize.No);
            listCalc = (ListCalc) listCalc.optimize(scope2, evaluator);
        }
        return this;
    }
    public IList evaluateList(Evaluator evaluator) throws OlapException {
        IList list = listCalc.evaluateList(evaluator);
        if (needHierarchize) {
            // The return value of hierarchize is not used, and the list handed back is the one
            // just evaluated.
            FuncUtil2.hierarchize(list, post);
        }
        return list;
    }
}
