package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.SchemaReader;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.LevelCalc;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberCalc;

/**
 * OpeningPeriod / ClosingPeriod: the first (opening) or last (closing) descendant of a member at
 * a level; without a level, the level just below the member.
 */
public class OpeningClosingCalc extends AbstractMemberCalc {
	LevelCalc levelCalc;
	MemberCalc memberCalc;
	boolean opening;

	public OpeningClosingCalc(Exp exp, LevelCalc levelCalc, MemberCalc memberCalc, boolean opening) {
		// The level calc is listed as a child only when the call gave a level.
		super(exp, levelCalc == null ? new Calc[] { memberCalc } : new Calc[] { levelCalc, memberCalc });
		this.levelCalc = levelCalc;
		this.memberCalc = memberCalc;
		this.opening = opening;
	}

	public Member evaluateMember(Evaluator evaluator) throws OlapException {
		Member member = memberCalc.evaluateMember(evaluator);
		Member nullMember = member.getHierarchy().getNullMember();
		if (member.isNull()) {
			return nullMember;
		}
		// Without a level the default is the level just below the member. A leaf has none, and the
		// next check turns that into the null member.
		Level level = levelCalc != null ? levelCalc.evaluateLevel(evaluator) : member.getLevel().getChildLevel();
		// no level, or a level above the member, has no such descendant
		if (level == null || level.getDepth() < member.getLevel().getDepth()) {
			return nullMember;
		}
		SchemaReader reader = evaluator.getSchemaReader();
		Member m = member;
		// Each step goes one child down, the first child for opening and the last for closing,
		// until the level's depth is reached. A childless member on the way gives the null member.
		while (m.getLevel().getDepth() < level.getDepth()) {
			IMemberList children = reader.getMemberChildren(m);
			if (children.isEmpty()) {
				return nullMember;
			}
			m = (Member) (opening ? children.getFirst() : children.getLast());
		}
		// The walk stops at the first member at or below the level's depth, so landing deeper than
		// the level gives the null member.
		return m.getLevel().getDepth() == level.getDepth() ? m : nullMember;
	}
}
