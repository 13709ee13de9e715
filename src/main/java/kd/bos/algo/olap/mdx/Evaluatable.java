package kd.bos.algo.olap.mdx;

import kd.bos.algo.olap.OlapException;

/**
 * Evaluatable is an interface implemented by any MDX expression which can
 * be evaluated. It normally has a dependent {@link Evaluator} which
 * is passed to the evaluate method.
 *
 */
public interface Evaluatable{
    /**
     * Evaluates against the context the evaluator holds at call time.
     */
    Object evaluate(Evaluator evaluator) throws OlapException;
}
