package kd.bos.algo.olap.impl;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

import kd.bos.algo.olap.Axis;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Position;

/**
 * One axis of a query result: its name, the hierarchies on it and its positions. The slicer axis
 * has the name "" and exactly one position.
 */
public class AxisImpl implements Axis, Serializable {
	private static final long serialVersionUID = 2861349034512086236L;

	private final String name;
	private final Hierarchy[] hierarchies;
	private final Position[] positions;

	public AxisImpl(String name, Hierarchy[] hierarchies, Position[] positions) {
		this.name = name;
		this.hierarchies = hierarchies;
		this.positions = positions;
	}

	public String getName() {
		return name;
	}

	/**
	 * Null for a slicer axis of a query without WHERE.
	 */
	public Hierarchy[] getHierarchies() {
		return hierarchies;
	}

	public Iterator<Position> getPositionIterator() {
		// This is a fixed-size view over the array. Its iterator does not support remove, and
		// later writes to the array show through.
		return Arrays.asList(positions).iterator();
	}

	public Position[] getPositions() {
		// The array itself is returned, so a caller's writes change this axis.
		return positions;
	}

	public Position getPosition(int index) {
		// Throws ArrayIndexOutOfBoundsException outside 0..getPositionCount()-1.
		return positions[index];
	}

	public int getPositionCount() {
		return positions.length;
	}

	/**
	 * Empty positions are already dropped while the axis is evaluated, so nothing is removed here.
	 */
	public boolean removeEmpty() {
		return false;
	}
}
