/*
 * Describes the expressions attached to one member, identified by a unique name fixed at
 * construction: a main expression, a LeafFeature, and lists of scoped and conditional expressions
 * kept in the order they were added.
 */
package kd.bos.algo.olap.def;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.olap.LeafFeature;

public class MemberExpressionDef implements Serializable {
	private static final long serialVersionUID = 1492068174680575608L;

	private String uniqueName;

	private ExpressionDef expressionDef;

	private LeafFeature leafFeature;

	private List<ScopedExpressionDef> scopedList;

	private List<ConditionalExpressionDef> conditionalList;

	public MemberExpressionDef(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public void setLeafFeature(String leafFeature) {
		// The text is converted through LeafFeature.of, and only the converted value is kept.
		this.leafFeature = LeafFeature.of(leafFeature);
	}

	public LeafFeature getLeafFeature() {
		return leafFeature;
	}

	public void setExpressionDef(ExpressionDef expressionDef) {
		this.expressionDef = expressionDef;
	}

	public ExpressionDef getExpressionDef() {
		return expressionDef;
	}

	public void addScopedExpression(ScopedExpressionDef se) {
		if (scopedList == null) {
			scopedList = new ArrayList<>();
		}
		scopedList.add(se);
	}

	/**
	 * Returns null until the first addScopedExpression call, because the list is created on first
	 * add; otherwise it returns the stored list, not a copy.
	 */
	public List<ScopedExpressionDef> getScopedExpressionList() {
		return scopedList;
	}

	public void addConditionalExpression(ConditionalExpressionDef ce) {
		if (conditionalList == null) {
			conditionalList = new ArrayList<>();
		}
		conditionalList.add(ce);
	}

	/**
	 * Null until a conditional expression is added; otherwise returns the stored list itself.
	 */
	public List<ConditionalExpressionDef> getConditionalExpressionList() {
		return conditionalList;
	}
}
