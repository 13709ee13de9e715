/*
 * Resolves one level of a hierarchy from an integer index, with both the hierarchy and the index
 * computed by child calcs on each evaluation. For parent-child dimensions, the code walks down
 * from the first level through child levels until a level's depth reaches the index. Other
 * dimensions index straight into the hierarchy's level array. Both paths throw FunctionException
 * when no level matches.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.FunctionException;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.HierarchyCalc;
import kd.bos.algo.olap.mdx.calc.IntegerCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractLevelCalc;

public class LevelsCalc extends AbstractLevelCalc {

	HierarchyCalc hierarchyCalc;
	IntegerCalc ordinalCalc;

	public LevelsCalc(Exp exp, HierarchyCalc hierarchyCalc, IntegerCalc ordinalCalc) {
		super(exp, new Calc[] { hierarchyCalc, ordinalCalc });
		this.hierarchyCalc = hierarchyCalc;
		this.ordinalCalc = ordinalCalc;
	}

	@Override
	public Level evaluateLevel(Evaluator evaluator) throws OlapException {
		Hierarchy hierarchy = hierarchyCalc.evaluateHierarchy(evaluator);
		int n = ordinalCalc.evaluateInteger(evaluator);
		if (hierarchy.getDimension().isParentChildrenDimension()) {
			Level level = hierarchy.getLevels()[0];
			// The walk stops at the first level whose depth is not below n. For example, with
			// depths 0, 1 and 2, n = 1 stops at the depth-1 level, and any n not above the first
			// level's depth returns the first level.
			while (level != null && n > level.getDepth())
				level = level.getChildLevel();
			// A null here means the walk ran past the last child level, so no level is deep enough
			// for n.
			if (level == null) {
				throw new FunctionException("Levels Index '" + n + "' out of bounds");
			}

			return level;
		} else {

			Level[] levels = hierarchy.getLevels();
			// Both bounds are checked. For example, with three levels only 0, 1 and 2 are valid,
			// while 3 or -1 throw.
			if (n >= levels.length || n < 0) {
				throw new FunctionException("Levels Index '" + n + "' out of bounds");
			}
			return levels[n];
		}
	}

}
