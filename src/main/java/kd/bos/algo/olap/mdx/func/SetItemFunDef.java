package kd.bos.algo.olap.mdx.func;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.ExpResolver;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.IntegerCalc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.ItemMemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.ItemTupleCalc;
import kd.bos.algo.olap.mdx.type.TupleType;
import kd.bos.algo.olap.mdx.type.Type;
import kd.bos.algo.olap.mdx.type.TypeUtil;

/**
 * Definition of <code>&lt;Set&gt;.Item(&lt;Index&gt;)</code>. It is registered with the member
 * category; a call on a set of tuples is bound to a twin definition of the tuple category, so the
 * call's category matches its type.
 */
public class SetItemFunDef extends FunDefBase {
	/**
	 * The registered definition, of the member category.
	 */
	static final SetItemFunDef instance = new SetItemFunDef("mmxn");
	/**
	 * The twin for sets of tuples; it differs only in its flags and is reached only through
	 * resolveCall.
	 */
	private static final SetItemFunDef tupleInstance = new SetItemFunDef("mtxn");

	private SetItemFunDef(String flags) {
		super("Item", "<Set>.Item(<Index>)", "Returns a tuple from a set by zero-based index.", flags);
	}

	@Override
	public FunCall resolveCall(ExpResolver resolver, FunCall call) throws OlapException {
		// Only the registered instance redirects, so the twin resolves through super and never
		// loops back here.
		if (this == instance && elementType(call.getArg(0)) instanceof TupleType) {
			return tupleInstance.resolveCall(resolver, call);
		}
		return super.resolveCall(resolver, call);
	}

	/**
	 * The type of the set's elements: a member type or a tuple type.
	 */
	@Override
	public Type getResultType(ExpResolver resolver, Exp[] args) throws OlapException {
		// The result type is the set's element type: a member for a member set, a tuple for a
		// tuple set.
		return elementType(args[0]);
	}

	private static Type elementType(Exp set) {
		return TypeUtil.stripSetType(set.getType());
	}

	@Override
	public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
		ListCalc listCalc = compiler.compileList(call.getArg(0));
		IntegerCalc indexCalc = compiler.compileInteger(call.getArg(1));
		// The same element-type test as in resolveCall picks the calc, so the calc matches the
		// bound category.
		if (elementType(call.getArg(0)) instanceof TupleType) {
			return new ItemTupleCalc(call, listCalc, indexCalc);
		}
		return new ItemMemberCalc(call, listCalc, indexCalc);
	}
}
