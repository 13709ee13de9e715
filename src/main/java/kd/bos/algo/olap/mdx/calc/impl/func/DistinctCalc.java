/*
 * Removes repeated elements from a set while keeping the first occurrence of each in its original
 * order. Each element is wrapped in MemberDistinctHelper and added to a HashSet, and only elements
 * whose wrapper was not yet present are copied to the result. The result kind follows the input: a
 * member list in gives a member list out, otherwise an array list.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import java.util.HashSet;
import java.util.Iterator;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.collection.ListFactoryFactory;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractListCalc;
import kd.bos.algo.olap.mdx.func.MemberDistinctHelper;

 public class DistinctCalc extends AbstractListCalc{

 	ListCalc listCalc;
 	
 	public DistinctCalc(Exp exp,ListCalc listCalc) {
 		super(exp,new Calc[]{listCalc});
 		this.listCalc=listCalc;
 	}
 	

 	public IList evaluateList(Evaluator evaluator)throws OlapException {
 		IList list=listCalc.evaluateList(evaluator);
 		// Sized to the input so the set need not grow during the scan.
 		HashSet hashSet=new HashSet(list.size());
 		Iterator iter=list.iterator();
 		IList result = null;
 		if(list instanceof IMemberList){
 			result=ListFactoryFactory.getListFactory().createMemberList();
 		} else {
 			result=ListFactoryFactory.getListFactory().createArrayList();
 		}
 		while(iter.hasNext()){
 			Object element=iter.next();
 			MemberDistinctHelper lookupObj=new MemberDistinctHelper(element);
 			// Example: input A, B, A, C gives A, B, C.
 			if(hashSet.add(lookupObj)){
 				result.add(element);
 			}
 		}
 		return result;
 	} 
 }
