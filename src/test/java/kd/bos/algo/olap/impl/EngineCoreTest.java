/*
 * Tests build the schema below on an in-memory H2 database that createData fills once for the
 * class, then check two things: the members its rows imply, read through the schema reader, and
 * the values at points, read through an evaluator after buildCubeData. Variants of the test edit
 * the schema text, hand tables in as parameters instead of SQL, or load the aggregator registry in
 * a fresh class loader. Every expected number is traced from the five sales rows.
 */
package kd.bos.algo.olap.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import kd.bos.algo.olap.Aggregator;
import kd.bos.algo.olap.Connection;
import kd.bos.algo.olap.Database;
import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Driver;
import kd.bos.algo.olap.Engine;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapConfig;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.dbsource.ResultSetTable;
import kd.bos.algo.olap.def.SchemaDef;
import kd.bos.algo.olap.def.SchemaLoader;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.SchemaReader;
import kd.bos.algo.olap.util.RepeatableSortedArray;
import kd.bos.algo.olap.util.SortedArray;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Opening a connection on a schema whose data sits in H2, the members its rows imply and the
 * values the built cube data gives.
 */
public class EngineCoreTest {
	/**
	 * A named in-memory H2 database lives only while some connection to it is open, so the static
	 * db connection keeps the data alive for the schema's own Connection element.
	 */
	static final String URL = "jdbc:h2:mem:enginecore";

	/** The tables, with {0} standing for what supplies the data (a Connection or a Parameter). */
	static final String SCHEMA = "<Schema name=\"SalesSchema\">"
			+ "{0}"
			+ "<Table name=\"product\" sql=\"SELECT prod_id, category, prod_name FROM product\"/>"
			+ "<Table name=\"region\" sql=\"SELECT region_id, country, city FROM region\"/>"
			+ "<Dimension name=\"Product\" table=\"product\" primaryKey=\"prod_id\">"
			+ "<Hierarchy hasAll=\"true\" allMemberName=\"All Products\">"
			+ "<Level name=\"Category\" column=\"category\"/><Level name=\"Product\" column=\"prod_name\"/>"
			+ "</Hierarchy></Dimension>"
			+ "<Dimension name=\"Region\" table=\"region\" primaryKey=\"region_id\">"
			+ "<Hierarchy hasAll=\"true\" allMemberName=\"All Regions\">"
			+ "<Level name=\"Country\" column=\"country\"/><Level name=\"City\" column=\"city\"/>"
			+ "</Hierarchy></Dimension>"
			+ "<Cube name=\"Sales\" table=\"sales\">"
			+ "<DimensionUsage name=\"Product\" foreignKey=\"prod_id\"/>"
			+ "<DimensionUsage name=\"Region\" foreignKey=\"region_id\"/>"
			+ "<Measure name=\"Amount\" column=\"amount\" aggregator=\"sum\" formatString=\"#,##0.00\"/>"
			+ "<Measure name=\"Qty\" column=\"qty\" aggregator=\"sum\"/>"
			+ "</Cube></Schema>";

	/**
	 * Fills the placeholder so the engine reads every table itself through SQL. Later tests derive
	 * schemas by String.replace on exact substrings of this text, and a replace whose target no
	 * longer matches does nothing and throws no error.
	 */
	static final String WITH_CONNECTION = SCHEMA.replace("{0}",
			"<Connection driver=\"org.h2.Driver\" connectionString=\"" + URL + "\" user=\"sa\"/>"
					+ "<Table name=\"sales\" sql=\"SELECT prod_id, region_id, amount, qty FROM sales\"/>");

	/**
	 * Opened before the tables are created and closed only after all tests, which keeps the
	 * in-memory data alive between tests.
	 */
	static java.sql.Connection db;

