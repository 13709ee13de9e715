/*
 * Base for tuple calcs. evaluate hands back the result of evaluateTuple, so subclasses write only
 * that method; the child calcs sit in a private field that subclasses reach only through getCalcs.
 */
package kd.bos.algo.olap.mdx.calc.impl;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.TupleCalc;

public abstract class AbstractTupleCalc extends AbstractCalc implements TupleCalc {
    private final Calc[] calcs;

    protected AbstractTupleCalc(Exp exp, Calc[] calcs) {
        super(exp);
        this.calcs = calcs;
    }

    public Object evaluate(Evaluator evaluator) throws OlapException {
        return evaluateTuple(evaluator);
    }

    public Calc[] getCalcs() {
        return calcs;
    }
}
