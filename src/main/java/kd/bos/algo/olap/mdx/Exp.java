package kd.bos.algo.olap.mdx;

import java.io.Serializable;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.type.Type;

/**
 * Expression in the parse tree.
 */
public interface Exp extends Serializable {
    /**
     * Returns the MDX source code of this expression.
     */
    String toMdx();

    /**
     * Formula.clone relies on this to copy the expression tree it owns.
     */
    Object clone();

    /**
     * Returns the category of this expression.
     */
    int getCategory();

    /**
     * Returns the type of this expression.
     */
    Type getType();

    public boolean isSet();

    public boolean isMember();

    public boolean isElement();
    
    public boolean isEmptySet();

    /**
     * Resolves an expression to create usable expression.
     */
    Exp resolve(ExpResolver resolver) throws OlapException;

    /**
     * Returns whether this expression depends upon (that is, has a different
     * value for) a given dimension.
     */
    boolean dependsOn(Dimension dimension);

    /**
     * Outputs description of expression into a StringBuilder.
     *
     * @param sb Buffer
     */
    void unparse(StringBuilder sb);

    /**
     * Turns the resolved expression into a Calc for evaluation; it is meant to be called after
     * resolve.
     */
    Calc compile(ExpCompiler compiler) throws OlapException;
}
