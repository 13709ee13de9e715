package kd.bos.algo.olap.mdx.calc.impl.func;

import java.util.Iterator;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.collection.ListFactoryFactory;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.HierarchyCalc;
import kd.bos.algo.olap.mdx.calc.Scope;

/**
 * The leaf members (isLeaf true) or the non-leaf members (false) of a hierarchy, in the order
 * HierarchyMembersCalc gives them.
 */
public class HierarchyLeafMembersCalc extends HierarchyMembersCalc {
	private final boolean isLeaf;

	public HierarchyLeafMembersCalc(Exp exp, HierarchyCalc hierarchyCalc, boolean isLeaf) {
		super(exp, hierarchyCalc);
		this.isLeaf = isLeaf;
	}

	/**
	 * Records the scope's needs and keeps this calc: the rewrites of the superclass would drop
	 * the leaf filter.
	 */
	@Override
	public Calc optimize(Scope scope, Evaluator evaluator) throws OlapException {
		// super.optimize is not called, so the hierarchy child is not optimized here.
		this.needHierarchize = scope.getNeedHierarchize();
		this.needNonEmpty = scope.isNeedNonEmpty();
		return this;
	}

	@Override
	public IMemberList evaluateMemberList(Evaluator evaluator) throws OlapException {
		IMemberList members = super.evaluateMemberList(evaluator);
		// A new list, so the one from the superclass is not changed.
		IMemberList result = ListFactoryFactory.getListFactory().createMemberList();
		Iterator iter = members.iterator();
		while (iter.hasNext()) {
			// The superclass list must hold only Member objects, or this cast throws.
			Member m = (Member) iter.next();
			// A hierarchy with no member matching isLeaf gives an empty list.
			if (m.isLeaf() == isLeaf) {
				result.add(m);
			}
		}
		return result;
	}
}
