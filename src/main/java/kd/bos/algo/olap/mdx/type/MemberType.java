package kd.bos.algo.olap.mdx.type;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;

/**
 * Type of a member expression. Hierarchy, level and member are each known or null; an empty set
 * has a member type with all three null.
 */
public class MemberType implements Type {
	private final Hierarchy hierarchy;
	private final Level level;
	private final Member member;

	/**
	 * Any of the three may be null, meaning that part is not known.
	 */
	public MemberType(Hierarchy hierarchy, Level level, Member member) {
		this.hierarchy = hierarchy;
		this.level = level;
		this.member = member;
	}

	/**
	 * A member of the hierarchy, with the level and member unknown.
	 */
	public static MemberType forHierarchy(Hierarchy hierarchy) {
		return new MemberType(hierarchy, null, null);
	}

	public boolean usesDimension(Dimension dimension) {
		// A null hierarchy never uses any dimension.
		return hierarchy != null && hierarchy.getDimension() == dimension;
	}

	/**
	 * Null when the hierarchy is not known, as for an empty set or an Item with a computed index.
	 */
	public Hierarchy getHierarchy() {
		return hierarchy;
	}

	public Level getLevel() {
		return level;
	}
}
