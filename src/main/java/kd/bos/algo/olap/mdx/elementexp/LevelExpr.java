package kd.bos.algo.olap.mdx.elementexp;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.ExpBase;
import kd.bos.algo.olap.mdx.ExpResolver;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.impl.ConstantCalc;
import kd.bos.algo.olap.mdx.type.LevelType;
import kd.bos.algo.olap.mdx.type.Type;

/**
 * A resolved reference to a level. It compiles to a constant whose value is the level.
 * It is constant and immutable, so resolve and clone return it as it is.
 */
public class LevelExpr extends ExpBase {
	private static final long serialVersionUID = 1L;

	private final Level level;

	public LevelExpr(Level level) {
		this.level = level;
	}

	public Type getType() {
		return LevelType.forLevel(level);
	}

	public int getCategory() {
		// Category 4 is a level, the same code that FuncUtil2.decodeCategory gives for 'l'.
		return 4;
	}

	public void unparse(StringBuilder sb) {
		sb.append(level.getUniqueName());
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
		// The constant holds the level itself, so every evaluation returns the same object.
		return ConstantCalc.constantLevel(level);
	}
}
