package kd.bos.algo.olap.mdx;

import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.impl.EvaluateContext;

/**
 * Manages context information while MDX query is being evaluated.
 * Supports {@link #evaluateCurrent()}, which evaluates an expression
 * against the evaluator's current state.
 */
public interface Evaluator{
	
    /**
     * Every push must be matched by a pop, so the context stack returns to its earlier depth.
     */
    EvaluateContext getContext();
	
    /**
     * Returns the current cube.
     */
    Cube getCube();

    /**
     * Changes the context to the value indicated; caller must call
     * {@link #pop}. Some of the members may be null.
     */
    Evaluator push(Member[] members) throws OlapException;

    /**
     * Pushes a new context; caller must call {@link #pop}.
     */
    Evaluator push() throws OlapException;
    
    /**
     * Changes the context to the value indicated; caller must call
     * {@link #pop}.
     */
    Evaluator push(Member member) throws OlapException;
    
    /**
     * Pops the context.
     */
    Evaluator pop() throws OlapException;
    
    /**
     * Changes the context to the member indicated.
     */
    Member setContext(Member member) throws OlapException;

    /**
     * Changes the context to the values indicated.
     * Some items may be null.
     */
    void setContext(Member[] members) throws OlapException;
    
    /**
     * Changes the context to the value indicated.
     */
    void setContext(Object value) throws OlapException;
    
    /**
     * Returns the context of a dimension.
     */
    Member getContext(Dimension dimension) throws OlapException;

    /**
     * Evaluates the expression in the current context.
     */
    Object evaluateCurrent() throws OlapException;
    
    /**
     * Returns the depth of the context stack.
     */
    int getDepth() throws OlapException;

    /**
     * Returns the previous evaluator.
     */
    Evaluator getParent() throws OlapException;

    /**
     * Returns the SchemaReader used to read from cubes, dimensions, etc.
     */
    SchemaReader getSchemaReader() throws OlapException;

    /**
     * Returns previously computed value of an expression in this context
     */
    Object getCachedResult(Exp exp) throws OlapException;

    /**
     * Store the value of an expression in this context, so it can be
     * retrieved in the future by {@link #getCachedResult}.
     */
    void setCachedResult(Exp exp, Object result) throws OlapException;

    /**
     * Returns whether NON EMPTY has been specified.
     */
    boolean isNonEmpty();
    
    /**
     * Specifies whether NON EMPTY has been specified.
     */
    void setNonEmpty(boolean nonEmpty);
    
    /**
     * Whether NON_FACT_EMPTY has been specified.
     */
    boolean isNonFactEmpty();
    
    /**
     * Specifies whether NON_FACT_EMPTY has been specified.
     */
    void setNonFactEmpty(boolean nonFactEmpty);
    
    /**
     * Returns the current member in each dimension.
     */
    Member[] getCurrentMembers();
    
    /**
     * Returns the measure which is current in the current context.
     */
    Member getCurrentMeasure();
    
    /**
     * Returns the slicer members of the query.
     */
    Member[] getSlicerMember();
}
