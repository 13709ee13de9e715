/*
 * Evaluates IIf over a three-element calc array, where element 0 is the condition and elements 1
 * and 2 are the true and false branches. The str flag, fixed at construction, decides whether the
 * branches are read as strings or as BigDecimal values. In either case only the selected branch is
 * evaluated.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.calc.BigDecimalCalc;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.StringCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractCalc;

/**
 * Implements "IIf(condition, expression1, expression2)".
*/
public class IfCalc extends AbstractCalc {
    private Calc[] calcs;
    /**
     * True means both branches are read through StringCalc, and false means through
     * BigDecimalCalc; the casts below rely on the array matching this flag.
     */
    private boolean str;
    public IfCalc(
            FunCall call,
            Calc[] calcs,
            boolean str) {

        super(call);
        this.calcs = calcs;
        this.str = str;
    }

    public Object evaluate(Evaluator evaluator) throws OlapException {
        // The condition comes from the generic evaluate and is cast to Boolean before choosing a
        // branch.
        Boolean b = (Boolean) calcs[0].evaluate(evaluator);
        if (str) {
            return b
                    ? ((StringCalc) calcs[1]).evaluateString(evaluator)
                    : ((StringCalc) calcs[2]).evaluateString(evaluator);
        } else {
            return b
                    ? ((BigDecimalCalc) calcs[1]).evaluateBigDecimal(evaluator)
                    : ((BigDecimalCalc) calcs[2]).evaluateBigDecimal(evaluator);
        }
    }

    /**
     * Returns the array field itself, the same array passed to the constructor.
     */
    public Calc[] getCalcs() {
        return calcs;
    }
}
