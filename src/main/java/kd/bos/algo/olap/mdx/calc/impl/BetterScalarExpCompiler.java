/*
 * Each compile method first compiles the expression through compileScalar, then checks the calc's
 * type. If it already matches, the calc is returned as is. Otherwise it is wrapped in an anonymous
 * calc that evaluates the inner calc on each call and converts the value. The wrapper keeps the
 * inner calc as its only child. Specific types are tested before the general NumberCalc case, so
 * the narrowest conversion is chosen.
 */
package kd.bos.algo.olap.mdx.calc.impl;

import java.math.BigDecimal;

import kd.bos.algo.olap.AvgValue;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.ExpResolver;
import kd.bos.algo.olap.mdx.calc.BigDecimalCalc;
import kd.bos.algo.olap.mdx.calc.BooleanCalc;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.DoubleCalc;
import kd.bos.algo.olap.mdx.calc.IntegerCalc;
import kd.bos.algo.olap.mdx.calc.NumberCalc;
import kd.bos.algo.olap.util.Util;

/**
 * Expression compiler that adapts compiled scalar calcs to the requested numeric or boolean type.
 */
public class BetterScalarExpCompiler extends AbstractExpCompiler {
    public BetterScalarExpCompiler(ExpResolver resolver) {
        super(resolver);
    }

    /**
     * Always returns a calc, because any unmatched calc falls to a runtime-checked wrapper; a type
     * mismatch then surfaces only at evaluation time.
     */
    public BigDecimalCalc compileBigDecimal(Exp exp) throws OlapException {
        final Calc calc = compileScalar(exp, false);
        if (calc instanceof BigDecimalCalc) {
            return (BigDecimalCalc) calc;
        }
        if (calc instanceof DoubleCalc) {
            final DoubleCalc doubleCalc = (DoubleCalc) calc;
            // BigDecimal.valueOf goes through the double's shortest decimal string, so 0.1 becomes
            // 0.1 rather than its long binary expansion.
            return new AbstractBigDecimalCalc(exp, new Calc[]{doubleCalc}) {
                public BigDecimal evaluateBigDecimal(Evaluator evaluator) throws OlapException {
                    double result = doubleCalc.evaluateDouble(evaluator);
                    return BigDecimal.valueOf(result);
                }
            };
        }
        if (calc instanceof IntegerCalc) {
            final IntegerCalc integerCalc = (IntegerCalc) calc;
            // Widening to double before valueOf gives a scale of one, so 5 becomes 5.0, not 5.
            return new AbstractBigDecimalCalc(exp, new Calc[]{integerCalc}) {
                public BigDecimal evaluateBigDecimal(Evaluator evaluator) throws OlapException {
                    int result = integerCalc.evaluateInteger(evaluator);
                    return BigDecimal.valueOf((double) result);
                }
            };
        }
        return new AbstractBigDecimalCalc(exp, new Calc[]{calc}) {
            public BigDecimal evaluateBigDecimal(Evaluator evaluator) throws OlapException {
                // Null passes through as null. A Long 42 becomes 42 via its string form, and an
                // AvgValue is converted from its average. Any other object type throws, naming the
                // expression's MDX text.
                final Object o = calc.evaluate(evaluator);
                if (null == o) {
                    return null;
                }
                if (o instanceof BigDecimal) {
                    return (BigDecimal) o;
                }
                if (o instanceof Number) {
                    return new BigDecimal(o.toString());
                }
                if (o instanceof AvgValue) {
                    final AvgValue avgValue = (AvgValue) o;
                    return Util.toBigDecimal(avgValue.getAvgValue());
                }
                throw new OlapException("cannot cast " + this.exp.toMdx() + " to Number.");
            }
        };
    }

    /**
     * Unlike compileBigDecimal, this has no generic fallback: a calc that is not numeric fails
     * here, at compile time.
     */
    public DoubleCalc compileDouble(Exp exp) throws OlapException {
        final Calc calc = compileScalar(exp, false);
        if (calc instanceof DoubleCalc) {
            return (DoubleCalc) calc;
        }
        if (calc instanceof IntegerCalc) {
            final IntegerCalc integerCalc = (IntegerCalc) calc;
            return new AbstractDoubleCalc(exp, new Calc[]{integerCalc}) {
                public double evaluateDouble(Evaluator evaluator) throws OlapException {
                    return integerCalc.evaluateInteger(evaluator);
                }
            };
        }
        // A null number is read as 0, so an empty value cannot be told apart from a real zero.
        if (calc instanceof NumberCalc) {
            final NumberCalc numberCalc = (NumberCalc) calc;
            return new AbstractDoubleCalc(exp, new Calc[]{numberCalc}) {
                public double evaluateDouble(Evaluator evaluator) throws OlapException {
                    final Number number = numberCalc.evaluateNumber(evaluator);
                    if (null == number) {
                        return 0;
                    }
                    return number.doubleValue();
                }
            };
        }
        throw new OlapException("cannot cast " + exp + " to Double.");
    }

    /**
     * Conversions from fractional values truncate toward zero instead of rounding.
     */
    public IntegerCalc compileInteger(Exp exp) throws OlapException {
        final Calc calc = compileScalar(exp, false);
        if (calc instanceof IntegerCalc) {
            return (IntegerCalc) calc;
        }
        if (calc instanceof DoubleCalc) {
            final DoubleCalc doubleCalc = (DoubleCalc) calc;
            // The cast gives 2 for 2.7 and -2 for -2.7. Values beyond int range clamp to
            // Integer.MAX_VALUE or MIN_VALUE, and NaN gives 0.
            return new AbstractIntegerCalc(exp, new Calc[]{doubleCalc}) {
                public int evaluateInteger(Evaluator evaluator) throws OlapException {
                    return (int) doubleCalc.evaluateDouble(evaluator);
                }
            };
        }
        if (calc instanceof BigDecimalCalc) {
            final BigDecimalCalc bigDecimalCalc = (BigDecimalCalc) calc;
            return new AbstractIntegerCalc(exp, new Calc[]{bigDecimalCalc}) {
                public int evaluateInteger(Evaluator evaluator) throws OlapException {
                    final BigDecimal number = bigDecimalCalc.evaluateBigDecimal(evaluator);
                    if (null == number) {
                        // As for a NumberCalc, a null number becomes 0.
                        return 0;
                    }
                    // intValue drops the fraction, so 2.7 gives 2; an out-of-range value keeps
                    // only its low 32 bits.
                    return number.intValue();
                }
            };
        }
        if (calc instanceof NumberCalc) {
            final NumberCalc numberCalc = (NumberCalc) calc;
            return new AbstractIntegerCalc(exp, new Calc[]{numberCalc}) {
                public int evaluateInteger(Evaluator evaluator) throws OlapException {
                    final Number number = numberCalc.evaluateNumber(evaluator);
                    if (null == number) {
                        return 0;
                    }
                    return number.intValue();
                }
            };
        }
        throw new OlapException("cannot cast " + exp + " to Integer.");
    }

    /**
     * There is no adapter here: a calc that is not a BooleanCalc fails the cast with
     * ClassCastException.
     */
    public BooleanCalc compileBoolean(Exp exp) throws OlapException {
        return (BooleanCalc) compileScalar(exp, false);
    }
}
