/*
 * Resolves a hierarchy from a dimension. The child calc yields the dimension at evaluation time,
 * and the dimension's default hierarchy is returned.
 */
package kd.bos.algo.olap.mdx.calc.impl.extend;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.DimensionCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractHierarchyCalc;

public class DefaultHierarchyCalc extends AbstractHierarchyCalc {
    /**
     * This is the same calc given to super, kept with its DimensionCalc type so evaluateDimension
     * can be called.
     */
    DimensionCalc calc;

    public DefaultHierarchyCalc(Exp exp, DimensionCalc calc) {
        super(exp, new Calc[] { calc });
        this.calc = calc;
    }

    public Hierarchy evaluateHierarchy(Evaluator evaluator) throws OlapException {
        Dimension dimension = this.calc.evaluateDimension(evaluator);
        return dimension.getDefaultHierarchy();
    }
}
