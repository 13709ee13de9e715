package kd.bos.algo.olap.cubedata;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.olap.Cell;
import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.impl.BBFilterIndexes;
import kd.bos.algo.olap.impl.CubeEvaluateContext;
import kd.bos.algo.olap.impl.MetadataAPIImpl;
import kd.bos.algo.olap.impl.Stats;
import kd.bos.algo.olap.mdx.MdxQuery;

/**
 * CubeData defines the structure from data for measure group.
 */
public interface ICubeData {

	public Cube getCube();

	public Member[] getMeasures();


	/**
	 * Adds one record whose values are merged per measure.
	 */
	public void addRecord(Member[] ms, Object[] value) throws OlapException;

	/**
	 * call addRecord ok.
	 */
	public void finishAddRecord(Stats stats) throws OlapException;

	public void finishBuildData(Stats stats) throws OlapException;

	/**
	 * release all memory cache data.
	 */
	public void release();

	/**
	 * Print statistics info for the cube data.
	 */
	public void printStatistics(Stats stats);

	public void setCalcBBFilterIndexes(BBFilterIndexes bbIndexes);

	public Iterator<Cell> cellIterator();

	
	/**
	 * Hook run after the cube is built.
	 */
	public void afterBuild(CubeEvaluateContext evaluateContext,MetadataAPIImpl metadataAPI,MdxQuery mdxQuery,List<Map<String,Member>> allLinkMembers);

}
