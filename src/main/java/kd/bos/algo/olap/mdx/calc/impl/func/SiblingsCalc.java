/*
 * Returns the members that share a parent with the evaluated member. For a member with no parent,
 * the hierarchy's root members are used instead. When self is true the whole sibling list is
 * returned as is; otherwise a new member list is built without the member itself.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import java.util.Iterator;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.collection.ListFactoryFactory;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.SchemaReader;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberListCalc;

public class SiblingsCalc extends AbstractMemberListCalc {
	MemberCalc memberCalc;
	private boolean self;

	public SiblingsCalc(Exp exp, MemberCalc memberCalc, boolean self) {
		super(exp, new Calc[] { memberCalc });
		this.memberCalc = memberCalc;
		this.self = self;
	}

	public IMemberList evaluateMemberList(Evaluator evaluator) throws OlapException {
		Member member = this.memberCalc.evaluateMember(evaluator);
		Member parent = member.getParentMember();
		SchemaReader schemaReader = evaluator.getSchemaReader();
		// A null parent marks a top-level member, whose siblings are the hierarchy roots.
		IMemberList siblings = (parent == null) ? schemaReader.getHierarchyRootMembers(member.getHierarchy())
				: schemaReader.getMemberChildren(parent);
		if (this.self) return siblings;
		IMemberList result = ListFactoryFactory.getListFactory().createMemberList();
		Iterator it = siblings.iterator();
		while (it.hasNext()) {
			Member next = (Member) it.next();
			// Only the member itself is skipped, matched by equals; every other sibling keeps its
			// order.
			if (next.equals(member)) continue;
			result.add(next);
		}
		return result;
	}
}
