/*
 * Builds a cross join of two sets in which, for each item of the first set, the second set is
 * sorted again by an expression evaluated in that item's context. Both lists come from child
 * calcs. The kind of tuple to build is chosen once, from the first element of each list. Every
 * left item is then paired with every right item in the order the sort just produced, so list2 is
 * sorted and then iterated once per left item.
 */
package kd.bos.algo.olap.mdx.calc.impl.extend;

import java.util.Iterator;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.collection.ListFactoryFactory;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractListCalc;
import kd.bos.algo.olap.mdx.func.FuncUtil2;
import kd.bos.algo.olap.util.Util;

public class OrderCrossJoinCalc extends AbstractListCalc {

    ListCalc calc1;
    ListCalc calc2;
    Calc expCalc;
    boolean desc;

    public OrderCrossJoinCalc(Exp exp, ListCalc calc1, ListCalc calc2, Calc expCalc, boolean desc) {
        super(exp, new Calc[] { calc1, calc2, expCalc });
        this.calc1 = calc1;
        this.calc2 = calc2;
        this.expCalc = expCalc;
        this.desc = desc;
    }

    public IList evaluateList(Evaluator evaluator) throws OlapException {
        IList list1 = this.calc1.evaluateList(evaluator);
        IList list2 = this.calc2.evaluateList(evaluator);
        IList result = ListFactoryFactory.getListFactory().createArrayList();
        // An empty list on either side gives an empty result, and this check also keeps the
        // getFirst calls below from seeing an empty list.
        if (list1.isEmpty() || list2.isEmpty()) {
            return result;
        }
        Object o1 = list1.getFirst();
        Object o2 = list2.getFirst();
        // 0 means both first elements are members and each pair is member with member. 1 means
        // only the right one is a member, so the left is a Member[] tuple. 2 covers every other
        // case, handled as a member on the left and a Member[] on the right. The casts below
        // require each element to be of the same kind as the first element of its list.
        int rightType = 2;
        boolean isMember1 = o1 instanceof Member;
        boolean isMember2 = o2 instanceof Member;
        if (isMember1 && isMember2) {
            rightType = 0;
        } else if (isMember2) {
            rightType = 1;
        }
        // Left items are set as context on this pushed evaluator, not on the caller's evaluator,
        // so the sort expression sees each left item in turn.
        Evaluator ev = evaluator.push();
        Iterator iter = list1.iterator();
        while (iter.hasNext()) {
            Object left = iter.next();
            ev.setContext(left);
            // Example: left {a, b} and right {x, y} give four tuples. First comes a with both
            // right items in the order sorted under a, then b with the right items sorted again
            // under b.
            FuncUtil2.sort(ev, list2, this.expCalc, this.desc, false);
            Iterator iter2 = list2.iterator();
            while (iter2.hasNext()) {
                Object right = iter2.next();

                switch (rightType) {
                case 0:
                    result.add(Util.makeTuple((Member) left, (Member) right));
                    break;
                case 1:
                    result.add(Util.makeTuple((Member[]) left, (Member) right));
                    break;
                default:
                    result.add(Util.makeTuple((Member) left, (Member[]) right));
                    break;
                }

            }
        }

        return result;
    }

}

// End OrderCrossJoinCalc.java
