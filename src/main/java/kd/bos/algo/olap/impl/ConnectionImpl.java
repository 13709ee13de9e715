/*
 * Connects to one Database, parsing MDX text into queries, building the cube data and wrapping
 * each evaluated query in an MdxResult. Each run is timed through Stats and logged under a random
 * id. Other connections can be attached by name as links, and building this connection's data
 * first builds each linked one and passes their member maps to the database. Most metadata and
 * reader calls forward to the database, which close releases.
 */
package kd.bos.algo.olap.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.olap.Cell;
import kd.bos.algo.olap.Connection;
import kd.bos.algo.olap.Database;
import kd.bos.algo.olap.ExecuteModel;
import kd.bos.algo.olap.MdxResult;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.MetadataAPI;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.Schema;
import kd.bos.algo.olap.mdx.CellReader;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.MdxQuery;
import kd.bos.algo.olap.mdx.ParserHelp;
import kd.bos.algo.olap.mdx.SchemaReader;

import org.apache.log4j.Logger;

public class ConnectionImpl implements Connection, Serializable {
	private static final long serialVersionUID = -8852145556892326649L;
	private static Logger logger = Logger.getLogger(ConnectionImpl.class);

	Database database;
	Locale locale;
	int executeModel = ExecuteModel.CLASSIC;
	private Stats stats;
	private String id;
	private HashMap<String, ConnectionImpl> linkCubes = null;
	private MdxQuery mdxQuery;

	public ConnectionImpl(final Database database, final Stats stats) {
		if (database == null) {
			throw new NullPointerException();
		}
		this.database = database;
		this.stats = stats;
		// The database gets a back reference to this connection before any query runs.
		this.database.setConnection(this);
		// A random UUID with its dashes removed, giving 32 hex characters; setId can replace it.
		id = UUID.randomUUID().toString().replace("-", "");
	}

	public Stats getStats() {
		return stats;
	}

	public Database getDatabase() {
		return this.database;
	}

	public Schema getSchema() {
		return this.database.schema;
	}

	@Override
	public SchemaReader getSchemaReader() {
		return this.database.getSchemaReader();
	}

	@Override
	public SchemaReader getRemoteSchemaReader() {
		return this.database.getSchemaReader();
	}

	@Override
	public MetadataAPI getMetadataAPI() {
		return this.database.getMetadataAPI();
	}

	@Override
	public MdxResult executeMdxQuery(MdxQuery query) throws OlapException {
		return this.executeMdxQuery(query, null);
	}

	@Override
	public MdxResult executeMdxQuery(MdxQuery query, List<String[]>[] filters) throws OlapException {
		query.setConnection(this);
		// Cube data, including that of linked connections, is built before each query, using the
		// query given earlier through setMdxQuery, not this argument.
		buildCubeData();
		MdxResult result = null;
		Stats.StatItem item = stats.createStatItem("execute mdx result");
		try {
			// The config picks the result class: MdxResultImpl when axes are kept in the result,
			// otherwise MdxResultSimpleImpl.
			if (this.database.getConfig().keepAxisInMdxResult)
				result = new MdxResultImpl(query, filters, stats);
			else
				result = new MdxResultSimpleImpl(query, filters, stats);
		} finally {
			// Runs even when building the result throws, so the timing item is closed and the
			// query released in every case.
			item.close();
			query.release();
		}
		logger.info(stats.toString(id));
		return result;
	}

	@Override
	public MdxResult executeMdxQuery(String mdx) throws OlapException {
		return this.executeMdxQuery(mdx, null);
	}

	@Override
	public MdxResult executeMdxQuery(String mdx, List<String[]>[] filters) throws OlapException {
		try {
			return this.executeMdxQuery(this.parseQuery(mdx), filters);
		} catch (RuntimeException e) {
			logger.error("executeMdxQuery error:" + mdx, e);
			throw e;
		} catch (Exception e) {
			logger.error("executeMdxQuery error:" + mdx, e);
			throw new OlapException(e);
		}
	}

	@Override
	public MdxQuery parseQuery(String mdx) throws OlapException {
		return ParserHelp.parseQuery(this, mdx, stats);
	}

	@Override
	public void close() {
		// A second call does nothing, because the database reference is cleared after release.
		if (this.database != null) {
			this.database.release();
			this.database = null;
		}
	}

	@Override
	public String getDefaultCubeName() {
		return this.database.getDefaultCubeName();
	}

	@Override
	public Exp parseExpression(String expression) throws OlapException {
		return ParserHelp.parseExpression(expression);
	}

	public CellReader getCellReader(CubeImpl cube) {
		return this.database.getCellReader();
	}

	@Override
	public Locale getLocale() {
		// With no locale set, the JVM default locale is used.
		if (this.locale == null)
			return Locale.getDefault();
		else
			return this.locale;
	}

	@Override
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public int getExecuteModel() {
		return executeModel;
	}

	public void setExecuteModel(int executeModel) {
		this.executeModel = executeModel;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public void addLink(String linkName, Connection con) {
		ConnectionImpl cn = (ConnectionImpl) con;
		if (linkCubes == null) {
			linkCubes = new HashMap<String, ConnectionImpl>(2);
		}
		// A link added under an existing name replaces the earlier connection.
		linkCubes.put(linkName, cn);
	}

	public Connection getLink(String linkName) {
		// An absent map and an absent name give the same "not found" OlapException.
		if (linkCubes == null) {
			throw new OlapException("link " + linkName + " not found.");
		}

		Connection linkConnection = linkCubes.get(linkName);
		if (linkConnection == null) {
			throw new OlapException("link " + linkName + " not found.");
		}
		return linkConnection;
	}

	@Override
	public Iterator<Cell> cellIterator() {
		// Runs the database's roll-up build first, then iterates the cells of the resulting cube
		// data.
		return this.database.rollUpBuild().getCubeData().cellIterator();
	}

	public void setMdxQuery(MdxQuery mdxQuery) {
		this.mdxQuery = mdxQuery;
	}

	private ArrayList<Map<String, Member>> list = null;

	public void buildCubeData() {
		// Each linked connection builds its own data, and its own links recursively, before this
		// one. Their member maps are collected in the hash map's iteration order and passed to the
		// database. With no links the list stays null.
		if (linkCubes != null) {
			list = new ArrayList<Map<String, Member>>();
			for (Connection c : linkCubes.values()) {
				((ConnectionImpl) c).buildCubeData();
				list.add(((ConnectionImpl) c).getAllMembers());
			}
		}
		this.database.build(this.mdxQuery, list);

	}

	private Map<String, Member> getAllMembers() {
		return ((CubeImpl) database.getSchemaReader().getCube()).getAllMembers();
	}

	@Override
	public CellReader getCellReader() {
		return this.database.getCellReader();
	}
}
