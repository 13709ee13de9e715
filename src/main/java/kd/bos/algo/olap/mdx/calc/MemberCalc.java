package kd.bos.algo.olap.mdx.calc;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;

/**
 * A calc whose value is a member.
 */
public interface MemberCalc extends Calc {
	/**
	 * DimensionCurrentMemberCalc returns the evaluator's context member of its dimension here.
	 */
	Member evaluateMember(Evaluator evaluator) throws OlapException;
}
