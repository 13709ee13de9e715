/*
 * Builds the PeriodsToDate member list from an optional level and an optional member. When the
 * member is missing, it is taken from the evaluator's current context: for the level's dimension
 * if a level was given, otherwise for the configured time dimension. The level may still be null
 * after that, and FuncUtil2.periodsToDate then falls back to the member's parent level and does
 * the range work.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.LevelCalc;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberListCalc;
import kd.bos.algo.olap.mdx.func.FuncUtil2;

/**
 * PeriodsToDate([level[, member]]). A missing member is the current member of the level's
 * dimension, or of the time dimension when no level is given either; a missing level is the
 * member's parent level.
 */
public class PeriodsToDateCalc extends AbstractMemberListCalc {
	LevelCalc levelCalc;
	MemberCalc memberCalc;
	Dimension timeDimension;

	public PeriodsToDateCalc(Exp exp, LevelCalc levelCalc, MemberCalc memberCalc, Dimension timeDimension) {
		super(exp, levelCalc == null ? new Calc[0]
				: memberCalc == null ? new Calc[] { levelCalc } : new Calc[] { levelCalc, memberCalc });
		this.levelCalc = levelCalc;
		this.memberCalc = memberCalc;
		this.timeDimension = timeDimension;
	}

	public IMemberList evaluateMemberList(Evaluator evaluator) throws OlapException {
		Level level = levelCalc != null ? levelCalc.evaluateLevel(evaluator) : null;
		Member member = memberCalc != null ? memberCalc.evaluateMember(evaluator) : null;
		if (member == null) {
			// Only a given level can name the dimension; with no level the cube's time dimension
			// is the sole fallback.
			Dimension dimension = level != null ? level.getHierarchy().getDimension() : timeDimension;
			if (dimension == null) {
				// This is reached only when neither a level nor a member was given and the cube
				// has no time dimension.
				throw new OlapException("PeriodsToDate with no arguments must apply to Time Dimension,but the cube has no Time Dimension.");
			}
			member = evaluator.getContext(dimension);
		}
		// For example, level [Year] and member [Aug 2020] give [Jan 2020]..[Aug 2020].
		return FuncUtil2.periodsToDate(evaluator, level, member);
	}
}
