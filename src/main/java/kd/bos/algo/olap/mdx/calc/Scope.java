package kd.bos.algo.olap.mdx.calc;

/**
 * Optimisation hints carried down the calc tree: whether empty members may be dropped and
 * whether the result must be in hierarchical order.
 */
public class Scope {
	public enum NeedHierarchize {
		Yes, No, Unknow
	}

	private final Scope parent;
	private final Calc calc;
	/**
	 * Fixed for the life of the scope; only needHierarchize can change.
	 */
	private final boolean needNonEmpty;
	private NeedHierarchize needHierarchize;

	/**
	 * Root scope for an axis or slicer calc.
	 */
	public Scope(Calc calc, boolean needNonEmpty, NeedHierarchize needHierarchize) {
		this(null, calc, needNonEmpty, needHierarchize);
	}

	/**
	 * parent is null only for a root scope; push always passes a non-null one.
	 */
	private Scope(Scope parent, Calc calc, boolean needNonEmpty, NeedHierarchize needHierarchize) {
		this.parent = parent;
		this.calc = calc;
		this.needNonEmpty = needNonEmpty;
		this.needHierarchize = needHierarchize;
	}

	/**
	 * Returns a child scope for calc that starts with this scope's hints; changing the child
	 * leaves this scope as it is.
	 */
	public Scope push(Calc calc) {
		// The hints are copied now, so a later change to this scope does not reach this child.
		return new Scope(this, calc, needNonEmpty, needHierarchize);
	}

	public boolean isNeedNonEmpty() {
		return needNonEmpty;
	}

	public NeedHierarchize getNeedHierarchize() {
		return needHierarchize;
	}

	/**
	 * Changes only this scope. Children pushed earlier keep the value they copied, and later
	 * pushes copy the new one.
	 */
	public void setNeedHierarchize(NeedHierarchize needHierarchize) {
		this.needHierarchize = needHierarchize;
	}
}
