/*
 * Adapts a CubeDataReader to the CellReader interface, reading the value at the evaluator's
 * context and returning an AvgValue as its average instead of the wrapper.
 */
package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.AvgValue;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.cubedata.CubeDataReader;
import kd.bos.algo.olap.mdx.CellReader;
import kd.bos.algo.olap.mdx.Evaluator;

public class CellReaderImpl implements CellReader {
	CubeDataReader cubeDataReader;

	public CellReaderImpl(CubeDataReader cubeDataReader) {
		this.cubeDataReader = cubeDataReader;
	}

	@Override
	public Object get(Evaluator evaluator) throws OlapException {
		Object value = cubeDataReader.getByEvaluator(evaluator);
		if (value instanceof AvgValue) {
			return ((AvgValue) value).getAvgValue();
		} else {
			return value;
		}
	}
}
