/*
 * Chooses the cube-data implementation from the config. OnlyRollupCubeData is returned only when
 * FOREAS is off and onlyRollupCubes is on. Every other case, including FOREAS set, gets
 * NewCubeData, which also receives the stats object.
 */
package kd.bos.algo.olap.cubedata;

import kd.bos.algo.olap.OlapConfig;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.impl.CubeImpl;
import kd.bos.algo.olap.impl.MetadataAPIImpl;
import kd.bos.algo.olap.impl.Stats;

public class CubeDataFactory {

    public static ICubeData createCubeData(MetadataAPIImpl metadataApi, CubeImpl cube, OlapConfig config, Stats stats)
            throws OlapException {
        if (config.FOREAS) {
            return new NewCubeData(metadataApi, cube, config, stats);
        } else if(config.onlyRollupCubes) {
        	//these cubes will only used in rollup.
        	return new OnlyRollupCubeData(metadataApi, cube, config);
        }else {
            return new NewCubeData(metadataApi, cube, config, stats);
        }
    }

}
