package kd.bos.algo.olap.mdx.calc;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.ExpResolver;

/**
 * Turns resolved expressions into calcs of the type the caller asks for.
 */
public interface ExpCompiler {
	ExpResolver getResolver();

	/**
	 * Compiles the expression as it is, with no conversion.
	 */
	Calc compile(Exp exp) throws OlapException;

	/**
	 * Compiles an expression used as a value: a member or tuple yields the value of the cell it
	 * points at.
	 */
	Calc compileScalar(Exp exp, boolean specific) throws OlapException;

	/**
	 * Each typed method returns a calc of that kind. AbstractExpCompiler converts some kinds and
	 * casts the rest, so an expression of another kind throws ClassCastException there.
	 */
	MemberCalc compileMember(Exp exp) throws OlapException;

	LevelCalc compileLevel(Exp exp) throws OlapException;

	HierarchyCalc compileHierarchy(Exp exp) throws OlapException;

	DimensionCalc compileDimension(Exp exp) throws OlapException;

	IntegerCalc compileInteger(Exp exp) throws OlapException;

	DoubleCalc compileDouble(Exp exp) throws OlapException;

	BigDecimalCalc compileBigDecimal(Exp exp) throws OlapException;

	StringCalc compileString(Exp exp) throws OlapException;

	BooleanCalc compileBoolean(Exp exp) throws OlapException;

	/**
	 * A single member or tuple may be given here; AbstractExpCompiler makes it a set of one.
	 */
	ListCalc compileList(Exp exp) throws OlapException;

	TupleCalc compileTuple(Exp exp) throws OlapException;
}
