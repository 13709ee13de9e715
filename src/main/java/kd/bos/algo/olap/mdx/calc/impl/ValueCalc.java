/*
 * Returns the value of the evaluator's current context unchanged. It has no child calcs, so
 * getCalcs returns a fresh empty array.
 */
package kd.bos.algo.olap.mdx.calc.impl;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;

public class ValueCalc extends GenericCalc {
    public ValueCalc(Exp exp) {
        super(exp);
    }

    public Object evaluate(Evaluator evaluator) throws OlapException {
        return evaluator.evaluateCurrent();
    }

    public Calc[] getCalcs() {
        return new Calc[0];
    }
}
