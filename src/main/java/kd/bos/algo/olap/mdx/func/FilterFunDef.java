/*
 * Compiles Filter into a list calc. At evaluation it computes the input set, makes an empty result
 * list of the same kind, and tests the condition with each element as context. The elements that
 * pass are kept in their input order.
 */
package kd.bos.algo.olap.mdx.func;

import java.util.Iterator;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.collection.IListFactory;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.collection.ListFactoryFactory;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.calc.BooleanCalc;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractListCalc;

/**
 * Definition of the <code>Filter(&lt;Set&gt;, &lt;Search Condition&gt;)</code> function.
 */
public class FilterFunDef extends FunDefBase {
	/**
	 * The constructor is private, so this single instance is what gets registered.
	 */
	static final FilterFunDef instance = new FilterFunDef();

	private FilterFunDef() {
		// "fxxb" decodes as a function returning a set, taking a set and a logical condition.
		super("Filter", "Filter(<Set>, <Search Condition>)", "Returns the set resulting from filtering a set based on a search condition.", "fxxb");
	}

	@Override
	public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
		final ListCalc listCalc = compiler.compileList(call.getArg(0));
		final BooleanCalc conditionCalc = compiler.compileBoolean(call.getArg(1));
		return new AbstractListCalc(call, new Calc[] { listCalc, conditionCalc }) {
			@Override
			public IList evaluateList(Evaluator evaluator) throws OlapException {
				IList list = listCalc.evaluateList(evaluator);
				IListFactory factory = ListFactoryFactory.getListFactory();
				// A member list stays a member list; tuples and other lists go into an array list,
				// as in FuncUtil2.newListLike. An empty input gives an empty result.
				IList result = list instanceof IMemberList ? factory.createMemberList() : factory.createArrayList();
				// The condition is tested with each element (member or tuple) as context, on an
				// evaluator of its own, so the caller's context is left as it was.
				Evaluator evaluator2 = evaluator.push();
				for (Iterator it = list.iterator(); it.hasNext();) {
					Object element = it.next();
					// Each element replaces the previous element's context on evaluator2, so no
					// test sees the one before it.
					evaluator2.setContext(element);
					if (conditionCalc.evaluateBoolean(evaluator2)) {
						// Elements that appear more than once in the input are kept each time they
						// pass.
						result.add(element);
					}
				}
				return result;
			}
		};
	}
}
