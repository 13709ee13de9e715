package kd.bos.algo.olap.mdx.type;

import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;

/**
 * Type of a cube expression; it is bound to no dimension, hierarchy or level.
 */
public class CubeType implements Type {
	private final Cube cube;

	/**
	 * Whatever the cube, the type has no dimension, hierarchy or level.
	 */
	public CubeType(Cube cube) {
		this.cube = cube;
	}

	public boolean usesDimension(Dimension dimension) {
		return false;
	}

	public Hierarchy getHierarchy() {
		return null;
	}

	public Level getLevel() {
		return null;
	}
}
