/*
 * Returns the All member of the hierarchy produced by the child calc, taken as that hierarchy's
 * default member.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.HierarchyCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberCalc;

public class AllMemberCalc extends AbstractMemberCalc {

	HierarchyCalc hierarchyCalc;

	public AllMemberCalc(Exp exp, HierarchyCalc hierarchyCalc) {
		super(exp, new Calc[] { hierarchyCalc });
		this.hierarchyCalc = hierarchyCalc;
	}

	public Member evaluateMember(Evaluator evaluator) throws OlapException {

		Hierarchy hier = hierarchyCalc.evaluateHierarchy(evaluator);
		// A hierarchy without an All level fails with an OlapException that names its caption,
		// rather than returning some other default member.
		if (!hier.hasAll()) {
			throw new OlapException("Dimension "
					+ hier.getCaption() + " has no All Member");
		}
		return hier.getDefaultMember();
	}

}
