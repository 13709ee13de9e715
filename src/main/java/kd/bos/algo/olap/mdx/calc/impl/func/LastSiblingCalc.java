/*
 * Returns the last of a member's siblings, the member itself included, as the last child of its
 * parent or, at the top of the hierarchy, the last root member.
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

public class LastSiblingCalc extends AbstractMemberCalc {
    MemberCalc memberCalc;
    public LastSiblingCalc(Exp exp, MemberCalc memberCalc) {
        super(exp, new Calc[]{memberCalc});
        this.memberCalc = memberCalc;
    }

    public Member evaluateMember(Evaluator evaluator) throws OlapException {
        Member member = memberCalc.evaluateMember(evaluator);
        Member parent = member.getParentMember();
        IList ms = null;
        // A missing or null parent sends the lookup to the hierarchy's root members instead of to
        // a parent's children.
        if (parent != null && !parent.isNull()) {
            ms = evaluator.getSchemaReader().getMemberChildren(parent);
        } else {
            // A null member with no real parent is returned unchanged as its own last sibling.
            if (member.isNull()) {
                return member;
            }
            ms = evaluator.getSchemaReader().getHierarchyRootMembers(member.getHierarchy());
        }
        return (Member) ms.getLast();
    }
}
