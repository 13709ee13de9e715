/*
 * Expression definition that passes Condition as its kind to ExpressionDef.
 */
package kd.bos.algo.olap.def;

public class ConditionDef extends ExpressionDef {

	private static final long serialVersionUID = -2072764527815973174L;

	public ConditionDef() {
		super("Condition");
	}
}
