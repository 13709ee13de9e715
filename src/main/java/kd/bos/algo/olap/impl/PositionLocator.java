/*
 * Gives access to a Position by its integer index.
 */
package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.Position;

public interface PositionLocator {
	
	Position get(int index);
}
