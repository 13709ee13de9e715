package kd.bos.algo.olap.cubedata;

import kd.bos.algo.olap.Aggregator;
import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;

/**
 * CubeData defines the structure from aggregated values for one measure
 * group(cube).
 */
public abstract class CubeData implements ICubeData {
    /**
     * Level constants, where ALL is -1 and DETAIL is 1.
     */
    public static final int NONE = 0;
    public static final int DETAIL = 1;
    public static final int ALL = -1;

    public Cube cube; // Cube info associated with this cuba data.
    protected Aggregator[] aggs; // The aggregate info for this cuba data.

    /**
     * The same as Cube.measures, but just for quick access. It avoids the return
     * dimension array from Cube and clone.
     */
    protected Member[] measures;

    /**
     * Measures and aggregators are left unset here, so subclasses must fill them.
     */
    public CubeData(Cube cube) {
        this.cube = cube;
    }

    @Override
    public Cube getCube() {
        return cube;
    }

    @Override
    public Member[] getMeasures() {
        return measures;
    }

    /**
     * This no-argument hook does nothing; ICubeData declares a separate overload that takes Stats.
     */
    public void finishAddRecord() throws OlapException {
    }

}
