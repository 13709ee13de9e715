/*
 * Returns the first child of an evaluated member, in the order the schema reader gives children,
 * or the member's hierarchy null member when it has no children.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberCalc;

 public class FirstChildCalc extends AbstractMemberCalc{
     MemberCalc memberCalc;
     
     public FirstChildCalc(Exp exp,MemberCalc memberCalc) {
         super(exp,new Calc[]{memberCalc});
         this.memberCalc=memberCalc;
     }



	public Member evaluateMember(Evaluator evaluator) throws OlapException {
		Member member = memberCalc.evaluateMember(evaluator);
		IMemberList ms = evaluator.getSchemaReader().getMemberChildren(member);
		// Checked before getFirst so a member without children yields the null member instead of a
		// lookup on an empty list.
		if(ms.isEmpty()) {
			return member.getHierarchy().getNullMember();
		}
		return (Member)ms.getFirst();
	}
 
 }
