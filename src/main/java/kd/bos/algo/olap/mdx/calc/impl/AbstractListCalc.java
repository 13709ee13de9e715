/*
 * Base for calcs that yield a list. The generic evaluate passes straight to evaluateList, which
 * subclasses supply, so both entry points give the same result; the child calcs are kept for
 * getCalcs.
 */
package kd.bos.algo.olap.mdx.calc.impl;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ListCalc;

public abstract class AbstractListCalc extends AbstractCalc implements ListCalc {
    protected Calc[] calcs;

    protected AbstractListCalc(Exp exp, Calc[] calcs) {
        super(exp);
        this.calcs = calcs;
    }

    public Object evaluate(Evaluator evaluator) throws OlapException {
        return evaluateList(evaluator);
    }

    public Calc[] getCalcs() {
        return this.calcs;
    }
}
