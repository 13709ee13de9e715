package kd.bos.algo.olap.mdx.elementexp;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.ExpBase;
import kd.bos.algo.olap.mdx.ExpResolver;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.impl.ConstantCalc;
import kd.bos.algo.olap.mdx.type.DimensionType;
import kd.bos.algo.olap.mdx.type.Type;

/**
 * A resolved reference to a dimension. It compiles to a constant whose value is the dimension.
 * It is constant and immutable, so resolve and clone return it as it is.
 */
public class DimensionExpr extends ExpBase {
	private static final long serialVersionUID = 1L;

	private final Dimension dimension;

	public DimensionExpr(Dimension dimension) {
		this.dimension = dimension;
	}

	public Type getType() {
		return DimensionType.forDimension(dimension);
	}

	public int getCategory() {
		// Category 2 is a dimension, the same code that FuncUtil2.decodeCategory gives for 'd'.
		return 2;
	}

	public void unparse(StringBuilder sb) {
		sb.append(dimension.getUniqueName());
	}

	public Object clone() {
		return this;
	}

	public Exp resolve(ExpResolver resolver) {
		return this;
	}

	public boolean isElement() {
		return true;
	}

	/**
	 * A fixed element has the same value in every context.
	 */
	public boolean dependsOn(Dimension dimension) {
		return false;
	}

	public Calc compile(ExpCompiler compiler) {
		// The constant is built with getType, so the compiled value and the expression's type
		// agree.
		return new ConstantCalc(getType(), dimension);
	}
}
