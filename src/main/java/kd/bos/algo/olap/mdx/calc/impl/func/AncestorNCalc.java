/*
 * Finds the ancestor of a member a given number of steps away, with the number supplied by an
 * integer calc at each evaluation.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.IntegerCalc;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberCalc;
import kd.bos.algo.olap.mdx.func.FuncUtil2;

public class AncestorNCalc extends AbstractMemberCalc {
	MemberCalc memberCalc;
	IntegerCalc distanceCalc;

	public AncestorNCalc(Exp exp, MemberCalc memberCalc, IntegerCalc distanceCalc) {
		super(exp, new Calc[] { memberCalc, distanceCalc });
		this.memberCalc = memberCalc;
		this.distanceCalc = distanceCalc;

	}

	public Member evaluateMember(Evaluator evaluator) throws OlapException {
		int distance = distanceCalc.evaluateInteger(evaluator);
		Member member = memberCalc.evaluateMember(evaluator);

		// A null level leaves the distance as the only input that picks the ancestor, whereas
		// AncestorLevelCalc passes its target level here as well.
		return FuncUtil2.ancestor(evaluator, member, distance, null);
	}

}

// End AncestorNCalc.java
