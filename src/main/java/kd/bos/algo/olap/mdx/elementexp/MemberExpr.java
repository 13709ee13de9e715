package kd.bos.algo.olap.mdx.elementexp;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.ExpBase;
import kd.bos.algo.olap.mdx.ExpResolver;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.impl.ConstantCalc;
import kd.bos.algo.olap.mdx.type.MemberType;
import kd.bos.algo.olap.mdx.type.Type;

/**
 * A resolved reference to a member. It compiles to a constant whose value is the member.
 * It is constant and immutable, so resolve and clone return it as it is.
 */
public class MemberExpr extends ExpBase {
	private static final long serialVersionUID = 1L;

	private final Member member;

	public MemberExpr(Member member) {
		this.member = member;
	}

	public Member getMember() {
		return member;
	}

	public Type getType() {
		// The type carries the member itself, not only its hierarchy and level, so the exact
		// member is known at compile time.
		return new MemberType(member.getHierarchy(), member.getLevel(), member);
	}

	public int getCategory() {
		// Category 6 is a member, the same code that FuncUtil2.decodeCategory gives for 'm'.
		return 6;
	}

	public void unparse(StringBuilder sb) {
		sb.append(member.getUniqueName());
	}

	public Object clone() {
		return this;
	}

	public Exp resolve(ExpResolver resolver) {
		return this;
	}

	public boolean isElement() {
		return true;
	}

	/**
	 * A fixed element has the same value in every context.
	 */
	public boolean dependsOn(Dimension dimension) {
		return false;
	}

	public Calc compile(ExpCompiler compiler) {
		// The constant is built with getType, so the compiled value and the type agree.
		return new ConstantCalc(getType(), member);
	}
}
