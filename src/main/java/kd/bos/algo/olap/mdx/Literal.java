package kd.bos.algo.olap.mdx;

import java.math.BigDecimal;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.impl.ConstantCalc;
import kd.bos.algo.olap.mdx.type.NumericType;
import kd.bos.algo.olap.mdx.type.StringType;
import kd.bos.algo.olap.mdx.type.SymbolType;
import kd.bos.algo.olap.mdx.type.Type;
import kd.bos.algo.olap.util.Util;

/**
 * A constant in the parse tree: a number, a string, a symbol (a reserved word such as ASC, kept
 * upper-cased) or NULL. NULL counts as numeric, so it fits where a number is expected. Literals
 * are immutable and resolve to themselves.
 */
public class Literal extends ExpBase {

	private static final long serialVersionUID = -4311562958573613417L;

	/**
	 * Category numbers as listed in TypeConvertUtil; the NULL literal uses NUMERIC.
	 */
	private static final int NUMERIC = 7;
	private static final int STRING = 9;
	private static final int SYMBOL = 11;

	private final int category;
	private final Object value;

	private Literal(int category, Object value) {
		this.category = category;
		this.value = value;
	}

	public static Literal createNull() {
		// NULL is numeric with a null value, so intValue throws on it while stringValue returns
		// null.
		return new Literal(NUMERIC, null);
	}

	public static Literal createSymbol(String s) {
		return new Literal(SYMBOL, s);
	}

	public static Literal createString(String s) {
		return new Literal(STRING, s);
	}

	public static Literal create(Number n) {
		return new Literal(NUMERIC, n);
	}

	public int intValue() {
		// Only for numeric literals: a string or symbol throws ClassCastException, and NULL throws
		// NullPointerException.
		return ((Number) value).intValue();
	}

	public String stringValue() {
		return value == null ? null : value.toString();
	}

	public Object getValueObject() {
		return value;
	}

	/**
	 * The raw value, unquoted; "NULL" for the null literal.
	 */
	public String toString() {
		return value == null ? "NULL" : value.toString();
	}

	public int getCategory() {
		return category;
	}

	public Type getType() {
		switch (category) {
		case STRING:
			return new StringType();
		case SYMBOL:
			return new SymbolType();
		default:
			// Covers NUMERIC, including the NULL literal.
			return new NumericType();
		}
	}

	public Exp resolve(ExpResolver resolver) {
		return this;
	}

	public Calc compile(ExpCompiler compiler) throws OlapException {
		// The constant keeps the literal's type, so NULL compiles to a numeric constant whose
		// value is null.
		return new ConstantCalc(getType(), value);
	}

	/**
	 * Strings are written quoted with embedded quotes doubled, numbers and symbols as they are.
	 */
	public void unparse(StringBuilder sb) {
		if (value == null) {
			sb.append("NULL");
		} else if (category == STRING) {
			sb.append(Util.quoteForMdx((String) value));
		} else if (value instanceof BigDecimal) {
			// plain digits: the lexer reads no exponent without a decimal point
			sb.append(((BigDecimal) value).toPlainString());
		} else {
			sb.append(value);
		}
	}

	public Object clone() {
		// Literals are immutable, so the clone is the same object.
		return this;
	}
}
