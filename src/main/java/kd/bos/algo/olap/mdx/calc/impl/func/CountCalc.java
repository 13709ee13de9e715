/*
 * Counts the items of a set through FuncUtil2.count, with includeEmpty passed through. During
 * optimization, a count over LevelMembersCalc with includeEmpty set is replaced by
 * LevelMemberCountCalc built from the same level calc. Every other case gets the default
 * optimization.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.DummyExp;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.Scope;
import kd.bos.algo.olap.mdx.calc.impl.AbstractIntegerCalc;
import kd.bos.algo.olap.mdx.func.FuncUtil2;

public class CountCalc extends AbstractIntegerCalc {


	ListCalc listCalc;
	boolean includeEmpty;

	public CountCalc(Exp exp, ListCalc listCalc,boolean includeEmpty) {
		super(exp, new Calc[] { listCalc });
		this.listCalc = listCalc;
		this.includeEmpty = includeEmpty;
	}

	/**
	 * Count over a level's members, empty ones included, becomes a direct level member count.
	 */
	public Calc optimize(Scope scope, Evaluator evaluator) throws OlapException {
		// counting a level's members needs no member list
		if(this.includeEmpty && this.listCalc instanceof  LevelMembersCalc){
			// The replacement carries a DummyExp of this calc's type, so the optimized tree keeps
			// the same result type.
			return new LevelMemberCountCalc(new DummyExp(getType()),((LevelMembersCalc) listCalc).levelCalc);
		}
		return super.optimize(scope, evaluator);

	}
	
	public int evaluateInteger(Evaluator evaluator) throws OlapException {

		IList list = this.listCalc.evaluateList(evaluator);
		// The cast requires FuncUtil2.count to return an Integer for these arguments.
		Integer i = (Integer) FuncUtil2.count(evaluator, list,includeEmpty);
		return i.intValue();

	}

}
