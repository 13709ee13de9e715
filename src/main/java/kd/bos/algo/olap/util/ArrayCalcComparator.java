/*
 * Base for member-tuple comparators that also keep an Evaluator and Calc for subclasses to compute
 * values with.
 */
package kd.bos.algo.olap.util;

import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.calc.Calc;

public abstract class ArrayCalcComparator extends ArrayComparator {
	Evaluator evaluator;
	Calc calc;
	
	ArrayCalcComparator(Evaluator evaluator,Calc calc,int arity){
		super(arity);
		this.evaluator=evaluator;
		this.calc=calc;
	}
}
