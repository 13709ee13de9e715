package kd.bos.algo.olap;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.Map;

import kd.bos.algo.olap.def.SchemaDef;
import kd.bos.algo.olap.def.SchemaLoader;
import kd.bos.algo.olap.impl.ConnectionImpl;
import kd.bos.algo.olap.impl.Stats;

import org.apache.log4j.Logger;

public final class Driver {

	private static Logger logger = Logger.getLogger(Driver.class);

	/**
	 * 连接
	 * <p>
	 * 建立数据库连接, 得到一个Connection该方法将依次做这些事情: 校验;建立Schema ;建立CellReader
	 * </p>
	 * 
	 * @param schemaDefInputStream
	 *            InputStream
	 * @param param
	 *            Map
	 * @throws OlapException
	 *             Connection
	 */
	public static Connection openConnection(InputStream schemaDefInputStream, Map param) throws OlapException {
		return openConnection(schemaDefInputStream, param, new OlapConfig());
	}

	public static Connection openConnection(SchemaDef schemaDef, Map param) throws OlapException {
		return openConnection(schemaDef, param, new OlapConfig());
	}

	/**
	 * 连接
	 * <p>
	 * 建立数据库连接, 得到一个Connection该方法将依次做这些事情: 校验;建立Schema ;建立CellReader
	 * </p>
	 * 
	 * @param schemaDefInputStream
	 *            InputStream
	 * @param param
	 *            Map
	 * @param config
	 *            OlapConfig
	 * @throws OlapException
	 *             Connection
	 */
	public static Connection openConnection(InputStream schemaDefInputStream, Map param, OlapConfig config)
			throws OlapException {
		return openConnection(SchemaLoader.load(schemaDefInputStream), param, config);
	}

	/**
	 * SQLException is logged at info level and rethrown wrapped in OlapException.
	 * buildWithoutCheck needs a non-null config because it is passed straight through.
	 */
	public static Connection openConnection(SchemaDef schemaDef, Map param, OlapConfig config) throws OlapException {
		try {
			Stats stats = new Stats();
			// Builds without schema checking, unlike Engine.build.
			return openConnection(Engine.buildWithoutCheck(schemaDef, param, config, stats), stats);
		} catch (SQLException e) {
			if (logger.isInfoEnabled())
				logger.info("Can't open olap connection.", e);
			throw new OlapException(e);
		}
	}

	/**
	 * 依据Database返回一个本地Connection.
	 * 
	 * @param db
	 *            Database
	 * @return Connection
	 */
	public static Connection openConnection(Database db, Stats stats) {
		// The database is not built here. Building starts on first use through the connection.
		return new ConnectionImpl(db, stats);
	}
}
