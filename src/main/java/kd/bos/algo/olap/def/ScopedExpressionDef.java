/*
 * Pairs a scope name with the expression used in that scope, both fixed at construction. It also
 * holds a leaf feature that is set afterwards. SchemaParser2 builds one per ScopedExpression
 * element and leaves the leaf feature null when the attribute is absent.
 */
package kd.bos.algo.olap.def;

import java.io.Serializable;

import kd.bos.algo.olap.LeafFeature;

public class ScopedExpressionDef implements Serializable {

	private static final long serialVersionUID = 1492054174680506008L;
	private final String scopeName;
	private final ExpressionDef expression;
	private LeafFeature leafFeature;

	public ScopedExpressionDef(String scopeName, ExpressionDef expression) {
		super();
		this.scopeName = scopeName;
		this.expression = expression;
	}

	public String getScopeName() {
		return scopeName;
	}

	public ExpressionDef getExpression() {
		return expression;
	}

	public void setLeafFeature(LeafFeature leafFeature) {
		this.leafFeature = leafFeature;
	}

	public LeafFeature getLeafFeature() {
		return leafFeature;
	}
}
