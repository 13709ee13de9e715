/*
 * Builds a member range between two members that come from child calcs, leaving the list
 * construction to FuncUtil2.memberRange. Null ends are handled first. If both are null, the result
 * is the empty list. If only the start is null, it is replaced by the first member of the end
 * member's level. Otherwise both ends must share a level.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.impl.LevelImpl;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.FunctionException;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberListCalc;
import kd.bos.algo.olap.mdx.func.FuncUtil2;

public class MemberRangeCalc extends AbstractMemberListCalc {
	MemberCalc memberCalc0;
	MemberCalc memberCalc1;

	public MemberRangeCalc(Exp exp, MemberCalc memberCalc0, MemberCalc memberCalc1) {
		super(exp, new Calc[] { memberCalc0, memberCalc1 });
		this.memberCalc0 = memberCalc0;
		this.memberCalc1 = memberCalc1;

	}

	@Override
	public IMemberList evaluateMemberList(Evaluator evaluator) throws OlapException {
		Member member0 = memberCalc0.evaluateMember(evaluator);
		Member member1 = memberCalc1.evaluateMember(evaluator);
		if (member0.isNull() && member1.isNull())
			return IMemberList.EMPTY;
		if (member0.isNull()) {
			// The substituted start comes from member1's level. The cast requires that level to be
			// a LevelImpl.
			member0 = (Member) ((LevelImpl) member1.getLevel()).getMemberList().getFirst();
		} else if (member0.getLevel() != member1.getLevel()) {
			throw new FunctionException("Members must belong to the same level");
		}
		return FuncUtil2.memberRange(evaluator, member0, member1);
	}

}
