/*
 * Tests TableManager against an in-memory H2 database that is filled once per class: a three-row
 * product table and a four-row sales table. The cases cover tables declared in the schema with
 * their own connection, every kind of Table parameter value, the error for a parameter with no
 * value, and re-reading a table shared by a dimension and the cube. Helpers build a SchemaDef from
 * an XML fragment and a manager with default config and stats. read() drains one column and closes
 * the table, so each call consumes the table it is given.
 */
package kd.bos.algo.olap.dbsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.olap.OlapConfig;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.def.SchemaDef;
import kd.bos.algo.olap.def.SchemaLoader;
import kd.bos.algo.olap.def.TableDef;
import kd.bos.algo.olap.impl.Stats;
import kd.bos.algo.olap.util.SqlParamSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TableManagerTest {
	/**
	 * The first test's schema opens its own connection to this same in-memory database. The data
	 * is visible there only while conn, opened before all tests and closed after them, keeps the
	 * database alive.
	 */
	static final String URL = "jdbc:h2:mem:tablemanager";

	static Connection conn;

	@BeforeClass
	public static void createData() throws Exception {
		conn = DriverManager.getConnection(URL, "sa", "");
		Statement st = conn.createStatement();
		st.execute("CREATE TABLE product (prod_id INT, category VARCHAR(20))");
		st.execute("INSERT INTO product VALUES (1, 'food'), (2, 'food'), (3, 'toys')");
		st.execute("CREATE TABLE sales (prod_id INT, amount DECIMAL(10,2))");
		// The NULL amount is in the second row; the first test asserts it comes back as null at
		// index 1.
		st.execute("INSERT INTO sales VALUES (1, 10.50), (2, NULL), (3, 7.00), (1, 1.25)");
		st.close();
	}

	@AfterClass
	public static void dropData() throws Exception {
		conn.close();
	}

	/**
	 * Wraps the fragment in a Schema element named "s", so tests pass only the inner elements.
	 */
	static SchemaDef schema(String body) {
		String xml = "<Schema name=\"s\">\n" + body + "\n</Schema>";
		return SchemaLoader.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	static TableManager manager(SchemaDef def, Map params) throws Exception {
		return new TableManager(def, params, new OlapConfig(), new Stats());
	}

	/** Reads one column of every row, then closes the table. */
	static List<Object> read(Table table, String column) {
		int index = table.getColumnIndex(column);
		List<Object> values = new ArrayList<Object>();
		while (table.next()) {
			values.add(table.getValue(index));
		}
		table.close();
		return values;
	}

	@Test
	public void tablesFromSchemaConnectionAndSql() throws Exception {
		// a declared Table runs its SQL; the cube's undeclared table is read whole
		TableManager tm = manager(schema(
				"<Connection driver=\"org.h2.Driver\" connectionString=\"" + URL + "\" user=\"sa\"/>\n"
				+ "<Table name=\"product\" sql=\"SELECT prod_id AS id, category FROM product WHERE category = 'food'\"/>\n"
				+ "<Dimension name=\"Product\" table=\"product\" primaryKey=\"id\"/>\n"
				+ "<Cube name=\"Sales\" table=\"sales\"/>"), new HashMap());

		// Only the food products, 1 and 2, pass the declared SQL. The column is looked up as "ID"
		// for the alias id.
		assertEquals(Arrays.asList(1, 2), read(tm.getTable("Product"), "ID"));

		Table sales = tm.getTable("sales");
		// The cube's sales table has no Table declaration, so every column of the raw table is
		// read: prod_id and amount.
		assertEquals(2, sales.getColumnCount());
		List<Object> amounts = read(sales, "amount");
		assertEquals(4, amounts.size());
		assertNull(amounts.get(1));
		// clear() releases what the manager holds, including the connection it opened from the
		// schema's Connection element.
		tm.clear();
		// the connection the manager opened is closed with it
		assertTrue(tm.conn.isClosed());
	}

	@Test
	public void tableParameters() throws Exception {
		SchemaDef def = schema("<Parameter name=\"facts\" type=\"Table\"/>\n"
				+ "<Parameter name=\"bySql\" type=\"table\"/>\n"
				+ "<Parameter name=\"byDef\" type=\"Table\"/>\n"
				+ "<Parameter name=\"bySqlParam\" type=\"Table\"/>\n"
				+ "<Parameter name=\"byDateTime\" type=\"Table\"/>\n"
				+ "<Cube name=\"Sales\" table=\"facts\"/>");
		Map params = new HashMap();
		// Under this key, the caller's connection is what the SQL-based parameters run on.
		params.put("JdbcConnection", conn);
		// the fact table comes as a ResultSet, with the default config
		params.put("facts", conn.createStatement().executeQuery("SELECT prod_id FROM sales"));
		params.put("bySql", "SELECT prod_id FROM product WHERE prod_id > 1");
		params.put("byDef", new TableDef("t", "SELECT category FROM product WHERE prod_id = 3"));
		params.put("bySqlParam", new SqlWithParamTableDef("SELECT prod_id FROM sales WHERE prod_id = ?",
				new SqlParamSet().addInt(1)));
		Timestamp noon = Timestamp.valueOf("2024-03-01 12:30:00");
		params.put("byDateTime", new SqlWithParamTableDef("SELECT CAST(? AS TIMESTAMP) AS t FROM product WHERE prod_id = 3",
				new SqlParamSet().addDateTime(new java.sql.Date(noon.getTime()))));
		TableManager tm = manager(def, params);

		// The lookup succeeds with "FACTS" although the parameter is named facts. The ResultSet
		// yields all four sales rows in insertion order.
		assertEquals(Arrays.asList(1, 2, 3, 1), read(tm.getTable("FACTS"), "prod_id"));
		assertEquals(Arrays.asList(2, 3), read(tm.getTable("bySql"), "prod_id"));
		assertEquals(Arrays.asList("toys"), read(tm.getTable("byDef"), "category"));
		// Two sales rows have prod_id 1. The ? is bound from the SqlParamSet.
		assertEquals(Arrays.asList(1, 1), read(tm.getTable("bySqlParam"), "prod_id"));
		// a date-time parameter keeps its time of day
		assertEquals(Arrays.asList(noon), read(tm.getTable("byDateTime"), "t"));
		// inlined, bytes give a hex literal
		assertEquals("SELECT X'01AB'", new SqlParamSet().addBytes(new byte[] { 1, (byte) 0xAB }).getSqlWithParams("SELECT ?"));
		tm.clear();
	}

	@Test
	public void parameterWithoutValueFails() throws Exception {
		SchemaDef def = schema("<Parameter name=\"facts\" type=\"Table\"/>\n<Cube name=\"Sales\" table=\"facts\"/>");
		try {
			// A declared Table parameter with no entry in the map fails while the manager is
			// built, before any table is read.
			manager(def, new HashMap());
			fail();
		} catch (OlapException e) {
			assertEquals("Parameter 'facts' has no data.", e.getMessage());
		}
	}

	@Test
	public void twoUsersOfOneTableReadAllRows() throws Exception {
		// a dimension and the cube share one table: the second user must not get a consumed cursor
		Map params = new HashMap();
		params.put("JdbcConnection", conn);
		TableManager tm = manager(schema("<Table name=\"sales\" sql=\"SELECT prod_id, amount FROM sales\"/>\n"
				+ "<Dimension name=\"P\" table=\"sales\" primaryKey=\"prod_id\"/>\n"
				+ "<Cube name=\"Sales\" table=\"sales\"/>"), params);

		// After reading and releasing, a second getTable must again return all four rows, not a
		// cursor already at its end.
		assertEquals(Arrays.asList(1, 2, 3, 1), read(tm.getTable("sales"), "prod_id"));
		tm.releaseTable("sales");
		assertEquals(Arrays.asList(1, 2, 3, 1), read(tm.getTable("sales"), "prod_id"));
		tm.releaseTable("sales");
	}
}
