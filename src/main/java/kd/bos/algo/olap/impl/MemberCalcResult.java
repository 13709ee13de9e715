/*
 * Outcome of MemberCalcFeature.query: a chosen calc, a leaf default for a non-leaf member, or
 * candidate scoped-calc lists; unset fields stay null.
 */
package kd.bos.algo.olap.impl;

import java.util.List;

import kd.bos.algo.olap.mdx.calc.Calc;

public class MemberCalcResult {

	public Calc calc;
	public List<ScopedCalc> notLeafScopedCalcList;
	public List<ScopedCalc> leafScopedCalcList;
	public Calc leafDefaultCalc;
    
}
