/*
 * Produces either the leaf or the non-leaf members of a dimension's default hierarchy, chosen by
 * isLeaf. It reuses DimensionMembersCalc: direct evaluation takes the parent's member list and
 * filters it by Member.isLeaf, while the inherited optimize, through the overridden getCalc hook,
 * swaps this calc for a HierarchyLeafMembersCalc carrying the same flag.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import java.util.Iterator;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.DefaultListFactory;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.DimensionCalc;
import kd.bos.algo.olap.mdx.calc.DummyExp;
import kd.bos.algo.olap.mdx.calc.HierarchyCalc;
import kd.bos.algo.olap.mdx.calc.Scope;
import kd.bos.algo.olap.mdx.type.MemberType;
import kd.bos.algo.olap.mdx.type.SetType;

/**
 * 取Dimension的Leaf成员
 * 
 */
public class DimensionLeafMembersCalc extends DimensionMembersCalc {
    
	//叶子节点还是非叶子节点
	private boolean isLeaf = false;

	public DimensionLeafMembersCalc(Exp exp, DimensionCalc dimensionCalc,boolean isLeaf) {
        super(exp, dimensionCalc);
        this.isLeaf = isLeaf;
    }
	
	@Override
	public Calc optimize(Scope scope, Evaluator evaluator) throws OlapException {
		return super.optimize(scope, evaluator);
	}
	
	/**
	 * Called from the inherited optimize with the resolved dimension and a constant hierarchy
	 * calc; the set type is built from the default hierarchy so the replacement has a matching
	 * element type.
	 */
	protected Calc getCalc(Dimension dim,HierarchyCalc calc){
		return new HierarchyLeafMembersCalc(
	        	new DummyExp(new SetType(MemberType.forHierarchy(dim.getDefaultHierarchy()))),calc,isLeaf);
	}
	
	
	/**
	 * Keeps the parent's order; with isLeaf true only members whose isLeaf() is true pass,
	 * otherwise only those whose isLeaf() is false, so the two settings split the list. A null
	 * list from the parent gives an empty result, not null.
	 */
	public IMemberList evaluateMemberList(Evaluator evaluator)throws OlapException {
		IMemberList members = super.evaluateMemberList(evaluator);
		IMemberList result = DefaultListFactory.instance.createMemberList();
		if (members != null ){
			if (isLeaf){
				Iterator iter = members.iterator();
				while(iter.hasNext()){
					Member m = (Member)iter.next();
					if (m.isLeaf())
						result.add(m);
				}
			}else {
				Iterator iter = members.iterator();
				while(iter.hasNext()){
					Member m = (Member)iter.next();
					if (!m.isLeaf())
						result.add(m);
				}
			}
		}
		return result;
	}
}