	@BeforeClass
	public static void createData() throws Exception {
		db = DriverManager.getConnection(URL, "sa", "");
		Statement st = db.createStatement();
		st.execute("CREATE TABLE product (prod_id INT PRIMARY KEY, category VARCHAR(20), prod_name VARCHAR(20))");
		st.execute("INSERT INTO product VALUES (1, 'Fruit', 'Apple'), (2, 'Fruit', 'Pear'), (3, 'Drink', 'Tea')");
		st.execute("CREATE TABLE region (region_id INT PRIMARY KEY, country VARCHAR(20), city VARCHAR(20))");
		st.execute("INSERT INTO region VALUES (1, 'China', 'Beijing'), (2, 'China', 'Shanghai'), (3, 'France', 'Paris')");
		st.execute("CREATE TABLE sales (prod_id INT, region_id INT, amount DECIMAL(10, 2), qty INT)");
		// Rows 1 and 5 are both Apple in Beijing, so they meet at one leaf point (10.00 + 2.00 =
		// 12.00); the amounts total 44.75 and the quantities 15.
		st.execute("INSERT INTO sales VALUES (1, 1, 10.00, 1), (1, 2, 20.00, 2), (2, 1, 5.50, 3), (3, 3, 7.25, 4),"
				+ " (1, 1, 2.00, 5)");
		st.close();
	}

	@AfterClass
	public static void dropData() throws Exception {
		db.close();
	}

