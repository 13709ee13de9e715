/*
 * Holds one cube's schema, definition and build context, plus its cube data once that is built,
 * and hands out readers over that data. The constructor wires together a schema reader and a
 * metadata API that share one user-defined function table. Cube data is built lazily by
 * rollUpBuild or build. Both return early once data exists, close the build context whether or not
 * the build works, and then run afterBuild with an evaluate context. getEvaluateContext needs
 * setConnection to have been called first, because creating the context asks the connection to
 * build the cube data.
 */
package kd.bos.algo.olap;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.algo.olap.cubedata.CubeDataReader;
import kd.bos.algo.olap.cubedata.ICubeData;
import kd.bos.algo.olap.def.CubeDef;
import kd.bos.algo.olap.impl.BBFilterIndexes;
import kd.bos.algo.olap.impl.BuildContext;
import kd.bos.algo.olap.impl.CellReaderImpl;
import kd.bos.algo.olap.impl.ConnectionImpl;
import kd.bos.algo.olap.impl.CubeBuilder;
import kd.bos.algo.olap.impl.CubeEvaluateContext;
import kd.bos.algo.olap.impl.CubeImpl;
import kd.bos.algo.olap.impl.DimensionImpl;
import kd.bos.algo.olap.impl.MetadataAPIImpl;
import kd.bos.algo.olap.impl.SchemaImpl;
import kd.bos.algo.olap.impl.SchemaReaderImpl;
import kd.bos.algo.olap.impl.Stats;
import kd.bos.algo.olap.mdx.CellReader;
import kd.bos.algo.olap.mdx.MdxQuery;
import kd.bos.algo.olap.mdx.SchemaReader;
import kd.bos.algo.olap.mdx.UserDefineFunTable;

import org.apache.log4j.Logger;

public class Database implements Serializable {

	private static Logger logger = Logger.getLogger(Database.class);

	public Schema schema;

	/**
	 * Stays null until a build or setData; the readers cast it to CubeDataReader, so any data set
	 * here must be one.
	 */
	ICubeData cubeData;

	private MetadataAPIImpl metadataAPI;

	 private SchemaReaderImpl schemaReader;

	private CubeEvaluateContext evaluateContext;

	private ConnectionImpl con;

	private BuildContext buildContext;

	private OlapConfig config;

	private Stats stats;

	private MdxQuery mdxQuery;

	private CubeDef cubeDef;

	public Database(Schema schema, CubeDef cubeDef, BuildContext buildContext, OlapConfig config, Stats stats) {
		this.schema = schema;
		this.cubeDef = cubeDef;
		this.buildContext = buildContext;
		this.config = config;
		this.stats = stats;
		// The metadata API needs this reader, and the reader then takes the API's function table,
		// so these three steps must stay in this order.
		schemaReader = new SchemaReaderImpl((SchemaImpl) schema, null);
		metadataAPI = new MetadataAPIImpl(schemaReader);
		schemaReader.setUserDefineFunTable(metadataAPI.getUdfTable());
	}

	public SchemaReader getSchemaReader() {
		return schemaReader;
	}

	/**
	 * Only the first dimension that has calculated members is used; returns null when no dimension
	 * has any.
	 */
	private BBFilterIndexes buildScopeIndexes() {
		for (Dimension dim : schema.getCube().getDimensions()) {
			if (((DimensionImpl) dim).hasCalcMembers()) {
				return dim.buildScopeIndexes(getEvaluateContext().createEvaluator());
			}
		}
		return null;
	}

	/**
	 * The cube name is not used: every call returns the single cube data held here, cast to a
	 * reader.
	 */
	public CubeDataReader getCubeDataReader(String cubeName) {
		return (CubeDataReader) cubeData;
	}

	public CubeDataReader getCubeDataReader(Cube cube) {
		return getCubeDataReader(cube.getName());
	}

	public CellReader getCellReader() {
		return new CellReaderImpl((CubeDataReader) cubeData);
	}

	public CellReader getCellReader(String cubeName) {
		return new CellReaderImpl((CubeDataReader) cubeData);
	}

	public void setData(String cubeName, ICubeData data) {
		this.cubeData = data;
	}

	public MetadataAPI getMetadataAPI() {
		return metadataAPI;
	}

	public void printStatistics(Stats stats) {
		cubeData.printStatistics(stats);
	}

	/**
	 * Drops the schema and releases the data but keeps the cubeData reference, so a later
	 * rollUpBuild or build still sees data present and returns early.
	 */
	public void release() {
		this.schema = null;
		if (cubeData != null)
			cubeData.release();
	}

	public String getDefaultCubeName() {
		return schema.getCube().getName();
	}

	/**
	 * The first call builds the cube data through the connection and caches the context, and later
	 * calls reuse it; with no connection set, this throws NullPointerException.
	 */
	public CubeEvaluateContext getEvaluateContext() {
		if (evaluateContext == null) {
			con.buildCubeData();
			evaluateContext = new CubeEvaluateContext(this);
		}
		return evaluateContext;
	}

	public void setConnection(ConnectionImpl con) {
		this.con = con;
	}

	public ConnectionImpl getConnection() {
		return con;
	}

	/**
	 * Any Exception from the build is wrapped in OlapException, and the build context is closed
	 * whether the build succeeds or fails.
	 */
	public Database rollUpBuild() {
		if (cubeData != null) {
			return this;
		}
		try {
			cubeData = CubeBuilder.buildCubeData(metadataAPI, buildContext, (SchemaImpl) schema,
					(CubeImpl) schema.getCube(), cubeDef, config, stats);
		} catch (Exception e) {
			throw new OlapException(e);
		} finally {
			buildContext.close();
		}
		// Runs after the finally block, so the build context is already closed; this path passes
		// no query and no link members.
		cubeData.afterBuild(getEvaluateContext(), metadataAPI, null, null);
		return this;
	}

	/**
	 * Works like rollUpBuild but records the query and passes it and the link members on to
	 * afterBuild; does nothing if data already exists.
	 */
	public void build(MdxQuery query, List<Map<String, kd.bos.algo.olap.Member>> allLinkMembers) {
		if (cubeData != null)
			return;
		this.mdxQuery = query;
		try {
			cubeData = CubeBuilder.buildCubeData(metadataAPI, buildContext, (SchemaImpl) schema,
					(CubeImpl) schema.getCube(), cubeDef, config, stats);
		} catch (Exception e) {
			throw new OlapException(e);
		} finally {
			buildContext.close();
		}
		cubeData.afterBuild(getEvaluateContext(), metadataAPI, mdxQuery, allLinkMembers);
	}

	public ICubeData getCubeData() {
		return cubeData;
	}

	public OlapConfig getConfig() {
		return config;
	}

	public UserDefineFunTable getUdfTable() {
		return metadataAPI.getUdfTable();
	}
}
