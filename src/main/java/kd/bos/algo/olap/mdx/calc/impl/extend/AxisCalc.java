/*
 * Wraps one list calc for an axis. Optimization puts the optimized inner calc back into the field
 * and returns it instead of this wrapper. evaluateList forwards to whatever calc the field holds
 * at that time.
 */
package kd.bos.algo.olap.mdx.calc.impl.extend;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.Scope;
import kd.bos.algo.olap.mdx.calc.impl.AbstractListCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.SetCalc;

public class AxisCalc extends AbstractListCalc {

	Calc calc;

	public AxisCalc(Exp exp, ListCalc calc) {
		super(exp, new Calc[] { calc });
		this.calc = calc;
	}
	
	public Calc optimize(Scope scope, Evaluator evaluator)
			throws OlapException {
		if(calc instanceof SetCalc) {
			// A SetCalc is first reduced by trip, and the general optimize then runs on that
			// result.
			calc = (ListCalc) ((SetCalc) calc).trip(scope.push(calc));
		}
		calc = calc.optimize(scope.push(calc), evaluator);
		return calc;
	}

	public IList evaluateList(Evaluator evaluator) throws OlapException {

		return ((ListCalc) calc).evaluateList(evaluator);
	}


}
