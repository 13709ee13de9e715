/*
 * Computes a Head-style result by evaluating a list and an optional count, then returning the
 * first count elements, the whole list, or an empty list.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.IntegerCalc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractListCalc;

public class HeadCalc extends AbstractListCalc {
    ListCalc listCalc;
    IntegerCalc intCalc;

    public HeadCalc(Exp exp, ListCalc listCalc, IntegerCalc intCalc) {
        super(exp, new Calc[]{listCalc, intCalc});
        this.listCalc = listCalc;
        this.intCalc = intCalc;
    }

    public IList evaluateList(Evaluator evaluator) throws OlapException {
        IList list = listCalc.evaluateList(evaluator);
        // A null intCalc means no count was supplied, so one element is taken.
        int count = intCalc == null ? 1 : intCalc.evaluateInteger(evaluator);
        // Checked before the non-positive case, so a count of 5 on a 3-element list returns the
        // evaluated list object itself, and an empty list returns here for any count of 0 or more.
        if (count >= list.size()) {
            return list;
        }
        if (count <= 0) {
            return IList.EMPTY;
        }

        // For example, a count of 2 on [a, b, c] gives subList(0, 2), which is [a, b].
        return list.subList(0, count);
    }
}
