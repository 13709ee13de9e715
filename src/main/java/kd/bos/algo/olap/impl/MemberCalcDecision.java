/*
 * Holds one member calc choice: a calc, an aggregate-over-scope-children flag with its scoped
 * calc, or an aggregate-over-own-children flag; fields a constructor does not set stay null or
 * false.
 */
package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.mdx.calc.Calc;

public final class MemberCalcDecision {
	private Calc calc;
	private boolean aggScopeChildren;
	private boolean aggSelfChildren;
	private ScopedCalc scopedCalc;
	
	public MemberCalcDecision(Calc calc,boolean aggScopeChildren,ScopedCalc scopedCalc){
		this.calc = calc;
		this.aggScopeChildren = aggScopeChildren;
		this.scopedCalc = scopedCalc;
	}
	public MemberCalcDecision(Calc calc){
		this.calc = calc;
	}
	
	public MemberCalcDecision(boolean aggSelfChildren){
		this.aggSelfChildren = aggSelfChildren;
	}
	
	/**
	 * Always returns null.
	 */
	public int[] getAggScopeDimOrdinals(){
		return null;
	}
	
	public Calc getCalc() {
		return calc;
	}
	
	public boolean isAggScopeChildren(){
		return this.aggScopeChildren;
	}
	
	public boolean isAggSelfChildren(){
		return this.aggSelfChildren;
	}
	
	public ScopedCalc getScopedCalc(){
		return scopedCalc;
	}
}
