package kd.bos.algo.olap.impl;

import java.util.Arrays;
import java.util.HashMap;

import kd.bos.algo.olap.CalculatedMember;
import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.CellReader;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.SchemaReader;
import kd.bos.algo.olap.mdx.calc.Calc;

/**
 * Evaluation context: one current member per cube dimension, in cube order, and the current
 * measure in the last slot. push() makes a child on a copy of the members; the child shares the
 * caches of its root.
 */
public class EvaluatorImpl implements Evaluator {
	protected EvaluateContext context;
	protected Cube cube;
	protected Member[] currentMembers;

	private final EvaluatorImpl parent;
	private final int depth;
	private final CellReader cellReader;
	private Member[] slicerMembers;
	private boolean nonEmpty;
	private boolean nonFactEmpty;

	/**
	 * Expression results keyed by the expression and the tuple, shared by the whole tree.
	 */
	private final HashMap<Object, Object> expResultCache;

	/**
	 * Compiled formulas of calculated and inner members, shared by the whole tree.
	 */
	private final HashMap<Member, Calc> memberCalcs;

	/**
	 * The calculated or inner member whose formula this evaluator was pushed for; while it is
	 * expanded it is not expanded again below.
	 */
	private Member expandingMember;

	/**
	 * The cell calculation this evaluator was pushed for; the cells its formula reads are taken
	 * without it.
	 */
	private Calc cellCalc;

	/**
	 * Set while the conditions of the cell calculations are tested for this evaluator's cell; the
	 * cells a condition reads are taken without cell calculations.
	 */
	private boolean testingConditions;

	/**
	 * Starts on the default member of every dimension and on the first measure.
	 */
	public EvaluatorImpl(EvaluateContext context, Cube cube, CellReader cellReader) {
		this.context = context;
		this.cube = cube;
		this.cellReader = cellReader;
		this.parent = null;
		this.depth = 0;
		// getDimensions(true) adds the measure dimension after the others, so the measure takes
		// the last slot.
		Dimension[] dims = cube.getDimensions(true);
		this.currentMembers = new Member[dims.length];
		for (int i = 0; i < dims.length; i++) {
			currentMembers[i] = dims[i].getDefaultHierarchy().getDefaultMember();
		}
		this.expResultCache = new HashMap<Object, Object>();
		this.memberCalcs = new HashMap<Member, Calc>();
	}

	/**
	 * A child of parent; currentMembers is kept as given, the caller has already copied it.
	 */
	protected EvaluatorImpl(EvaluateContext context, Cube cube, Member[] currentMembers, EvaluatorImpl parent) {
		this.context = context;
		this.cube = cube;
		this.currentMembers = currentMembers;
		this.parent = parent;
		this.depth = parent.depth + 1;
		this.cellReader = parent.cellReader;
		this.slicerMembers = parent.slicerMembers;
		this.nonEmpty = parent.nonEmpty;
		this.nonFactEmpty = parent.nonFactEmpty;
		this.expResultCache = parent.expResultCache;
		this.memberCalcs = parent.memberCalcs;
	}

	public EvaluateContext getContext() {
		return context;
	}

	public Cube getCube() {
		return cube;
	}

	public CellReader getCellReader() {
		return cellReader;
	}

	public Evaluator push() throws OlapException {
		// The clone keeps a child's setContext from changing the parent's members.
		return new EvaluatorImpl(context, cube, currentMembers.clone(), this);
	}

	public Evaluator push(Member[] members) throws OlapException {
		Evaluator evaluator = push();
		evaluator.setContext(members);
		return evaluator;
	}

	public Evaluator push(Member member) throws OlapException {
		Evaluator evaluator = push();
		evaluator.setContext(member);
		return evaluator;
	}

	public Evaluator pop() throws OlapException {
		// Null at the root evaluator.
		return parent;
	}

	public Evaluator getParent() throws OlapException {
		return parent;
	}

	public int getDepth() throws OlapException {
		return depth;
	}

	/**
	 * Puts the member into its dimension's slot and returns the member it replaces; null is
	 * ignored.
	 */
	public Member setContext(Member member) throws OlapException {
		if (member == null) {
			return null;
		}
		// The measure's ordinal equals the number of cube dimensions, which is the last slot.
		int i = member.getDimension().getOrdinal(cube);
		Member old = currentMembers[i];
		currentMembers[i] = member;
		return old;
	}

	public void setContext(Member[] members) throws OlapException {
		for (int i = 0; i < members.length; i++) {
			setContext(members[i]);
		}
	}

	/**
	 * A member, or an array whose elements are members or null.
	 */
	public void setContext(Object value) throws OlapException {
		if (value instanceof Object[]) {
			Object[] os = (Object[]) value;
			for (int i = 0; i < os.length; i++) {
				// Null elements are skipped by setContext(Member).
				setContext((Member) os[i]);
			}
		} else {
			setContext((Member) value);
		}
	}

	public Member getContext(Dimension dimension) throws OlapException {
		return currentMembers[dimension.getOrdinal(cube)];
	}

	public Member[] getCurrentMembers() {
		return currentMembers;
	}

	public Member getCurrentMeasure() {
		return currentMembers[currentMembers.length - 1];
	}

	public Member[] getSlicerMember() {
		return slicerMembers;
	}

	public void setSlicerMember(Member[] members) {
		this.slicerMembers = members;
	}

	public SchemaReader getSchemaReader() throws OlapException {
		return context.getSchemaReader();
	}

	public boolean isNonEmpty() {
		return nonEmpty;
	}

