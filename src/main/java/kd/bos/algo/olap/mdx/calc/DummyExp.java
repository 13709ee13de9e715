package kd.bos.algo.olap.mdx.calc;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.ExpResolver;
import kd.bos.algo.olap.mdx.type.BooleanType;
import kd.bos.algo.olap.mdx.type.CubeType;
import kd.bos.algo.olap.mdx.type.DimensionType;
import kd.bos.algo.olap.mdx.type.HierarchyType;
import kd.bos.algo.olap.mdx.type.LevelType;
import kd.bos.algo.olap.mdx.type.MemberType;
import kd.bos.algo.olap.mdx.type.NumericType;
import kd.bos.algo.olap.mdx.type.SetType;
import kd.bos.algo.olap.mdx.type.StringType;
import kd.bos.algo.olap.mdx.type.TupleType;
import kd.bos.algo.olap.mdx.type.Type;

/**
 * Placeholder expression that only carries a type, for calcs built while optimizing or compiling
 * where no parsed expression stands behind them. It prints as an empty string.
 */
public class DummyExp implements Exp {
	private static final long serialVersionUID = 1L;

	private final Type type;

	public DummyExp(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public String toMdx() {
		// Prints nothing, so any MDX text or message that includes a placeholder shows a gap where
		// it stands.
		return "";
	}

	public Object clone() {
		// Immutable, so the clone is the object itself.
		return this;
	}

	/**
	 * The category that matches the carried type, 0 when the type names none.
	 */
	public int getCategory() {
		// Category numbers as in TypeConvertUtil; a null type gives 0, which no argument category
		// matches or converts from.
		if (type instanceof DimensionType) {
			return 2;
		} else if (type instanceof HierarchyType) {
			return 3;
		} else if (type instanceof LevelType) {
			return 4;
		} else if (type instanceof BooleanType) {
			return 5;
		} else if (type instanceof MemberType) {
			return 6;
		} else if (type instanceof NumericType) {
			return 7;
		} else if (type instanceof SetType) {
			return 8;
		} else if (type instanceof StringType) {
			return 9;
		} else if (type instanceof TupleType) {
			return 10;
		} else if (type instanceof CubeType) {
			return 12;
		}
		return 0;
	}

	public boolean isSet() {
		return type instanceof SetType;
	}

	public boolean isMember() {
		return type instanceof MemberType;
	}

	public boolean isElement() {
		return false;
	}

	public boolean isEmptySet() {
		return false;
	}

	public Exp resolve(ExpResolver resolver) {
		// Already typed, so resolving leaves it as it is.
		return this;
	}

	public boolean dependsOn(Dimension dimension) {
		// A placeholder with a null type depends on no dimension.
		return type != null && type.usesDimension(dimension);
	}

	public void unparse(StringBuilder sb) {
	}

	/**
	 * There is no expression behind a placeholder, so it cannot be compiled.
	 */
	public Calc compile(ExpCompiler compiler) throws OlapException {
		throw new OlapException("A placeholder expression of type " + type + " cannot be compiled.");
	}
}
