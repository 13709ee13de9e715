/*
 * Evaluates a member and collects its non-leaf descendants into a new member list created by the
 * list factory, which the schema reader fills. Null members and leaf members short-circuit to the
 * shared empty list. As a result, the schema reader is only queried for members that can have
 * descendants.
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

public class NotLeafDescendantsCalc extends AbstractMemberListCalc {

	MemberCalc memberCalc;

	public NotLeafDescendantsCalc(Exp exp, MemberCalc memberCalc) {
		super(exp, new Calc[] { memberCalc });
		this.memberCalc = memberCalc;
	}

	@Override
	public IMemberList evaluateMemberList(Evaluator evaluator) throws OlapException {
		Member member = memberCalc.evaluateMember(evaluator);
		// Returning the shared IMemberList.EMPTY avoids allocating a list when there can be
		// nothing to collect.
		if (member.isNull() || member.isLeaf())
			return IMemberList.EMPTY;
		IMemberList result = ListFactoryFactory.getListFactory().createMemberList();
		// The reader fills result in place. Any return value from this call is ignored.
		evaluator.getSchemaReader().getNotLeafDescendants(member, result);
		return result;
	}

}
