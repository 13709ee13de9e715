/*
 * Works out, per member, which calc applies to a cell depending on whether the member is a leaf,
 * and answers that per tuple through query. The constructor compiles the member's expression as
 * the default for the leaf kinds its LeafFeature covers. It sorts the member's scoped calcs into
 * leaf and non-leaf lists, keeping a list only when that side has no default. query returns a
 * MemberCalcResult, or null when no calc applies.
 */
package kd.bos.algo.olap.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;

/**
 * 成员节点定义的计算分四类（叶子节点和非叶子节点允许差异化）。
 * 叶子节点：defaultCalc，leafCalcList
 * 非叶子节点：defaultCalc，leafDefaultCalc，notLeafCalcList，leafCalcList
 */
public class MemberCalcFeature {
	private Calc leafDefaultCalc = null;
	private Calc notLeafDefaultCalc = null;

	private List<ScopedCalc> leafCalcList = null;
	private List<ScopedCalc> notLeafCalcList = null;
	
	private MemberImpl member;
	
	MemberCalcFeature(MemberImpl member,Evaluator evaluator){
		
		this.member = member;
		
		if(member.exp != null){
			// The compiled calc is stored on the member, so later features built for it reuse it.
			if(member.calc == null) {
			    member.calc = evaluator.getContext().compileExpression(member.exp, true);
			}
			LeafFeature lf = member.getLeafFeature();
			if(lf.contains(true)){
				leafDefaultCalc = member.calc;
			}
			if(lf.contains(false)){
				notLeafDefaultCalc = member.calc;
			}
		}

		List<ScopedCalc> calcList = member.getScopedCalcList();
		if(calcList != null && !calcList.isEmpty()) {
			
			List<ScopedCalc> leafCalcList = new ArrayList<ScopedCalc>(2);
			List<ScopedCalc> notLeafCalcList = new ArrayList<ScopedCalc>(2);
			
			for(ScopedCalc sc:calcList){
				LeafFeature lf = sc.getLeafFeature();
				// Each scope index is built before noScope is read; calcs with no scope are left
				// out of both lists.
				sc.scopeIndex.build(evaluator);
				if(lf.contains(true) && !sc.scopeIndex.noScope){
					leafCalcList.add(sc);
				}
				if(lf.contains(false) && !sc.scopeIndex.noScope){
					notLeafCalcList.add(sc);
				}
			}
			// A default calc for a side shadows that side's scoped calcs, which are then not kept.
			if(leafDefaultCalc == null && leafCalcList.size()>0){
				this.leafCalcList = leafCalcList;
			}
			if(this.notLeafDefaultCalc == null && notLeafCalcList.size()>0){
				this.notLeafCalcList = notLeafCalcList;
			}
		}
	}
	
	public Calc getDefaultLeafCalc(){
		return this.leafDefaultCalc;
	}
	
	public List<ScopedCalc> getLeafCalcs(){
		return this.leafCalcList;
	}
	
	/**
	 * Leaf: the default calc, else the first scoped calc whose validate accepts the tuple, else
	 * null. Non-leaf: the non-leaf default as calc; else the leaf default returned in
	 * leafDefaultCalc with calc null; else the first validating non-leaf scoped calc; else the
	 * scoped calcs whose scope inBBFilter accepts the tuple, returned as candidate lists.
	 */
	public MemberCalcResult query(Member[] members,boolean leaf,Evaluator evaluator){
		MemberCalcResult result = new MemberCalcResult();
		if(leaf){
			if(leafDefaultCalc != null){
				result.calc = leafDefaultCalc;
			}else{
				if (leafCalcList != null) {
					for (ScopedCalc sc : leafCalcList) {
						if (sc.validate(members)) {
							result.calc = sc.getCalc();
							return result;
						}
					}
				}
				return null;
			}
		}else{
			if(notLeafDefaultCalc != null){
				result.calc = notLeafDefaultCalc;
			}else if(leafDefaultCalc != null){
				result.leafDefaultCalc = leafDefaultCalc;
			}else{
				if(notLeafCalcList != null){
					for (ScopedCalc sc : notLeafCalcList) {
						if (sc.validate(members)) {
							result.calc = sc.getCalc();
							return result;
						}
					}
					ArrayList<ScopedCalc> list = new ArrayList<ScopedCalc>(2);
					for (ScopedCalc sc : notLeafCalcList) {
						if (sc.scopeIndex.inBBFilter(members)) {
							list.add(sc);
						}
					}
					if(list.size()>0){
						result.notLeafScopedCalcList = list;
					}
				}
				if(leafCalcList != null){
					ArrayList<ScopedCalc> list = new ArrayList<ScopedCalc>(2);
					for (ScopedCalc sc : leafCalcList) {
						if (sc.scopeIndex.inBBFilter(members)) {
							list.add(sc);
						}
					}
					if(list.size()>0){
						result.leafScopedCalcList = list;
					}
				}
				// With no candidates, a matching scoped calc of the leaf children makes the member
				// aggregate them; otherwise null means no calc applies.
				if(result.notLeafScopedCalcList == null 
						&& result.leafScopedCalcList == null){
					List<ScopedCalc> scs = member.getLeafChildrenScopedCalcList();
					if(scs != null){
						for(ScopedCalc sc : scs){
							sc.scopeIndex.build(evaluator);
							if (sc.scopeIndex.inBBFilter(members)) {
								result.calc = makeAggregationCalc(evaluator);
								return result;
							}
						}
					}
					return null;	
				}
			}
		}
		return result;
	}
	
	private Calc aggregationCalc = null;
	/**
	 * Compiled once, on first need, and cached.
	 */
	private Calc makeAggregationCalc(Evaluator evaluator){
		if(this.aggregationCalc != null){
			return this.aggregationCalc;
		}
		Exp exp = member.getAggregationExp();
		this.aggregationCalc = evaluator.getContext().compileExpression(exp, true);
		return this.aggregationCalc;
	}
	
	/**
	 * After this, leaf queries return null, and non-leaf queries no longer offer a leaf default or
	 * leaf candidates.
	 */
	public void removeLeafCalcs(){
		this.leafCalcList = null;
		this.leafDefaultCalc = null;
	}
}
