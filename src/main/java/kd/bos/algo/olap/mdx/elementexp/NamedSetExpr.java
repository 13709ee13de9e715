package kd.bos.algo.olap.mdx.elementexp;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.ExpBase;
import kd.bos.algo.olap.mdx.ExpResolver;
import kd.bos.algo.olap.mdx.Set;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.type.Type;

/**
 * A resolved reference to a named set. It compiles the set's own expression as a list, each time
 * it is compiled.
 */
public class NamedSetExpr extends ExpBase {
	private static final long serialVersionUID = 1L;

	private final Set set;

	public NamedSetExpr(Set set) {
		this.set = set;
	}

	public Type getType() {
		// The type is that of the set's expression, which need not read as a set; isSet answers
		// for it.
		return set.getExpType();
	}

	public int getCategory() {
		// Category 8 is a set, the same code that FuncUtil2.decodeCategory gives for 'x'.
		return 8;
	}

	/**
	 * A named set is always a set, whatever its expression's type reads.
	 */
	public boolean isSet() {
		return true;
	}

	public void unparse(StringBuilder sb) {
		sb.append(set.getUniqueName());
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

	public boolean dependsOn(Dimension dimension) {
		return false;
	}

	public Calc compile(ExpCompiler compiler) throws OlapException {
		// The set's expression is compiled again on every compile; no compiled calc is kept in
		// this expression.
		return compiler.compileList(set.getExp());
	}
}
