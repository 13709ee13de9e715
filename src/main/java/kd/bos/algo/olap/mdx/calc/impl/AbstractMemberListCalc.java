/*
 * Narrows a list calc to members. evaluateList forwards to evaluateMemberList, so the chain
 * evaluate → evaluateList → evaluateMemberList ends in the one method a subclass must write.
 */
package kd.bos.algo.olap.mdx.calc.impl;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.MemberListCalc;

public abstract class AbstractMemberListCalc extends AbstractListCalc implements MemberListCalc {
    protected AbstractMemberListCalc(Exp exp, Calc[] calcs) {
        super(exp, calcs);
    }

    public IList evaluateList(final Evaluator evaluator) throws OlapException {
        return evaluateMemberList(evaluator);
    }
}
