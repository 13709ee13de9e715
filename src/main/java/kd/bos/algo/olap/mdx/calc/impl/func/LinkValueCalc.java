/*
 * Reads a number through a named LinkCellReader held by the evaluation context. The first child
 * calc gives the link name and the second gives a comma-separated list of override member names.
 * Both are passed to the reader together with the evaluator's current members.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.impl.EvaluateContext;
import kd.bos.algo.olap.impl.LinkCellReader;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractNumberCalc;

public class LinkValueCalc extends AbstractNumberCalc {

	public LinkValueCalc(Exp exp, Calc[] calcs) {
		super(exp, calcs);
	}

	@Override
	public Number evaluateNumber(Evaluator evaluator) throws OlapException {
		String linkName = (String) calcs[0].evaluate(evaluator);
		String membersStr = (String) calcs[1].evaluate(evaluator);

		// Each comma-separated entry is trimmed, so "a, b" becomes "a" and "b". The second calc
		// must yield a non-null String, or split throws a NullPointerException.
		String[] overideMembers = membersStr.split(",");
		for (int i = 0; i < overideMembers.length; i++)
			overideMembers[i] = overideMembers[i].trim();
		EvaluateContext context = evaluator.getContext();
		LinkCellReader linkCellReader = context.getLinkCellReader(linkName);
		// The reader's result is cast to Number, so it must be a Number or null.
		return (Number) linkCellReader.get(evaluator.getCurrentMembers(), overideMembers);
	}

}
