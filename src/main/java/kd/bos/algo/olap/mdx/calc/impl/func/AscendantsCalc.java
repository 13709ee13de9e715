/*
 * Lists a member's ancestors, optionally preceded by the member itself. The self flag is either
 * fixed by one constructor or, with the other, read from a boolean calc on each evaluation. A null
 * member yields the shared empty list before any flag is read.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.collection.ListFactoryFactory;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.BooleanCalc;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberListCalc;

public class AscendantsCalc extends AbstractMemberListCalc {

	MemberCalc memberCalc;
	BooleanCalc booleanCalc;
	/**
	 * When booleanCalc is present, each evaluation overwrites this field, so its value is whatever
	 * the last evaluation computed.
	 */
	private boolean self;
	
    

	public AscendantsCalc(Exp exp, MemberCalc memberCalc, BooleanCalc booleanCalc) {
		super(exp, new Calc[] { memberCalc, booleanCalc });
		this.memberCalc = memberCalc;
		this.booleanCalc = booleanCalc;

	}
	
	public AscendantsCalc(Exp exp, MemberCalc memberCalc, boolean self) {
		super(exp, new Calc[] { memberCalc});
		this.memberCalc = memberCalc;
		this.self = self;
	}



	public IMemberList evaluateMemberList(Evaluator evaluator) throws OlapException {
		Member member = memberCalc.evaluateMember(evaluator);
		if (member.isNull()) {
			return IMemberList.EMPTY;
		}
		if (booleanCalc != null) {
			this.self = booleanCalc.evaluateBoolean(evaluator);
		}
		
		IMemberList result = ListFactoryFactory.getListFactory().createMemberList();
		// With self true the member comes first, followed by the list from getAncestorMembers in
		// the order that list gives.
		if (self) {
			result.add(member);
		}
		result.addList(member.getAncestorMembers());
		return result;

	}

}

// End AscendantsCalc.java