	static InputStream xml(String s) {
		// The schema text is encoded as UTF-8 bytes so the loader reads it from a stream.
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	static List<String> names(IMemberList members) {
		List<String> names = new ArrayList<String>();
		for (Iterator it = members.iterator(); it.hasNext();) {
			names.add(((Member) it.next()).getName());
		}
		return names;
	}

	static Dimension dimension(SchemaReader reader, String name) {
		for (Dimension d : reader.getCube().getDimensions()) {
			if (d.getName().equals(name)) {
				return d;
			}
		}
		throw new AssertionError("no dimension " + name);
	}

	/** A member by its unique name, whose parts are written here with '/' between them. */
	static Member member(SchemaReader reader, String path) {
		// Turns the slash form into the backtick-quoted unique name, e.g. "Product/All
		// Products/Fruit" becomes `Product`.`All Products`.`Fruit`.
		return reader.getMemberByUniqueName("`" + path.replace("/", "`.`") + "`");
	}

	/** The value at the point of the given members, read through an evaluator of the database. */
	static double value(Connection cn, String... paths) {
		// Each path puts one member into the evaluator's context. The tests call buildCubeData
		// first, and their expected sums treat any dimension not named as its all member, e.g.
		// only Measures/Qty gives the grand total 15.
		Evaluator evaluator = ((ConnectionImpl) cn).getDatabase().getEvaluateContext().createEvaluator();
		for (String path : paths) {
			evaluator.setContext(member(cn.getSchemaReader(), path));
		}
		// Values may come back as different Number types, so they are widened to double and
		// compared with a tolerance.
		return ((Number) evaluator.evaluateCurrent()).doubleValue();
	}

	@Test
	public void schemaFromXmlGivesMembersAndSums() throws Exception {
		// The parameter map is empty because the Connection element in the schema supplies all the
		// data.
		Connection cn = Driver.openConnection(xml(WITH_CONNECTION), new HashMap());
		try {
			SchemaReader reader = cn.getSchemaReader();
			List<String> dims = new ArrayList<String>();
			for (Dimension d : reader.getCube().getDimensions()) {
				dims.add(d.getName());
			}
			assertEquals(Arrays.asList("Product", "Region"), dims);

			Level[] levels = dimension(reader, "Product").getDefaultHierarchy().getLevels();
			List<String> levelNames = new ArrayList<String>();
			for (Level l : levels) {
				levelNames.add(l.getName());
			}
			assertTrue(levelNames.toString(), levelNames.containsAll(Arrays.asList("Category", "Product")));
			Level category = levels[levelNames.indexOf("Category")];
			// The order of level members is not part of what is checked, so the names are sorted
			// before comparing.
			assertEquals(Arrays.asList("Drink", "Fruit"), sorted(names(reader.getLevelMembers(category))));

			Member fruit = member(reader, "Product/All Products/Fruit");
			assertEquals(Arrays.asList("Apple", "Pear"), sorted(names(reader.getMemberChildren(fruit))));
			Member all = reader.getMemberParent(fruit);
			assertTrue(all.isAll());
			assertNull(reader.getMemberParent(all));
			Member tea = member(reader, "Product/All Products/Drink/Tea");
			assertEquals("Drink", reader.getMemberParent(tea).getName());
			assertTrue(tea.isLeaf());
			// a leaf's empty child list is its own: adding to it leaves another leaf's empty
			reader.getMemberChildren(tea).add(fruit);
			assertTrue(reader.getMemberChildren(member(reader, "Product/All Products/Fruit/Apple")).isEmpty());

			Member china = member(reader, "Region/All Regions/China");
			assertEquals(Arrays.asList("Beijing", "Shanghai"), sorted(names(reader.getMemberChildren(china))));
			// The parent link is checked for identity, so it is the very member the reader
			// returns.
			assertSame(china, member(reader, "Region/All Regions/China/Beijing").getParentMember());

			((ConnectionImpl) cn).buildCubeData();
			// leaf: Apple in Beijing, rows 1 and 5: 10.00 + 2.00
			assertEquals(12.0, value(cn, "Product/All Products/Fruit/Apple",
					"Region/All Regions/China/Beijing", "Measures/Amount"), 1e-9);
			// Fruit in China, rows 1, 2, 3, 5: 10.00 + 20.00 + 5.50 + 2.00
			assertEquals(37.5, value(cn, "Product/All Products/Fruit", "Region/All Regions/China",
					"Measures/Amount"), 1e-9);
			// everything, second measure: 1 + 2 + 3 + 4 + 5
			assertEquals(15.0, value(cn, "Measures/Qty"), 1e-9);
		} finally {
			cn.close();
		}
	}

	@Test
	public void eachMeasureRollsUpWithItsOwnAggregator() throws Exception {
		// Adds a max and a count measure and a double-typed copy of amount; the second replace
		// adds the amount_d column that the new measure reads.
		String schema = WITH_CONNECTION.replace("</Cube>", "<Measure name=\"MaxAmount\" column=\"amount\" aggregator=\"max\"/>"
				+ "<Measure name=\"Lines\" column=\"qty\" aggregator=\"count\"/><Measure name=\"AmountD\" column=\"amount_d\" aggregator=\"sum\"/></Cube>")
				.replace("amount, qty FROM", "amount, qty, CAST(amount AS DOUBLE) AS amount_d FROM");
		OlapConfig config = new OlapConfig();
		config.keepAxisInMdxResult = true;
		Connection cn = Driver.openConnection(xml(schema), new HashMap(), config);
		try {
			Map<String, Object> values = MetadataApiTest.query(cn, "WITH MEMBER [Measures].[Both] AS 'Sum({[Measures].[AmountD], [Measures].[Qty]})'"
					+ " SELECT {[Measures].[MaxAmount], [Measures].[Lines], [Measures].[Both]} ON COLUMNS,"
					+ " {[Region].[All Regions], [Region].[All Regions].[China].[Beijing]} ON ROWS FROM [Sales]");
			// The largest single amount is row 2's 20.00, and count gives 5, one per sales row.
			MetadataApiTest.assertValue(20.0, values.get("MaxAmount/All Regions"));
			MetadataApiTest.assertValue(5, values.get("Lines/All Regions"));
			// a Double and an Integer: 44.75 + 15
			MetadataApiTest.assertValue(59.75, values.get("Both/All Regions"));
			// Beijing, rows 1, 3 and 5; Apple's two rows meet at one leaf point
			MetadataApiTest.assertValue(10.0, values.get("MaxAmount/Beijing"));
			// Beijing has rows 1, 3 and 5. Getting 10.0 and 3, not 12.0 and 2, shows each measure
			// is applied per row: rows 1 and 5 are not summed into one point first.
			MetadataApiTest.assertValue(3, values.get("Lines/Beijing"));
		} finally {
			cn.close();
		}
	}

	/**
	 * A caller's own aggregator registered before any lookup joins the built-ins. The registry is
	 * static, so the classes are loaded afresh, with no lookup made yet.
	 */
	@Test
	public void ownAggregatorRegisteredFirstKeepsTheBuiltIns() throws Exception {
		// The code sources of the engine classes and the test classes, so both can be loaded again
		// outside the test's own class loader.
		URL classes = Aggregator.class.getProtectionDomain().getCodeSource().getLocation();
		URL testClasses = EngineCoreTest.class.getProtectionDomain().getCodeSource().getLocation();
		// With a null parent, Aggregator is defined anew by this loader, so its static registry
		// starts with no lookup made, whatever earlier tests did.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes, testClasses }, null)) {
			Class<?> registry = loader.loadClass(Aggregator.class.getName());
			// Reflection is needed because the freshly loaded Aggregator is a different class from
			// the one compiled here. Latest comes from the same loader, so it extends that fresh
			// class.
			registry.getMethod("registerAggregator", registry).invoke(null, loader.loadClass(Latest.class.getName()).newInstance());
			assertEquals("latest", registry.getField("name").get(registry.getMethod("getAggregator", String.class).invoke(null, "latest")));
			// A built-in must still resolve after the custom registration.
			assertEquals("max", registry.getField("name").get(registry.getMethod("getAggregator", String.class).invoke(null, "max")));
		}
	}

