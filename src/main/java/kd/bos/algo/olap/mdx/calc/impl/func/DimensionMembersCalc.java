/*
 * Yields all members of a dimension's default hierarchy. optimize records the scope's non-empty
 * and hierarchize requirements into this object's fields and returns a HierarchyMembersCalc over
 * the constant default hierarchy, built through the getCalc hook that subclasses override.
 * evaluateMemberList, used when this calc itself runs, fetches the members through
 * FuncUtil2.getHierarchizeMembers and, when non-empty is required, filters them with
 * FuncUtil2.nonFactEmptyMembers.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.DimensionCalc;
import kd.bos.algo.olap.mdx.calc.DummyExp;
import kd.bos.algo.olap.mdx.calc.HierarchyCalc;
import kd.bos.algo.olap.mdx.calc.Scope;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberListCalc;
import kd.bos.algo.olap.mdx.calc.impl.ConstantCalc;
import kd.bos.algo.olap.mdx.func.FuncUtil2;
import kd.bos.algo.olap.mdx.type.MemberType;
import kd.bos.algo.olap.mdx.type.SetType;

/**
 * 实现Member
 * 
 */
public class DimensionMembersCalc extends AbstractMemberListCalc {
	
    DimensionCalc dimensionCalc;
    /**
     * These stay false and Yes unless optimize is called on this same instance before evaluation.
     */
    boolean needNonEmpty = false;
    Scope.NeedHierarchize needHierarchize = Scope.NeedHierarchize.Yes; //optimize 要调用的

    public DimensionMembersCalc(Exp exp, DimensionCalc dimensionCalc) {
        super(exp, new Calc[]{dimensionCalc});
        this.dimensionCalc=dimensionCalc;
    }

    public Calc optimize(Scope scope, Evaluator evaluator) throws OlapException {
    	needNonEmpty = scope.isNeedNonEmpty();
    	needHierarchize = scope.getNeedHierarchize();
    	Dimension dim = dimensionCalc.evaluateDimension(evaluator);
    	HierarchyCalc calc = ConstantCalc.constantHierarchy(dim.getDefaultHierarchy());
    	return getCalc(dim,calc);
    }
    
    /**
     * Subclass hook: DimensionLeafMembersCalc returns a leaf-filtering calc here instead.
     */
    protected Calc getCalc(Dimension dim,HierarchyCalc calc){
    	return new HierarchyMembersCalc(
        		new DummyExp(new SetType(MemberType.forHierarchy(dim.getDefaultHierarchy()))),calc);
    }
  
    
    public IMemberList evaluateMemberList(Evaluator evaluator)throws OlapException {
        Dimension dimension=dimensionCalc.evaluateDimension(evaluator);
        Hierarchy hierarchy=dimension.getDefaultHierarchy();
		// Only an explicit No turns ordering off; Yes or any other value passes true.
		IMemberList members = FuncUtil2.getHierarchizeMembers(evaluator
				.getSchemaReader(), hierarchy,
				needHierarchize == Scope.NeedHierarchize.No ? false : true);
		if (needNonEmpty)
			members = FuncUtil2.nonFactEmptyMembers(evaluator, members);
		return members;
    }
}
