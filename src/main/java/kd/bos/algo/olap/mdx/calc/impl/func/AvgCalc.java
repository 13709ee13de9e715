/*
 * Averages a value expression over a set. The set is evaluated first, then FuncUtil2.avg receives
 * a pushed evaluator, the list, the value calc and includeEmpty.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractCalc;
import kd.bos.algo.olap.mdx.func.FuncUtil2;

/**
 * Calc evaluates calc <code>Avg(set, exp)</code>.
 * 
 */
public class AvgCalc extends AbstractCalc {

	

	ListCalc listCalc;
	Calc valueCalc;
	
	/**
	 * This flag stays false unless the four-argument constructor sets it, and it is passed
	 * unchanged to FuncUtil2.avg.
	 */
	private boolean includeEmpty;

	public AvgCalc(Exp exp, ListCalc listCalc, Calc valueCalc) {
		super(exp);
		this.listCalc = listCalc;
		this.valueCalc = valueCalc;
	}
	
	public AvgCalc(Exp exp, ListCalc listCalc, Calc valueCalc,boolean includeEmpty) {
		super(exp);
		this.listCalc = listCalc;
		this.valueCalc = valueCalc;
		this.includeEmpty = includeEmpty;
	}

	public Object evaluate(Evaluator evaluator) throws OlapException {

		IList memberList = this.listCalc.evaluateList(evaluator);
		return FuncUtil2.avg(evaluator.push(), memberList,includeEmpty, valueCalc);
	}

	/**
	 * The child calcs are reported here because both constructors pass none to super.
	 */
	public Calc[] getCalcs() {
		return new Calc[] { this.listCalc, this.valueCalc };
	}

}
