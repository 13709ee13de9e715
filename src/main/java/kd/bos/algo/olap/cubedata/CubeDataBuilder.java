/*
 * Contract for a step that builds cube data from a metadata API.
 */
package kd.bos.algo.olap.cubedata;

import kd.bos.algo.olap.impl.MetadataAPIImpl;

public interface CubeDataBuilder {

	public void build(MetadataAPIImpl metadataAPI);

}