	public void setNonEmpty(boolean nonEmpty) {
		this.nonEmpty = nonEmpty;
	}

	public boolean isNonFactEmpty() {
		return nonFactEmpty;
	}

	public void setNonFactEmpty(boolean nonFactEmpty) {
		this.nonFactEmpty = nonFactEmpty;
	}

	public Object getCachedResult(Exp exp) throws OlapException {
		return expResultCache.get(cacheKey(exp));
	}

	public void setCachedResult(Exp exp, Object result) throws OlapException {
		expResultCache.put(cacheKey(exp), result);
	}

	private Object cacheKey(Exp exp) {
		// The members are copied when the key is made, so later setContext calls do not change a
		// stored key. Arrays.asList compares element by element; exp E on members [a, b, m] gives
		// the key [E, a, b, m].
		Object[] key = new Object[currentMembers.length + 1];
		key[0] = exp;
		System.arraycopy(currentMembers, 0, key, 1, currentMembers.length);
		return Arrays.asList(key);
	}

	/**
	 * Drops the cached expression results; with all, the compiled member formulas too.
	 */
	public void clearExpResultCache(boolean all) {
		expResultCache.clear();
		if (all) {
			// Both maps are shared by the whole tree, so clearing from any evaluator clears them
			// for all of them.
			memberCalcs.clear();
		}
	}

	/**
	 * The value of the current cell. In order: a null member gives null; a cell calculation that
	 * covers the cell wins; then the calculated member with the highest solve order (on a tie the
	 * one in the later slot, so the measure), then an inner all member, is computed from its
	 * formula; otherwise the cell is read from the cube.
	 */
	public Object evaluateCurrent() throws OlapException {
		for (int i = 0; i < currentMembers.length; i++) {
			// Checked before any calculation, so no formula runs for a tuple with a null member.
			if (currentMembers[i] == null || currentMembers[i].isNull()) {
				return null;
			}
		}

		Calc calc = null;
		if (!isTestingConditions()) {
			// The flag is reset in finally so an exception cannot leave it set. Evaluators pushed
			// during the test see it through the parent chain.
			testingConditions = true;
			try {
				calc = context.getCellCalculation(this);
			} finally {
				testingConditions = false;
			}
		}
		// Inside the formula of this same calculation it is not applied again; otherwise it would
		// recurse forever. A different cell calculation still applies.
		if (calc != null && !isApplying(calc)) {
			EvaluatorImpl child = (EvaluatorImpl) push();
			child.cellCalc = calc;
			return calc.evaluate(child);
		}

		Member target = null;
		int solveOrder = 0;
		boolean expanding = false;
		// The scan runs from the last slot down, so the measure is examined first. The strict >
		// keeps the later slot on a solve-order tie.
		for (int i = currentMembers.length - 1; i >= 0; i--) {
			Member m = currentMembers[i];
			if (m.isCalculated() && m instanceof CalculatedMember) {
				// A member already being expanded by an ancestor is skipped, so its own formula is
				// not entered again.
				if (isExpanding(m)) {
					expanding = true;
				} else if (target == null || ((CalculatedMember) m).getSolveOrder() > solveOrder) {
					target = m;
					solveOrder = ((CalculatedMember) m).getSolveOrder();
				}
			}
		}
		if (target == null) {
			// Only reached when no calculated member was chosen. The inner all member in the
			// latest slot wins.
			for (int i = currentMembers.length - 1; i >= 0 && target == null; i--) {
				Member m = currentMembers[i];
				if (m instanceof InnerMember_V$ALL || m instanceof InnerMember_V$ALL_NULL_OTHER) {
					if (isExpanding(m)) {
						expanding = true;
					} else {
						target = m;
					}
				}
			}
		}
		if (target != null) {
			EvaluatorImpl child = (EvaluatorImpl) push();
			// The child records the target so that deeper evaluations skip it.
			child.expandingMember = target;
			return getMemberCalc(target).evaluate(child);
		}
		// A formula that reads its own member's cell: the cube holds nothing for it.
		if (expanding) {
			return null;
		}
		return cellReader.get(this);
	}

	private boolean isExpanding(Member member) {
		// Walks the parent chain, so the cost grows with depth.
		for (EvaluatorImpl e = this; e != null; e = e.parent) {
			if (e.expandingMember == member) {
				return true;
			}
		}
		return false;
	}

	private boolean isTestingConditions() {
		for (EvaluatorImpl e = this; e != null; e = e.parent) {
			if (e.testingConditions) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when this evaluation runs inside the formula of that cell calculation.
	 */
	private boolean isApplying(Calc calc) {
		for (EvaluatorImpl e = this; e != null; e = e.parent) {
			if (e.cellCalc == calc) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The compiled formula of a calculated member, or the aggregate of an inner all member, whose
	 * expression is reachable only through its own getExpression().
	 */
	private Calc getMemberCalc(Member member) throws OlapException {
		// Compiled once per member for the whole tree, until clearExpResultCache(true).
		Calc calc = memberCalcs.get(member);
		if (calc == null) {
			Exp exp;
			if (member instanceof CalculatedMember) {
				exp = ((CalculatedMember) member).getFormula().getExp();
			} else if (member instanceof InnerMember_V$ALL) {
				exp = ((InnerMember_V$ALL) member).getExpression();
			} else {
				exp = ((InnerMember_V$ALL_NULL_OTHER) member).getExpression();
			}
			// Compiled as a scalar, since a cell value is expected.
			calc = context.compileExpression(exp, true);
			memberCalcs.put(member, calc);
		}
		return calc;
	}
}
