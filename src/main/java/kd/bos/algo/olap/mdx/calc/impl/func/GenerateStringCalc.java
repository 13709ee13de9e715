/*
 * Builds one string by evaluating a string expression once for each element of a set, with that
 * element set as context on a pushed evaluator, and joining the pieces with a delimiter. The
 * delimiter is evaluated once in the caller's context, and a missing delimiter expression joins
 * the pieces with nothing between them.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import java.util.Iterator;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.StringCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractStringCalc;
import kd.bos.algo.olap.mdx.type.SetType;
import kd.bos.algo.olap.mdx.type.TupleType;

 public class GenerateStringCalc extends AbstractStringCalc {

 	ListCalc listCalc;
 	StringCalc stringCalc;
 	StringCalc delCalc;
 	
 	public GenerateStringCalc(Exp exp, ListCalc listCalc, StringCalc stringCalc, StringCalc delCalc) {
 		super(exp, new Calc[]{listCalc,stringCalc,delCalc});
 		this.listCalc=listCalc;
 		this.stringCalc=stringCalc;
 		this.delCalc=delCalc;
 	}

 	public String evaluateString(Evaluator evaluator) throws OlapException {
 		// The declared element type decides whether each element is cast to Member[] or to Member
 		// below.
 		boolean tuple = ((SetType)listCalc.getType()).getElementType() instanceof TupleType;
 		IList list = listCalc.evaluateList(evaluator);
 		Evaluator evaluator2=evaluator.push();
 		String del = delCalc==null?"":delCalc.evaluateString(evaluator);
 		StringBuilder buffer = new StringBuilder();
 		Iterator iter = list.iterator();
 		// The delimiter goes only between pieces: elements giving a, b and c with delimiter ","
 		// produce a,b,c, and an empty set gives an empty string.
 		boolean first=true;
 		while (iter.hasNext()){
 			if(tuple)
 				evaluator2.setContext((Member[])iter.next());
 			else
 				evaluator2.setContext((Member)iter.next());
 			
 			String s =stringCalc.evaluateString(evaluator2);
 			if(!first) buffer.append(del);
 			buffer.append(s);
 			first = false;
 		}
 		return buffer.toString();
 	}
 }
