/*
 * Describes one axis of a query result: its name, the hierarchies it spans, and its positions,
 * which can be reached by index, as an array or through an iterator.
 */
package kd.bos.algo.olap;

import java.util.Iterator;

public interface Axis {

	String COLUMNS = "COLUMNS";

	String AXIS_0 = COLUMNS;

	String ROWS = "ROWS";

	String AXIS_1 = ROWS;

	String PAGES = "PAGES";

	String AXIS_2 = PAGES;

	String getName();

	Hierarchy[] getHierarchies();

	Iterator<Position> getPositionIterator();

	Position[] getPositions();

	Position getPosition(int index);

	int getPositionCount();

	boolean removeEmpty();
}
