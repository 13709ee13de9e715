/*
 * An immutable Partition that holds the single dimension it was created with.
 */
package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Partition;

public class PartitionImpl implements Partition{
	private final Dimension dimension;
	public PartitionImpl(Dimension dimension){
		this.dimension = dimension;
	}
	public Dimension getDimension() {
		return this.dimension;
	}
	
	
}
