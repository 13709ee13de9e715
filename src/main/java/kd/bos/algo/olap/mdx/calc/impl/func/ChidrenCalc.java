/*
 * Returns the children of the member produced by the child calc, as given by the evaluator's
 * schema reader.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberListCalc;

/**
 * Calc calculates 'Children'.
 * 
 */
public class ChidrenCalc extends AbstractMemberListCalc {

	MemberCalc memberCalc;

	public ChidrenCalc(Exp exp, MemberCalc memberCalc) {
		super(exp, new Calc[] { memberCalc });
		this.memberCalc = memberCalc;
	}

	public IMemberList evaluateMemberList(Evaluator evaluator) throws OlapException {

		Member member = this.memberCalc.evaluateMember(evaluator);
		// The member goes to getMemberChildren without the isNull check that AscendantsCalc
		// performs.
		return evaluator.getSchemaReader().getMemberChildren(member);
	}

}
