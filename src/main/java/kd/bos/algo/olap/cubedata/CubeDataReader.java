/*
 * Contract for reading a cube value from an Evaluator's current context.
 */
package kd.bos.algo.olap.cubedata;

import kd.bos.algo.olap.mdx.Evaluator;

public interface CubeDataReader {

	public Object getByEvaluator(Evaluator evaluator);
}
