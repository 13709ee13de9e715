/*
 * Evaluates a numeric IIf. The boolean condition picks calc1 when true or calc2 when false, and
 * only the chosen branch is evaluated. A null branch result passes through as null. A non-numeric
 * result fails with an OlapException saying which argument was wrong.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.BooleanCalc;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractNumberCalc;

public class IIfNumberCalc extends AbstractNumberCalc {
    BooleanCalc booleanCalc;
    Calc calc1;
    Calc calc2;

    public IIfNumberCalc(Exp exp, BooleanCalc booleanCalc, Calc calc1, Calc calc2) {
        super(exp, new Calc[]{booleanCalc, calc1, calc2});
        this.booleanCalc = booleanCalc;
        this.calc1 = calc1;
        this.calc2 = calc2;
    }

    public Number evaluateNumber(final Evaluator evaluator) throws OlapException {
        boolean b = booleanCalc.evaluateBoolean(evaluator);
        Calc calc = b ? calc1 : calc2;
        // The branches are plain Calc, so the generic evaluate is used and the result's type is
        // checked below.
        Object o = calc.evaluate(evaluator);
        if (o == null) {
            return null;
        }
        if (!(o instanceof Number)) {
            // The message names the branch by position, first for a true condition and second for
            // a false one.
            throw new OlapException("The expression " + exp.toMdx() + " need numeric argument, but " +
                    (b ? "the first argument":"the second argument") + " is not.");
        }
        return (Number)o;
    }
}
