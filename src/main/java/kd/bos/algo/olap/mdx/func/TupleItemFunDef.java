/*
 * Implements Tuple.Item(index), which returns one member of a tuple by zero-based position. Type
 * inference can name the exact member type when the index is a numeric literal, and it falls back
 * to a member type with no hierarchy otherwise. At run time an in-range index returns that member.
 * An out-of-range index or a null tuple returns the null member of the inferred hierarchy, or Java
 * null when no hierarchy was inferred.
 */
package kd.bos.algo.olap.mdx.func;

import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.ExpResolver;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.Literal;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.IntegerCalc;
import kd.bos.algo.olap.mdx.calc.TupleCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberCalc;
import kd.bos.algo.olap.mdx.type.MemberType;
import kd.bos.algo.olap.mdx.type.TupleType;
import kd.bos.algo.olap.mdx.type.Type;

/**
 * Definition of <code>&lt;Tuple&gt;.Item(&lt;Index&gt;)</code>.
 */
public class TupleItemFunDef extends FunDefBase {
	/**
	 * A single shared instance; the constructor is private, so every use of Item goes through it.
	 */
	static final TupleItemFunDef instance = new TupleItemFunDef();

	private TupleItemFunDef() {
		super("Item", "<Tuple>.Item(<Index>)", "Returns a member from a tuple by zero-based index.", "mmtn");
	}

	/**
	 * With a literal index the member type of that position is known; otherwise the hierarchy is
	 * unknown.
	 */
	@Override
	public Type getResultType(ExpResolver resolver, Exp[] args) throws OlapException {
		Type type = args[0].getType();
		// Only a literal number is read at resolve time. For example, ([Time].[2020],
		// [Measures].[Sales]).Item(1) types as the Sales member's type, while an index computed at
		// run time cannot be checked here.
		if (type instanceof TupleType && args[1] instanceof Literal && ((Literal) args[1]).getValueObject() instanceof Number) {
			Type[] elementTypes = ((TupleType) type).elementTypes;
			int index = ((Literal) args[1]).intValue();
			if (index >= 0 && index < elementTypes.length) {
				return elementTypes[index];
			}
		}
		// A member type with hierarchy, level and member all null. With this type, the
		// out-of-range path in evaluateMember returns Java null.
		return new MemberType(null, null, null);
	}

	@Override
	public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
		final TupleCalc tupleCalc = compiler.compileTuple(call.getArg(0));
		final IntegerCalc indexCalc = compiler.compileInteger(call.getArg(1));
		return new AbstractMemberCalc(call, new Calc[] { tupleCalc, indexCalc }) {
			@Override
			public Member evaluateMember(Evaluator evaluator) throws OlapException {
				Member[] tuple = tupleCalc.evaluateTuple(evaluator);
				int index = indexCalc.evaluateInteger(evaluator);
				// A null tuple, a negative index, or an index equal to or beyond the length all
				// fall through. For a two-member tuple, index 2 takes the fallback.
				if (tuple != null && index >= 0 && index < tuple.length) {
					return tuple[index];
				}
				// Out of range: the null member of the result's hierarchy, or Java null when the
				// hierarchy is not known.
				Hierarchy hierarchy = getType().getHierarchy();
				return hierarchy == null ? null : hierarchy.getNullMember();
			}
		};
	}
}
