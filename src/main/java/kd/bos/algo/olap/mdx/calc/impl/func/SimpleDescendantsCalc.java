/*
 * Lists every descendant of the evaluated member, optionally preceded by the member itself. Either
 * a fixed self flag or a boolean calc chooses this; when a boolean calc is given, it is evaluated
 * on each call and overwrites the flag. Null or leaf members give the shared empty list. The
 * schema reader fills the result list with the descendants.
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

public class SimpleDescendantsCalc extends AbstractMemberListCalc{
	private MemberCalc memberCalc;
	private BooleanCalc booleanCalc;
	private boolean self = false;
	
	public SimpleDescendantsCalc(Exp exp, MemberCalc memberCalc, BooleanCalc booleanCalc) {
		super(exp, new Calc[] { memberCalc });
		this.memberCalc = memberCalc;
		this.booleanCalc = booleanCalc;
	}
	
	public SimpleDescendantsCalc(Exp exp, MemberCalc memberCalc, boolean self) {
		super(exp, new Calc[] { memberCalc });
		this.memberCalc = memberCalc;
		this.self = self;
	}
	
	public IMemberList evaluateMemberList(Evaluator evaluator) throws OlapException {
		Member member = memberCalc.evaluateMember(evaluator);
		// This check runs before the self flag is read, so a leaf yields an empty list even when
		// self is requested.
		if(member.isNull()|| member.isLeaf()) return IMemberList.EMPTY;
		if(booleanCalc != null) self = booleanCalc.evaluateBoolean(evaluator);
		IMemberList result = ListFactoryFactory.getListFactory().createMemberList();
		if(self){
			result.add(member);
		}
		// The schema reader appends into the list passed in, so the member added above stays
		// first.
		evaluator.getSchemaReader().getDescendants(member, result);
		return result;
	}

}
