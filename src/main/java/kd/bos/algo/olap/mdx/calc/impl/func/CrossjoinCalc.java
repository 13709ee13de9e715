/*
 * Evaluates the cross join of two sets. An operand that is not a set calc is wrapped by the
 * secondary constructor in a one-element SetCalc. Optimization replaces both operands with their
 * optimized forms before the default step. When the first list is empty, IList.EMPTY is returned
 * and the second set is never evaluated. Otherwise the factory's join list combines the two lists.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.collection.ListFactoryFactory;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.DummyExp;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.Scope;
import kd.bos.algo.olap.mdx.calc.impl.AbstractListCalc;

/**
 * Calc evaluates calc <code>CrossJoin(set1, set2)</code>.
 */
public class CrossjoinCalc extends AbstractListCalc {

    ListCalc listCalc1;
    ListCalc listCalc2;

    public CrossjoinCalc(Exp exp, ListCalc list1, ListCalc list2) {
        super(exp, new Calc[] { list1, list2 });
        this.listCalc1 = list1;
        this.listCalc2 = list2;

    }

    public CrossjoinCalc(Exp exp, Calc calc1, Calc calc2) {
        // Example: a member calc joined with a set calc becomes a SetCalc holding that member,
        // joined with the set calc unchanged.
        this(exp, makeListCalc(calc1), makeListCalc(calc2));
    }

    private static ListCalc makeListCalc(Calc calc) {
        // wrap a non-set calc in a single-element set
        ListCalc listCalc;
        if (calc instanceof ListCalc) {
            listCalc = (ListCalc) calc;
        } else {
            listCalc = new SetCalc(new DummyExp(calc.getType()), new Calc[] { calc });
        }
        return listCalc;
    }

    public Calc optimize(Scope scope, Evaluator evaluator) throws OlapException {
        // Both operands are optimized here, and the results are cast back to ListCalc, so their
        // optimize must return list calcs.
        this.listCalc1 = (ListCalc) this.listCalc1.optimize(scope, evaluator);
        this.listCalc2 = (ListCalc) this.listCalc2.optimize(scope, evaluator);
        return super.optimize(scope, evaluator);
    }

    public IList evaluateList(Evaluator evaluator) throws OlapException {
        // Each operand is evaluated on its own pushed evaluator, so context set while evaluating
        // one does not reach the other or the caller.
        IList list1 = this.listCalc1.evaluateList(evaluator.push());
        if (list1.isEmpty()) {
            return IList.EMPTY;
        }
        IList list2 = this.listCalc2.evaluateList(evaluator.push());
        // Only the first list is tested for emptiness, so an empty second list goes to
        // createJoinList as it is.
        return ListFactoryFactory.getListFactory().createJoinList(list1, list2);
    }
}
