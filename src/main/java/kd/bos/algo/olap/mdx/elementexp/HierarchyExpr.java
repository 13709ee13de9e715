package kd.bos.algo.olap.mdx.elementexp;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.ExpBase;
import kd.bos.algo.olap.mdx.ExpResolver;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.impl.ConstantCalc;
import kd.bos.algo.olap.mdx.type.HierarchyType;
import kd.bos.algo.olap.mdx.type.Type;

/**
 * A resolved reference to a hierarchy. It compiles to a constant, which needs no evaluator.
 * It is constant and immutable, so resolve and clone return it as it is.
 */
public class HierarchyExpr extends ExpBase {
	private static final long serialVersionUID = 1L;

	private final Hierarchy hierarchy;

	public HierarchyExpr(Hierarchy hierarchy) {
		this.hierarchy = hierarchy;
	}

	public Type getType() {
		return HierarchyType.forHierarchy(hierarchy);
	}

	public int getCategory() {
		// Category 3 is a hierarchy, the same code that FuncUtil2.decodeCategory gives for 'h'.
		return 3;
	}

	public void unparse(StringBuilder sb) {
		sb.append(hierarchy.getUniqueName());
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
		// The constant holds the hierarchy itself, so every evaluation returns the same object.
		return ConstantCalc.constantHierarchy(hierarchy);
	}
}
