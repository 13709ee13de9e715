/*
 * An Iterable over Position values that adds no methods.
 */
package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.Position;

public interface PositionIterable extends Iterable<Position>{

}
