/*
 * Evaluates a string IIf: the condition is evaluated first, then only the StringCalc it selects
 * (calc1 for true, calc2 for false), and that string is returned as is, null included.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.BooleanCalc;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.StringCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractStringCalc;

public class IIfStringCalc extends AbstractStringCalc {
    BooleanCalc booleanCalc;
    StringCalc calc1;
    StringCalc calc2;

    public IIfStringCalc(Exp exp, BooleanCalc booleanCalc, StringCalc calc1, StringCalc calc2) {
        super(exp, new Calc[]{booleanCalc, calc1, calc2});
        this.booleanCalc = booleanCalc;
        this.calc1 = calc1;
        this.calc2 = calc2;
    }

    public String evaluateString(final Evaluator evaluator) throws OlapException {
        boolean b = booleanCalc.evaluateBoolean(evaluator);
        StringCalc calc = b ? calc1 : calc2;
        // The branch that is not selected is never evaluated, so its cost or errors cannot arise.
        return calc.evaluateString(evaluator);
    }
}
