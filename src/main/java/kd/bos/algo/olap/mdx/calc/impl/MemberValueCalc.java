/*
 * Evaluates each member calc in order to build a tuple, then returns the cell value found by
 * evaluating the current context of the evaluator that push returns for those members.
 */
package kd.bos.algo.olap.mdx.calc.impl;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.MemberCalc;

public class MemberValueCalc extends GenericCalc {
    private final MemberCalc[] memberCalcs;

    public MemberValueCalc(Exp exp, MemberCalc[] memberCalcs) {
        super(exp);
        this.memberCalcs = memberCalcs;
    }

    public Object evaluate(Evaluator evaluator) throws OlapException {
        final Member[] members = new Member[memberCalcs.length];
        for (int i = 0; i < memberCalcs.length; i++) {
            final MemberCalc memberCalc = memberCalcs[i];
            final Member member = memberCalc.evaluateMember( evaluator);
            // The first null or null-flagged member ends evaluation with null. Later member calcs
            // are skipped and nothing is pushed.
            if (member == null || member.isNull()) {
                return null;
            }
            members[i] = member;
        }
        return evaluator.push(members).evaluateCurrent();
    }

    public Calc[] getCalcs() {
        return this.memberCalcs;
    }
}
