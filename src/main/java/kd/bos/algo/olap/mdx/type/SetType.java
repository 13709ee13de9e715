package kd.bos.algo.olap.mdx.type;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;

/**
 * Type of a set; the element type is a member type or a tuple type.
 */
public class SetType implements Type {
	private final Type elementType;

	/**
	 * The element type may be null.
	 */
	public SetType(Type elementType) {
		this.elementType = elementType;
	}

	public Type getElementType() {
		return elementType;
	}

	public boolean usesDimension(Dimension dimension) {
		// A null element type means the set uses no dimension and has no hierarchy or level.
		return elementType != null && elementType.usesDimension(dimension);
	}

	public Hierarchy getHierarchy() {
		return elementType == null ? null : elementType.getHierarchy();
	}

	public Level getLevel() {
		return elementType == null ? null : elementType.getLevel();
	}
}
