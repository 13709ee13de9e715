/*
 * Evaluates a tuple calc to a member array and returns the current cell value from the evaluator
 * that push gives for those members.
 */
package kd.bos.algo.olap.mdx.calc.impl;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.TupleCalc;

public class TupleValueCalc extends GenericCalc {
    private final TupleCalc tupleCalc;

    public TupleValueCalc(Exp exp, TupleCalc tupleCalc) {
        super(exp);
        this.tupleCalc = tupleCalc;
    }
    public Object evaluate(Evaluator evaluator) throws OlapException {
        final Member[] members = tupleCalc.evaluateTuple( evaluator);
        // A null tuple yields null without pushing anything.
        if (members == null) {
            return null;
        }
        return evaluator.push(members).evaluateCurrent();
    }

    public Calc[] getCalcs() {
        return new Calc[]{tupleCalc};
    }
}
