/*
 * Returns the periods from the start of a period up to a member, delegating the work to
 * FuncUtil2.periodsToDate with a fixed level. The member calc is optional.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberListCalc;
import kd.bos.algo.olap.mdx.func.FuncUtil2;

public class XtdCalc extends AbstractMemberListCalc {
	Level level;
	MemberCalc memberCalc;

	public XtdCalc(Exp exp, Level level, MemberCalc memberCalc) {
		// With no member calc, no child is registered and periodsToDate receives a null member.
		super(exp, memberCalc == null ? new Calc[0] : new Calc[] { memberCalc });
		this.memberCalc = memberCalc;
		this.level = level;
	}

	public IMemberList evaluateMemberList(Evaluator evaluator) throws OlapException {
		Member member = null;
		if (this.memberCalc != null) {
			member = memberCalc.evaluateMember(evaluator);
		}

		return FuncUtil2.periodsToDate(evaluator, level, member);
	}
}
