package kd.bos.algo.olap.mdx;

import kd.bos.algo.olap.OlapException;

/**
 * Reads one cell value using the context held by the given evaluator.
 */
public interface CellReader{
	/**
	 * Returns the value of a cell.
	 * evaluator maintains the context information this reader needs.
	 */
	Object get(Evaluator evaluator) throws OlapException;
}
