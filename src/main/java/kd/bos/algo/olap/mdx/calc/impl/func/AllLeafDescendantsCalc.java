/*
 * Expands a set of members into leaf members. A member that is already a leaf is kept as it is.
 * For each other member, the schema reader appends its leaf descendants into one shared result
 * list, and input order is kept across members.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import java.util.Iterator;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.collection.ListFactoryFactory;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractListCalc;

public class AllLeafDescendantsCalc extends AbstractListCalc {

    ListCalc listCalc;

    public AllLeafDescendantsCalc(Exp exp, ListCalc listCalc) {
        super(exp, new Calc[] { listCalc });
        this.listCalc = listCalc;
    }

    public IList evaluateList(Evaluator evaluator) throws OlapException {
        IList memberList = this.listCalc.evaluateList(evaluator);
        if (memberList.isEmpty()) {
            // Empty input returns the shared IMemberList.EMPTY instead of a new list.
            return IMemberList.EMPTY;
        }
        IMemberList result = ListFactoryFactory.getListFactory().createMemberList();
        Iterator it = memberList.iterator();
        while (it.hasNext()) {
            // Each element is cast to Member, so the input set must hold members, not tuples.
            Member member = (Member) it.next();
            if (member.isLeaf()) {
                result.add(member);
                continue;
            }
            // getLeafDescendants writes straight into result instead of returning its own list.
            evaluator.getSchemaReader().getLeafDescendants(member, result);

        }
        return result;
    }

}
