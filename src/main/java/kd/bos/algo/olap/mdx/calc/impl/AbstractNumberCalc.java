/*
 * Base for numeric calcs. evaluate returns whatever evaluateNumber gives as a plain Object, so a
 * subclass implements only the typed method; the child calcs passed at construction come back from
 * getCalcs.
 */
package kd.bos.algo.olap.mdx.calc.impl;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.NumberCalc;

public abstract class AbstractNumberCalc extends AbstractCalc implements NumberCalc {
    protected final Calc[] calcs;

    protected AbstractNumberCalc(Exp exp, Calc[] calcs) {
        super(exp);
        this.calcs = calcs;
    }

    public Object evaluate(Evaluator evaluator) throws OlapException {
        return evaluateNumber(evaluator);
    }

    public Calc[] getCalcs() {
        return calcs;
    }
}
