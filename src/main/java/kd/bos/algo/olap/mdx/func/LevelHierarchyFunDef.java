/*
 * Compiles Level.Hierarchy into a hierarchy calc that evaluates the level argument each time and
 * returns the hierarchy the level belongs to.
 */
package kd.bos.algo.olap.mdx.func;

import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.LevelCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractHierarchyCalc;

/**
 * Definition of the <code>&lt;Level&gt;.Hierarchy</code> property.
 */
public class LevelHierarchyFunDef extends FunDefBase {
	/**
	 * The one shared definition; the constructor is private, so no other instance is made.
	 */
	static final LevelHierarchyFunDef instance = new LevelHierarchyFunDef();

	private LevelHierarchyFunDef() {
		super("Hierarchy", "<Level>.Hierarchy", "Returns a level's hierarchy.", "phl");
	}

	@Override
	public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
		final LevelCalc levelCalc = compiler.compileLevel(call.getArg(0));
		// The level calc is the only child. The hierarchy is derived from the level each time the
		// calc is evaluated, with no caching.
		return new AbstractHierarchyCalc(call, new Calc[] { levelCalc }) {
			@Override
			public Hierarchy evaluateHierarchy(Evaluator evaluator) throws OlapException {
				return levelCalc.evaluateLevel(evaluator).getHierarchy();
			}
		};
	}
}
