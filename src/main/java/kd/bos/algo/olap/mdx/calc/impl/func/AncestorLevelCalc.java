/*
 * Finds a member's ancestor at a given level. The level is turned into a depth difference, and the
 * work is passed to FuncUtil2.ancestor.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.LevelCalc;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberCalc;
import kd.bos.algo.olap.mdx.func.FuncUtil2;

/**
 * Calc calculates 'ancestor' function.
 * 
 */
public class AncestorLevelCalc extends AbstractMemberCalc {

	MemberCalc memberCalc;
	LevelCalc levelCalc;

	public AncestorLevelCalc(Exp exp, MemberCalc memberCalc, LevelCalc levelCalc)
    {
        super(exp, new Calc[] {
            memberCalc, levelCalc
        });
		this.memberCalc = memberCalc;
		this.levelCalc = levelCalc;
	}

	public Member evaluateMember(Evaluator evaluator) throws OlapException {
		
		Level level = levelCalc.evaluateLevel(evaluator);
		Member member = memberCalc.evaluateMember(evaluator);
		// Example: a member at depth 3 and a level at depth 1 give a distance of 2. A level deeper
		// than the member gives a negative distance. The level itself is also passed along with
		// the distance.
		int distance = member.getLevel().getDepth() - level.getDepth();
		return FuncUtil2.ancestor(evaluator, member, distance, level);
	}

}
