/*
 * Immutable pair of a dimension name and member expression text, fixed at construction;
 * MemberScopeDef keeps a list of them.
 */
package kd.bos.algo.olap.def;

import java.io.Serializable;

public class DimensionMembersDef implements Serializable {
	private static final long serialVersionUID = 1492898174680575608L;

	private String dimension;

	private String expression;

	public DimensionMembersDef(String dimension, String expression) {
		this.dimension = dimension;
		this.expression = expression;
	}

	public String getDimension() {
		return dimension;
	}

	public String getExpression() {
		return expression;
	}
}
