package kd.bos.algo.olap.mdx.calc.impl;

import java.math.BigDecimal;

import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.calc.BigDecimalCalc;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.DoubleCalc;
import kd.bos.algo.olap.mdx.calc.DummyExp;
import kd.bos.algo.olap.mdx.calc.HierarchyCalc;
import kd.bos.algo.olap.mdx.calc.IntegerCalc;
import kd.bos.algo.olap.mdx.calc.LevelCalc;
import kd.bos.algo.olap.mdx.type.HierarchyType;
import kd.bos.algo.olap.mdx.type.LevelType;
import kd.bos.algo.olap.mdx.type.NumericType;
import kd.bos.algo.olap.mdx.type.Type;

/**
 * A calc whose value is fixed when it is compiled. The evaluator is never read, so it may be
 * null, as it is while optimizing.
 */
public class ConstantCalc extends GenericCalc implements IntegerCalc, DoubleCalc, BigDecimalCalc {
	/**
	 * Set once, so every evaluate returns the same object.
	 */
	private final Object value;

	public ConstantCalc(Type type, Object value) {
		super(new DummyExp(type));
		this.value = value;
	}

	public Object evaluate(Evaluator evaluator) {
		return value;
	}

	public int evaluateInteger(Evaluator evaluator) {
		// A non-Number throws ClassCastException and null throws NullPointerException. A Double
		// 2.9 gives 2, since intValue truncates.
		return ((Number) value).intValue();
	}

	public double evaluateDouble(Evaluator evaluator) {
		// Same casts as evaluateInteger; an Integer 3 gives 3.0.
		return ((Number) value).doubleValue();
	}

	/**
	 * A null value stays null (empty); other values go through their text, so 1.5 stays 1.5.
	 */
	public BigDecimal evaluateBigDecimal(Evaluator evaluator) {
		if (value == null) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		// Going through the text rather than doubleValue makes a Double 0.1 give exactly 0.1. Text
		// that is not a number throws NumberFormatException.
		return new BigDecimal(value.toString());
	}

	public Calc[] getCalcs() {
		// No children, so AbstractCalc.optimize returns a constant unchanged.
		return new Calc[0];
	}

	public static LevelCalc constantLevel(Level level) {
		return new ConstantCalc(LevelType.forLevel(level), level);
	}

	public static HierarchyCalc constantHierarchy(Hierarchy hierarchy) {
		return new ConstantCalc(HierarchyType.forHierarchy(hierarchy), hierarchy);
	}

	public static IntegerCalc constantInteger(int i) {
		return new ConstantCalc(new NumericType(), Integer.valueOf(i));
	}

	/**
	 * A constant of the given type whose value is null, i.e. empty.
	 */
	public static Calc constantNull(Type type) {
		// evaluateInteger and evaluateDouble throw NullPointerException on this; only evaluate and
		// evaluateBigDecimal handle null.
		return new ConstantCalc(type, null);
	}
}
