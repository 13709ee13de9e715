/*
 * Bundles a calculation with the member scope it applies to and that scope's index, which is read
 * once at construction. Validation and filter queries are delegated to that captured index.
 */
package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.calc.Calc;

public final class ScopedCalc {

	public MemberScopeImpl scope;
	public MemberScopeIndex scopeIndex;
	public Calc calc;
	public LeafFeature leafFeature;

	public ScopedCalc(final MemberScopeImpl scope, final Calc calc, final LeafFeature leafFeature) {
		this.scope = scope;
		this.calc = calc;
		// A null leaf feature defaults to LeafFeature.ALL, so callers never receive null from
		// getLeafFeature.
		this.leafFeature = (leafFeature == null) ? LeafFeature.ALL : leafFeature;
		this.scopeIndex = scope.getIndex();
	}

	public MemberScopeIndex getScopeIndex() {
		return scopeIndex;
	}

	public MemberScopeImpl getScope() {
		return scope;
	}

	public Calc getCalc() {
		return calc;
	}

	public LeafFeature getLeafFeature() {
		return leafFeature;
	}

	/**
	 * True when the member tuple falls inside the scope, as decided by the scope index.
	 */
	public final boolean validate(final Member[] members) {
		return scopeIndex.validate(members);
	}

	public final boolean validate(final Member members[], final Evaluator evaluator) {
		return scopeIndex.validate(members, evaluator);
	}

	public BBFilterIndex getBBFilter() {
		return scopeIndex.getBBFilter();
	}

	public int[] getDimOrdinals() {
		return scopeIndex.getDimOrdinals();
	}

	public boolean inBBFilter(final Member[] ms) {
		return scopeIndex.inBBFilter(ms);
	}
}
