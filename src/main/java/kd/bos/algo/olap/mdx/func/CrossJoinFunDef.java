package kd.bos.algo.olap.mdx.func;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.ExpResolver;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.FuncResolver;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.impl.func.CrossjoinCalc;
import kd.bos.algo.olap.mdx.type.SetType;
import kd.bos.algo.olap.mdx.type.TupleType;
import kd.bos.algo.olap.mdx.type.Type;
import kd.bos.algo.olap.mdx.type.TypeUtil;

/**
 * Definition of <code>Crossjoin(&lt;Set1&gt;, &lt;Set2&gt;)</code> and of the <code>*</code>
 * operator on sets; a member operand joins as a set of one.
 */
public class CrossJoinFunDef extends FunDefBase {

	public CrossJoinFunDef(FuncResolver resolver, int returnCategory, int[] argCategorys) {
		super(resolver, returnCategory, argCategorys);
	}

	/**
	 * A set of tuples whose element types are those of the operands, flattened: joining a set of
	 * (A, B) with a set of C gives a set of (A, B, C).
	 */
	@Override
	public Type getResultType(ExpResolver resolver, Exp[] args) throws OlapException {
		List<Type> types = new ArrayList<Type>();
		for (int i = 0; i < args.length; i++) {
			// A set operand contributes its element type; a member operand contributes its own
			// type.
			Type type = TypeUtil.stripSetType(args[i].getType());
			// Tuple operands are flattened, so joining (A, B) with C gives (A, B, C) rather than
			// ((A, B), C).
			if (type instanceof TupleType) {
				Type[] elementTypes = ((TupleType) type).elementTypes;
				for (int j = 0; j < elementTypes.length; j++) {
					types.add(elementTypes[j]);
				}
			} else {
				types.add(type);
			}
		}
		// Two member operands give a set of two-member tuples.
		return new SetType(new TupleType(types.toArray(new Type[types.size()])));
	}

	@Override
	public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
		int[] argCategorys = getArgCategorys();
		// Category 6 is a member operand, compiled as a single member; any other category is
		// compiled as a list. CrossjoinCalc takes either kind on each side.
		Calc calc0 = argCategorys[0] == 6 ? compiler.compileMember(call.getArg(0)) : compiler.compileList(call.getArg(0));
		Calc calc1 = argCategorys[1] == 6 ? compiler.compileMember(call.getArg(1)) : compiler.compileList(call.getArg(1));
		return new CrossjoinCalc(call, calc0, calc1);
	}
}