	/** The last value that is not null. */
	public static class Latest extends Aggregator {
		public Latest() {
			super("latest");
		}

		public Object appendValue(Object state, Object value) {
			// A null never replaces what is held, e.g. appending 3 then null leaves 3.
			return value != null ? value : state;
		}

		public Object appendAggregator(Object state, Object other) {
			// Merging another partial state follows the same rule as appending a single value.
			return appendValue(state, other);
		}

		public Object getValue(Object state) {
			return state;
		}

		public boolean valueIsCompounded() {
			return false;
		}
	}

	@Test
	public void sortedArraysGrowFromAnyLength() {
		SortedArray sorted = new SortedArray(Comparator.naturalOrder(), 4);
		RepeatableSortedArray repeatable = new RepeatableSortedArray(Comparator.naturalOrder(), 1);
		// Both arrays then take five adds. In the repeatable one, i % 2 gives 1, 0, 1, 0, 1, and
		// all five duplicates are kept.
		repeatable.purge();
		for (int i = 5; i > 0; i--) {
			sorted.add(i);
			repeatable.add(i % 2);
		}
		assertEquals(5, sorted.size());
		assertEquals(5, repeatable.size());
	}

	@Test
	public void factTableAsResultSetParameter() throws Exception {
		// no <Connection>: the dimensions read through JdbcConnection, the facts come as a ResultSet
		String schema = SCHEMA.replace("{0}", "<Parameter name=\"sales\" type=\"Table\"/>");
		// The dimension tables come through the JDBC connection under this key. The fact table is
		// the ResultSet under the parameter's own name, sales.
		Map params = new HashMap();
		params.put("JdbcConnection", db);
		// Leaving out region 2 (Shanghai) drops row 2, so Fruit is rows 1, 3 and 5 (17.5) and
		// France keeps row 4 (qty 4).
		params.put("sales", db.createStatement().executeQuery(
				"SELECT prod_id, region_id, amount, qty FROM sales WHERE region_id <> 2"));
		Connection cn = Driver.openConnection(xml(schema), params);
		try {
			((ConnectionImpl) cn).buildCubeData();
			// Fruit without Shanghai, rows 1, 3, 5: 10.00 + 5.50 + 2.00
			assertEquals(17.5, value(cn, "Product/All Products/Fruit", "Measures/Amount"), 1e-9);
			// France, row 4
			assertEquals(4.0, value(cn, "Region/All Regions/France", "Measures/Qty"), 1e-9);
		} finally {
			cn.close();
		}
	}

