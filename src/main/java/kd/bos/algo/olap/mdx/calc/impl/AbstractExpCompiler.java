package kd.bos.algo.olap.mdx.calc.impl;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.ExpResolver;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.DimensionCalc;
import kd.bos.algo.olap.mdx.calc.DummyExp;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.HierarchyCalc;
import kd.bos.algo.olap.mdx.calc.LevelCalc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.StringCalc;
import kd.bos.algo.olap.mdx.calc.TupleCalc;
import kd.bos.algo.olap.mdx.calc.impl.extend.DefaultHierarchyCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.SetCalc;
import kd.bos.algo.olap.mdx.type.DimensionType;
import kd.bos.algo.olap.mdx.type.HierarchyType;
import kd.bos.algo.olap.mdx.type.MemberType;
import kd.bos.algo.olap.mdx.type.SetType;
import kd.bos.algo.olap.mdx.type.TupleType;
import kd.bos.algo.olap.mdx.type.Type;
import kd.bos.algo.olap.mdx.type.TypeUtil;

/**
 * Compiles resolved expressions and converts between the element kinds: a dimension or hierarchy
 * stands for its current member, a member for a one-member tuple, and a member or tuple for a set
 * of one. The numeric and boolean conversions are left to subclasses.
 */
public abstract class AbstractExpCompiler implements ExpCompiler {
	private final ExpResolver resolver;

	public AbstractExpCompiler(ExpResolver resolver) {
		this.resolver = resolver;
	}

	public ExpResolver getResolver() {
		return resolver;
	}

	public Calc compile(Exp exp) throws OlapException {
		// The expression's own compile picks the calc kind; the typed methods below only convert
		// or cast its result.
		return exp.compile(this);
	}

	/**
	 * A member or tuple used as a value yields the value of the cell it points at; anything else
	 * compiles as it is. Both values of specific give the same calc.
	 */
	public Calc compileScalar(Exp exp, boolean specific) throws OlapException {
		Type type = exp.getType();
		if (type instanceof MemberType) {
			// compileMember also accepts a dimension or hierarchy, so those give the cell at their
			// current member.
			return new MemberValueCalc(exp, new MemberCalc[] { compileMember(exp) });
		} else if (type instanceof TupleType) {
			// A tuple yields the cell at all of its members together.
			return new TupleValueCalc(exp, compileTuple(exp));
		}
		return compile(exp);
	}

	/**
	 * A dimension or hierarchy stands for the current member of its dimension.
	 */
	public MemberCalc compileMember(Exp exp) throws OlapException {
		Type type = exp.getType();
		if (type instanceof HierarchyType || type instanceof DimensionType) {
			// Only the dimension is kept, so the calc's type names the dimension's default
			// hierarchy even for another hierarchy. type.getHierarchy() must be non-null here, or
			// this throws NullPointerException.
			return new DimensionCurrentMemberCalc(type.getHierarchy().getDimension());
		}
		// Any other type must compile to a MemberCalc, or the cast throws ClassCastException.
		return (MemberCalc) compile(exp);
	}

	public LevelCalc compileLevel(Exp exp) throws OlapException {
		return (LevelCalc) compile(exp);
	}

	/**
	 * A dimension stands for its default hierarchy.
	 */
	public HierarchyCalc compileHierarchy(Exp exp) throws OlapException {
		if (exp.getType() instanceof DimensionType) {
			// compileDimension casts, so the expression must compile to a DimensionCalc.
			return new DefaultHierarchyCalc(exp, compileDimension(exp));
		}
		return (HierarchyCalc) compile(exp);
	}

	public DimensionCalc compileDimension(Exp exp) throws OlapException {
		return (DimensionCalc) compile(exp);
	}

	/**
	 * A calc that is not a string calc is adapted: null stays null, any other value becomes its
	 * String.valueOf text.
	 */
	public StringCalc compileString(Exp exp) throws OlapException {
		// compileScalar runs first, so a member or tuple gives the text of its cell value, not of
		// the member itself.
		final Calc calc = compileScalar(exp, false);
		if (calc instanceof StringCalc) {
			return (StringCalc) calc;
		}
		return new AbstractStringCalc(exp, new Calc[] { calc }) {
			public String evaluateString(Evaluator evaluator) throws OlapException {
				Object o = calc.evaluate(evaluator);
				// An Integer 5 gives "5"; null stays null instead of becoming "null" as
				// String.valueOf would make it.
				return o == null ? null : String.valueOf(o);
			}
		};
	}

	/**
	 * A single member or tuple becomes a set holding just that element.
	 */
	public ListCalc compileList(Exp exp) throws OlapException {
		Type type = exp.getType();
		if (type instanceof SetType) {
			return (ListCalc) compile(exp);
		}
		// Anything that could not be a member is compiled as a tuple, and that compile must yield
		// a TupleCalc.
		Calc calc = TypeUtil.couldBeMember(type) ? compileMember(exp) : compileTuple(exp);
		// The set's element type is that of the single calc, so a member gives a set of members.
		return new SetCalc(new DummyExp(new SetType(calc.getType())), new Calc[] { calc });
	}

	/**
	 * A member, or what stands for one, becomes a tuple of one.
	 */
	public TupleCalc compileTuple(Exp exp) throws OlapException {
		if (TypeUtil.couldBeMember(exp.getType())) {
			final MemberCalc memberCalc = compileMember(exp);
			Type tupleType = new TupleType(new Type[] { memberCalc.getType() });
			return new AbstractTupleCalc(new DummyExp(tupleType), new Calc[] { memberCalc }) {
				public Member[] evaluateTuple(Evaluator evaluator) throws OlapException {
					// Evaluated on every call; a null member gives a one-element array holding
					// null.
					return new Member[] { memberCalc.evaluateMember(evaluator) };
				}
			};
		}
		// A tuple expression must compile to a TupleCalc, or the cast throws ClassCastException.
		return (TupleCalc) compile(exp);
	}
}
