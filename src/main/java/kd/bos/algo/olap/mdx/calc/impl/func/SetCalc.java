/*
 * Builds an MDX set from several argument expressions, each compiled to a list, member or tuple
 * calc according to its type. With exactly two children, evaluation unions them with
 * createUnionList, wrapping any single value in a one-element list first. With any other count, it
 * copies list results in whole and adds other values one at a time. trip and optimize flatten
 * nested sets; optimize also absorbs the element after a leading nested set and re-optimizes until
 * no folding applies.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.collection.ListFactoryFactory;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.CalcUtil;
import kd.bos.algo.olap.mdx.calc.DummyExp;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.Scope;
import kd.bos.algo.olap.mdx.calc.TupleCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractListCalc;
import kd.bos.algo.olap.mdx.type.SetType;
import kd.bos.algo.olap.mdx.type.Type;
import kd.bos.algo.olap.mdx.type.TypeUtil;

public class SetCalc extends AbstractListCalc {
	public SetCalc(Exp exp, Exp[] args, ExpCompiler compiler)
			throws OlapException {
		// The parent receives no child array here; the compiled children are stored in calcs
		// afterwards, because compiling needs the argument types and the compiler.
		super(exp, null);
		this.calcs = compileSelf(args, compiler);
	}

	public SetCalc(Exp exp, Calc[] calcs) {
		super(exp, calcs);
		this.calcs = calcs;
	}

	private Calc[] compileSelf(Exp[] args, ExpCompiler compiler) throws OlapException {
		Calc[] calcs = new Calc[args.length];
		for(int i=0;i<args.length;i++){
			calcs[i] = createCalc(args[i],compiler);
		}
		return calcs;
	}
	private Calc createCalc(Exp arg, ExpCompiler compiler) throws OlapException {
		// The set check comes first, so a set-typed argument always becomes a list calc; anything
		// that could be a member becomes a member calc, and the rest are compiled as tuples.
		Type type = arg.getType();
		if (type instanceof SetType) {
			return compiler.compileList(arg);
		} else if (TypeUtil.couldBeMember(type)) {
			return compiler.compileMember(arg);
		} else {
			return compiler.compileTuple(arg);
		}
	}
	public IList evaluateList(Evaluator evaluator) throws OlapException {
		if (calcs.length == 2) {
			// The two-child path evaluates both sides as plain objects; for {m, S}, m is wrapped
			// as a one-element list and then unioned with the list S.
			IList left = toList(evaluator, calcs[0].evaluate(evaluator));
			IList right = toList(evaluator, calcs[1].evaluate(evaluator));
			return ListFactoryFactory.getListFactory().createUnionList(left, right);
		} else {
			// With zero children the result is an empty array list; with one or three or more,
			// list children are appended whole and members or tuples singly.
			IList result = ListFactoryFactory.getListFactory().createArrayList();
			for (int i = 0; i < calcs.length; i++) {
				if (calcs[i] instanceof ListCalc) {
					IList list = ((ListCalc) calcs[i]).evaluateList(evaluator);
					result.addList(list);
				} else {
					result.add(calcs[i].evaluate(evaluator));
				}
			}
			return result;
		}
	}
	private IList toList(Evaluator evaluator, Object obj) {
		if (obj instanceof IList) {
			return (IList) obj;
		}
		IList result = ListFactoryFactory.getListFactory().createArrayList(1);
		result.add(obj);
		return result;
	}
	
	public Calc trip(Scope scope) {
		// Walks down while the current calc has exactly one child: a nested SetCalc child is
		// entered, any other list child is returned at once, and a non-list child stops the walk;
		// e.g. Set(Set(X)) with X a non-set list returns X.
		Calc calc = this;
		
		while(calc.getCalcs().length==1){
			Calc inner = calc.getCalcs()[0];
			if(inner instanceof ListCalc){
				if(inner instanceof SetCalc){
					calc = inner;
					continue;
				}
				return inner;
			}
			break;
		}
		return calc;
	}
	public Calc optimize(Scope scope,Evaluator evaluator) throws OlapException{
		if(calcs.length==0) return this;
		for(int i=0;i<calcs.length;i++){
			calcs[i] = calcs[i].optimize(scope,evaluator);
		}
		// A set holding just one list is replaced by that list.
		if(calcs.length==1 && (calcs[0] instanceof ListCalc)) return calcs[0];
		// fold the second element into a leading nested set, then optimize again
		if((calcs[0] instanceof SetCalc)){
			Type type = calcs[0].getType();
			// Example: Set(Set(a,b), m, c) becomes Set(Set(a,b,m), c), one element shorter, and is
			// optimized again until the leading element is no longer followed by a member, tuple
			// or set.
			if((calcs[1] instanceof MemberCalc) ||(calcs[1] instanceof TupleCalc)){
				Calc[] c0s = calcs[0].getCalcs();
				Calc[] c1s = new Calc[c0s.length+1];
				System.arraycopy(c0s, 0, c1s, 0, c0s.length);
				c1s[c1s.length-1] = calcs[1];
				Calc newCalc = new SetCalc(new DummyExp(type), c1s);
				Calc[] newCalcs = new Calc[this.calcs.length-1];
				newCalcs[0] = newCalc;
				System.arraycopy(calcs, 2, newCalcs, 1, calcs.length - 2);
				return new SetCalc(new DummyExp(type), newCalcs).optimize(scope, evaluator);
			}else if((calcs[1] instanceof SetCalc)){
				// Both nested sets' children are merged by CalcUtil.makeCalcs into one set that
				// replaces the first two elements.
				Calc[] newCalcs = CalcUtil.makeCalcs(calcs[0].getCalcs(), calcs[1].getCalcs());
				Calc newCalc2 = new SetCalc(new DummyExp(type), newCalcs);
				Calc[] newCalcs2 = new Calc[this.calcs.length-1];
				newCalcs2[0] = newCalc2;
				System.arraycopy(calcs, 2, newCalcs2, 1, calcs.length - 2);
				return new SetCalc(new DummyExp(type), newCalcs2).optimize(scope, evaluator);
			}
		}
		return this;
	}
	/**
	 * Accepts the same three kinds that createCalc produces: lists, members and tuples.
	 */
	public boolean isUnionCompatible(Calc calc) {
		return (calc instanceof ListCalc) || (calc instanceof MemberCalc) ||
		    (calc instanceof TupleCalc);
	}


}
