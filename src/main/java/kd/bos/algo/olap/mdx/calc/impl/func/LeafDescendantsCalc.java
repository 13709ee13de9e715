/*
 * Collects the leaf descendants of a member through the schema reader. The self flag decides
 * whether a member that is itself a leaf counts: when true the result is a one-element list
 * holding that member, and when false it is the empty list.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.collection.ListFactoryFactory;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberListCalc;

public class LeafDescendantsCalc extends AbstractMemberListCalc {
    MemberCalc memberCalc;
    private boolean self;

    public LeafDescendantsCalc(Exp exp, MemberCalc memberCalc, boolean self) {
        super(exp, new Calc[]{memberCalc});
        this.memberCalc = memberCalc;
        this.self = self;
    }

    public IMemberList evaluateMemberList(Evaluator evaluator) throws OlapException {
        Member member = memberCalc.evaluateMember(evaluator);
        // A null member or a leaf is handled without calling the reader.
        if (member.isNull() || member.isLeaf()) {
            if (member.isLeaf() && self) {
                IMemberList result = ListFactoryFactory.getListFactory().createMemberList();
                result.add(member);
                return result;
            }

            // A null member always ends here, as does a leaf when self is false, and both get the
            // shared IMemberList.EMPTY.
            return IMemberList.EMPTY;
        }
        IMemberList result = ListFactoryFactory.getListFactory().createMemberList();
        // The reader fills the supplied list instead of returning a new one.
        evaluator.getSchemaReader().getLeafDescendants(member, result);
        return result;
    }
}
