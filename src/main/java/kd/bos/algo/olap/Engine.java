/*
 * Builds a Database from a schema definition and holds per-locale resource text. A build runs in
 * this order: table manager, then build context, then schema, then database; if the schema step
 * fails, it closes the build context. build fills in a missing config and stats and checks the
 * schema. buildWithoutCheck skips the check, times the creation of the table manager, and needs
 * non-null stats. Resources live in a static map keyed by Locale, seeded with one English set for
 * four locales, with US as the fallback.
 */
package kd.bos.algo.olap;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import kd.bos.algo.olap.config.Config_EN;
import kd.bos.algo.olap.dbsource.TableManager;
import kd.bos.algo.olap.def.SchemaDef;
import kd.bos.algo.olap.def.SchemaParser2;
import kd.bos.algo.olap.impl.BuildContext;
import kd.bos.algo.olap.impl.CubeBuilder;
import kd.bos.algo.olap.impl.SchemaImpl;
import kd.bos.algo.olap.impl.Stats;

import org.w3c.dom.Document;

public class Engine {

	/**
	 * Maps each Locale to its own Properties; the four English locales each get a separate copy of
	 * Config_EN's entries.
	 */
	private static HashMap resources = new HashMap();
	static {
		Config_EN en = new Config_EN();
		setLocalResource(Locale.US, en);
		setLocalResource(Locale.UK, en);
		setLocalResource(Locale.CANADA, en);
		setLocalResource(Locale.ENGLISH, en);
	}

	public static Database build(SchemaDef schemaDef, Map params, OlapConfig config, Stats stats) throws OlapException, SQLException {
		if (config == null) { // 尽量不为空
			config = new OlapConfig();
		}
		if (stats == null) {
			stats = new Stats();
		}

		TableManager tableManager = CubeBuilder.getTableManager(schemaDef, params, config, stats);
		BuildContext buildContext = new BuildContext(tableManager, config);
		SchemaImpl schema = buildSchema(buildContext, schemaDef, true, stats);
		return CubeBuilder.buildDatabase(buildContext, schema, schemaDef, config, stats);
	}

	/**
	 * Unlike build, stats must not be null here, because createStatItem is called on it first;
	 * config is passed on as given.
	 */
	public static Database buildWithoutCheck(SchemaDef schemaDef, Map params, OlapConfig config, Stats stats) throws OlapException, SQLException {
		Stats.StatItem item = stats.createStatItem("create table manager");
		TableManager tableManager = CubeBuilder.getTableManager(schemaDef, params, config, stats);
		item.close();
		BuildContext buildContext = new BuildContext(tableManager, config);
		SchemaImpl schema = buildSchema(buildContext, schemaDef, false, stats);
		return CubeBuilder.buildDatabase(buildContext, schema, schemaDef, config, stats);
	}
	

	// A failed build closes its tables and the connection opened for them.
	private static SchemaImpl buildSchema(BuildContext buildContext, SchemaDef schemaDef, boolean check, Stats stats) throws OlapException, SQLException {
		try {
			return CubeBuilder.buildSchema(buildContext, schemaDef, check, stats);
		} catch (RuntimeException | SQLException e) {
			// The original exception is rethrown unchanged after the close, so callers see the
			// real failure.
			buildContext.close();
			throw e;
		}
	}

	public static Database build(Document schema, Map parameters, OlapConfig config, Stats stats) throws OlapException, SQLException {
		return build(SchemaParser2.parse(schema), parameters, config, stats);
	}

	public static Database build(SchemaDef schema, OlapConfig config, Stats stats) throws OlapException, SQLException {
		return build(schema, new HashMap(), config, stats);
	}

	public static Database build(Document schema, OlapConfig config, Stats stats) throws OlapException, SQLException {
		return build(SchemaParser2.parse(schema), config, stats);
	}

	/**
	 * Merges props into the locale's set, creating that set on first use; a name already present
	 * is overwritten and all other names are kept.
	 */
	public static void setLocalResource(Locale locale, Properties props) {
		Properties res = (Properties) resources.get(locale);
		if (res == null) {
			res = new Properties();
			resources.put(locale, res);
		}
		// propertyNames also lists the names in props' defaults, and getProperty resolves them, so
		// those entries are copied too.
		Enumeration e = props.propertyNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			String value = props.getProperty(name);
			res.setProperty(name, value);
		}
	}

	/**
	 * Uses the JVM default locale as it is at the moment of the call.
	 */
	public static String getResource(String name) {
		return getResource(Locale.getDefault(), name);
	}

	public static String getResource(Locale locale, String name) {
		return getResource(locale, name, null);
	}

	/**
	 * Adds or replaces a single entry, creating the locale's set on first use.
	 */
	public static void setResource(Locale locale, String name, String value) {
		Properties res = (Properties) resources.get(locale);
		if (res == null) {
			res = new Properties();
			resources.put(locale, res);
		}
		res.put(name, value);
	}

	/**
	 * A locale with no set falls back to US; Locale.FRANCE, for example, does not reach a
	 * Locale.FRENCH set. US is seeded at class load, so the fallback set is present.
	 */
	public static String getResource(Locale locale, String name, String defaultValue) {
		Properties res = (Properties) resources.get(locale);
		if (res == null) {
			res = (Properties) resources.get(Locale.US);
		}
		return res.getProperty(name, defaultValue);
	}

	/**
	 * Returns the stored Properties itself, so a caller's changes alter the shared set.
	 */
	public static Properties getResources(Locale locale) {
		Properties res = (Properties) resources.get(locale);
		if (res == null) {
			res = (Properties) resources.get(Locale.US);
		}
		return res;
	}

}
