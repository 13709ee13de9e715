package kd.bos.algo.olap.mdx;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;

/**
 * Definition of a function -- builtin or user-defined; can compile itself to a calculated expression.
 */
public interface FunDef {

    // ~ Instance methods ======================================================

    /**
     * The syntactic type of this function.
     */
    public Syntax getSyntax();

    /**
     * The name of this function.
     */
    public String getName();

    /**
     * Returns a human-readable description of the function.
     */
    public String getDescription();

    /**
     * The category of this function. 'dimension',
     * 'hierarchy', 'level', 'member', 'numeric', 'logical', 'string'
     */
    public int getReturnCategory();

    /**
     * ArgumentCategory for arguments.
     */
    public int[] getArgCategorys();

    /**
     * Returns a partially resolved FunCall to the actual one.
     * 
     * @param expResolver
     * @param funcall
     * @throws OlapException 
     */
    public FunCall resolveCall(ExpResolver expResolver, FunCall funcall)
            throws OlapException;

    /**
     * Creates a calculation for the function.This method is called only
     * when the MDX expression is going to be evaluated (there is no need
     * compile an expression which will remain unused).
     * 
     * @param funcall
     * @param compiler
     * @throws OlapException 
     */
    public Calc compileCall(FunCall funcall, ExpCompiler compiler)
            throws OlapException;

    /**
     * Writes an MDX representation of the function call to a string
     * builder.
     * 
     * @param args
     * @param builder
     */
    public void unparse(Exp[] args, StringBuilder builder);

    /**
     * Returns whether the result of this function may be kept in the fact cache; the interface
     * itself places no rule on which answer a definition gives.
     */
    public boolean shouldCacheFact();

}