	@Test
	public void twoDimensionsShareOneHandedInTable() throws Exception {
		// Region and Country both read the handed-in table, on pool threads; it hands out its rows slowly
		String schema = WITH_CONNECTION.replace("<Table name=\"region\" sql=\"SELECT region_id, country, city FROM region\"/>",
				"<Parameter name=\"region\" type=\"Table\"/>").replace("</Dimension><Cube", "</Dimension>"
				+ "<Dimension name=\"Country\" table=\"region\" primaryKey=\"region_id\"><Hierarchy hasAll=\"true\""
				+ " allMemberName=\"All Countries\"><Level name=\"Country\" column=\"country\"/></Hierarchy></Dimension><Cube")
				.replace("</Cube>", "<DimensionUsage name=\"Country\" foreignKey=\"region_id\"/></Cube>");
		Map params = new HashMap();
		// Each row is delayed by 20 ms so that the two dimension builds reading this one table
		// overlap in time.
		params.put("region", new ResultSetTable(db.createStatement().executeQuery("SELECT * FROM region")) {
			public boolean next() {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// next cannot throw a checked exception, so an interruption is rethrown
					// unchecked.
					throw new IllegalStateException(e);
				}
				return super.next();
			}
		});
		Connection cn = Driver.openConnection(xml(schema), params);
		try {
			SchemaReader reader = cn.getSchemaReader();
			assertEquals(Arrays.asList("Beijing", "Shanghai"),
					sorted(names(reader.getMemberChildren(member(reader, "Region/All Regions/China")))));
			assertEquals(Arrays.asList("China", "France"),
					sorted(names(reader.getMemberChildren(member(reader, "Country/All Countries")))));
			((ConnectionImpl) cn).buildCubeData();
			// China in both: rows 1, 2, 3, 5: 1 + 2 + 3 + 5
			assertEquals(11.0, value(cn, "Region/All Regions/China", "Country/All Countries/China", "Measures/Qty"), 1e-9);
			assertEquals(4.0, value(cn, "Country/All Countries/France", "Measures/Qty"), 1e-9);
		} finally {
			cn.close();
		}
	}

	@Test
	public void buildChecksTheSchema() throws Exception {
		// The replaced attribute appears only on the Qty measure, so Qty is left with no column.
		SchemaDef def = SchemaLoader.load(xml(WITH_CONNECTION.replace(" column=\"qty\"", "")));
		try {
			// A new Stats is passed for the build to record into. The schema check fails the build
			// with the message asserted below.
			Engine.build(def, new HashMap(), new OlapConfig(), new Stats());
			fail();
		} catch (OlapException e) {
			assertEquals("[Measure 'Qty'] of [Cube 'Sales'] has no column.", e.getMessage());
		}
		// opening through the Driver builds without the check
		Driver.openConnection(def, new HashMap()).close();
	}

	/** Engine.build takes a DOM as parsed, with the indentation between its elements. */
	@Test
	public void buildFromIndentedDocument() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(xml(WITH_CONNECTION.replace("><", ">\n\t<")));
		Database database = Engine.build(doc, new HashMap(), new OlapConfig(), new Stats());
		assertEquals("Region", database.schema.getDimension("Region").getName());
		// Frees what the built database holds, since no connection owns it.
		database.release();
	}

	/**
	 * An Error while a dimension is built on a pool thread fails the open instead of hanging it,
	 * and the failed open closes the tables it was given.
	 */
	@Test(timeout = 30000)
	public void errorInDimensionBuildFailsTheOpen() throws Exception {
		// Both the region and sales tables are handed in as parameters, so the open owns closing
		// them.
		String schema = WITH_CONNECTION.replace("<Table name=\"region\" sql=\"SELECT region_id, country, city FROM region\"/>",
				"<Parameter name=\"region\" type=\"Table\"/>").replace("<Table name=\"sales\" sql=\"SELECT prod_id, region_id, amount, qty FROM sales\"/>",
				"<Parameter name=\"sales\" type=\"Table\"/>");
		Map params = new HashMap();
		// Kept in a variable so the test can check afterwards that the failed open closed it.
		ResultSet sales = db.createStatement().executeQuery("SELECT * FROM sales");
		params.put("sales", sales);
		params.put("region", new ResultSetTable(db.createStatement().executeQuery("SELECT * FROM region")) {
			public boolean next() {
				// An Error, not an Exception, thrown while region is read on a pool thread. The
				// timeout catches the case where the open waits forever.
				throw new StackOverflowError();
			}
		});
		try {
			Driver.openConnection(xml(schema), params);
			fail();
		} catch (OlapException e) {
			// The Error arrives as the cause of the OlapException.
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof StackOverflowError);
		}
		assertTrue(sales.isClosed());
	}

	/** A member with self data tells its parent that its children have self data. */
	@Test
	public void selfDataReachesTheParent() {
		// No schema is needed; the parent link is set directly on the field.
		MemberImpl fruit = new MemberImpl();
		MemberImpl apple = new MemberImpl();
		apple.parent = fruit;
		apple.setHasSelfData(true);
		assertTrue(fruit.childrenHasSelfData());
	}

	static List<String> sorted(List<String> list) {
		// Sorts the given list in place and returns that same list, so calls can be nested.
		java.util.Collections.sort(list);
		return list;
	}
}
