/*
 * Returns the member at the same relative position under an ancestor that lies lag periods away.
 * The ancestor level is the one given, or the member's parent level when none is given. The code
 * climbs from the member up to the ancestor and records the ordinal at each step. It then shifts
 * the ancestor by -lag with the schema reader and walks back down, using each recorded ordinal as
 * an index into the children list. A null input member, a level below the member, a missing
 * parent, a missing shifted ancestor or an index past the end of a children list each give the
 * hierarchy's null member.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.SchemaReader;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.IntegerCalc;
import kd.bos.algo.olap.mdx.calc.LevelCalc;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberCalc;

/**
 * ParallelPeriod: the member at the same relative position under the ancestor lag periods
 * earlier, e.g. ParallelPeriod([Year], 1, [2020].[Q3].[Aug]) = [2019].[Q3].[Aug]. Without an
 * ancestor level the member's parent level is used.
 */
public class ParallelPeriodCalc extends AbstractMemberCalc {
	MemberCalc memberCalc;
	IntegerCalc lagCalc;
	LevelCalc ancestorLevelCalc;

	public ParallelPeriodCalc(Exp exp, MemberCalc memberCalc, IntegerCalc lagCalc, LevelCalc ancestorLevelCalc) {
		// The ancestor-level calc is listed as a child only when it was supplied.
		super(exp, ancestorLevelCalc == null ? new Calc[] { memberCalc, lagCalc }
				: new Calc[] { memberCalc, lagCalc, ancestorLevelCalc });
		this.memberCalc = memberCalc;
		this.lagCalc = lagCalc;
		this.ancestorLevelCalc = ancestorLevelCalc;
	}

	public Member evaluateMember(Evaluator evaluator) throws OlapException {
		Member member = memberCalc.evaluateMember(evaluator);
		int lag = lagCalc.evaluateInteger(evaluator);
		Member nullMember = member.getHierarchy().getNullMember();
		if (member.isNull()) {
			return nullMember;
		}
		Level level = ancestorLevelCalc != null ? ancestorLevelCalc.evaluateLevel(evaluator)
				: member.getLevel().getParentLevel();
		int depth = member.getLevel().getDepth();
		// A level deeper than the member cannot hold one of its ancestors.
		if (level == null || level.getDepth() > depth) {
			return nullMember;
		}
		SchemaReader reader = evaluator.getSchemaReader();
		// a positive lag means an earlier period
		if (level.getDepth() == depth) {
			// At the member's own level there is nothing to climb, so the member itself is shifted
			// along its level.
			return reader.getLeadMember(member, -lag);
		}
		// child index at each step from the ancestor down to the member
		int[] path = new int[depth - level.getDepth()];
		int n = path.length;
		Member ancestor = member;
		while (ancestor.getLevel().getDepth() > level.getDepth()) {
			Member parent = ancestor.getParentMember();
			// n reaching 0 stops writes past the start of path, for example if the parent chain is
			// longer than the depth difference.
			if (parent == null || n == 0) {
				return nullMember;
			}
			// For a member at depth 3 and a level at depth 1, path has length 2: path[1] gets the
			// member's ordinal and path[0] its parent's, so n ends at 0.
			path[--n] = ancestor.getOrdinal();
			ancestor = parent;
		}
		// With lag 1 this asks for lead -1, which is the previous member on the ancestor's level.
		Member m = reader.getLeadMember(ancestor, -lag);
		if (m == null || m.isNull()) {
			return nullMember;
		}
		for (int i = n; i < path.length; i++) {
			IMemberList children = reader.getMemberChildren(m);
			// The shifted ancestor may have fewer children than the original one, and then there
			// is no matching position.
			if (path[i] >= children.size()) {
				return nullMember;
			}
			m = (Member) children.get(path[i]);
		}
		return m;
	}
}
