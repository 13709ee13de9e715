/*
 * Returns the last entry of the member's children as listed by the schema reader's
 * getMemberChildren.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberCalc;

public class LastChildCalc extends AbstractMemberCalc {
    MemberCalc memberCalc;
    public LastChildCalc(Exp exp, MemberCalc memberCalc) {
        super(exp, new Calc[]{memberCalc});
        this.memberCalc = memberCalc;
    }

    public Member evaluateMember(Evaluator evaluator) throws OlapException {
        Member member = memberCalc.evaluateMember(evaluator);
        IList ms = evaluator.getSchemaReader().getMemberChildren(member);
        // A member with no children yields its hierarchy's null member, not a Java null.
        if (ms.isEmpty()) {
            return member.getHierarchy().getNullMember();
        }
        return (Member) ms.getLast();
    }
}
