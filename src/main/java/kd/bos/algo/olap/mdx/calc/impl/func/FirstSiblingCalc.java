/*
 * Returns the first member among an evaluated member's siblings, which may be the member itself,
 * taking sibling order from the schema reader.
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

 public class FirstSiblingCalc extends AbstractMemberCalc{
     MemberCalc memberCalc;
 	public FirstSiblingCalc(Exp exp, MemberCalc memberCalc) {
 		super(exp, new Calc[]{memberCalc});
         this.memberCalc=memberCalc;
 	}
 	public Member evaluateMember(Evaluator evaluator) throws OlapException {
 		Member member=memberCalc.evaluateMember(evaluator);
 		IMemberList children;
 		Member parent=member.getParentMember();
 		// A missing or null parent means top level: null, inner and calculated members come back
 		// unchanged, and other members take the first root member of their hierarchy.
 		if(parent==null || parent.isNull()){
 			// 已经是顶层
 			if (member.isNull() || member.isInner() || member.isCalculated()) return member;
 			children = evaluator.getSchemaReader().getHierarchyRootMembers(member.getHierarchy());
 		} else {
 			// Otherwise the siblings are the parent's children as the schema reader returns them.
 			children = evaluator.getSchemaReader().getMemberChildren(parent);
 		}
 		return (Member)children.getFirst();
 	}
 }
