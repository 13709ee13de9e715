/*
 * Intersects two evaluated lists. It keeps the elements of the left list that the right list also
 * contains, in left-list order. When all is set, every matching left occurrence is kept,
 * duplicates included. Otherwise each distinct element appears once.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import java.util.Iterator;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.collection.ListFactoryFactory;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractListCalc;

public class IntersectCalc extends AbstractListCalc {
    ListCalc listCalc0;
    ListCalc listCalc1;
    boolean all;
    public IntersectCalc(Exp exp, ListCalc listCalc0, ListCalc listCalc1, boolean all) {
        super(exp, new Calc[]{listCalc0, listCalc1});
        this.listCalc0 = listCalc0;
        this.listCalc1 = listCalc1;
        this.all = all;
    }

    public IList evaluateList(Evaluator evaluator) throws OlapException {
        IList left = listCalc0.evaluateList(evaluator);
        IList right = listCalc1.evaluateList(evaluator);
        return intersect(evaluator, left, right);

    }

    /**
     * Membership is tested with contains on right and, when all is false, on the result built so
     * far. For example, left [a, a, b] and right [a] give [a, a] with all set and [a] without it.
     */
    private IList intersect(final Evaluator evaluator, IList left, IList right) {
        // A new list is built for the result, and neither input list is modified.
        IList result = ListFactoryFactory.getListFactory().createArrayList();
        for (Iterator i = left.iterator(); i.hasNext();) {
            Object leftObject = i.next();
            if (right.contains(leftObject)) {
                if (all || !result.contains(leftObject)) {
                    result.add(leftObject);
                }
            }
        }
        return result;
    }
}
