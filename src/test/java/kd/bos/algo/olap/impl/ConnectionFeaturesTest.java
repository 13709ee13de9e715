package kd.bos.algo.olap.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import kd.bos.algo.olap.Cell;
import kd.bos.algo.olap.Connection;
import kd.bos.algo.olap.Driver;
import kd.bos.algo.olap.Engine;
import kd.bos.algo.olap.MdxResult;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapConfig;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.Position;

import org.junit.Test;

/**
 * Filter parameters, linked connections, roll-up cube iteration and localized captions, on the
 * sample cube (sample/sales.xml: 12 sales rows) and a budget cube (features/budget.xml).
 */
public class ConnectionFeaturesTest {

	static Connection open(String resource, OlapConfig config) throws Exception {
		try (InputStream in = ConnectionFeaturesTest.class.getClassLoader().getResourceAsStream(resource)) {
			// The resource stream is closed once the connection is open, so the schema must be
			// read fully during the open.
			return Driver.openConnection(in, new HashMap<String, Object>(), config);
		}
	}

	/** Key of a cell: the names of its members (measure last), joined by '|'. */
	static String key(Member[] members) {
		StringBuilder sb = new StringBuilder();
		for (Member m : members) {
			if (sb.length() > 0) {
				sb.append('|');
			}
			sb.append(m.getName());
		}
		return sb.toString();
	}

	static Map<String, Object> cells(Iterator<Cell> it) {
		// The map is sorted by key, so a failed size assertion prints the cells in a stable order.
		Map<String, Object> map = new TreeMap<String, Object>();
		while (it.hasNext()) {
			Cell cell = it.next();
			map.put(key(cell.getMemberContext()), cell.getValue());
		}
		return map;
	}

	static void assertValue(String expected, Object actual) {
		// compareTo ignores scale and equals does not: "192.10" against a value of 192.1 compares
		// equal here but would fail equals.
		assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())));
	}

	@SuppressWarnings("unchecked")
	static List<String[]>[] rowFilter(String[]... rows) {
		// There is one filter per axis, with columns at index 0 and rows at index 1, and null
		// leaves that axis unfiltered. The first array names the dimensions and each later array
		// names one tuple's members in that order.
		return new List[] { null, new ArrayList<String[]>(Arrays.asList(rows)) };
	}

	/** Each axis keeps only the tuples its filter names, in both result forms. */
	@Test
	public void filterKeepsNamedTuples() throws Exception {
		String mdx = "SELECT [Time].[Year].Members ON COLUMNS,"
				+ " CrossJoin([Product].[Category].Members, [Region].[Country].Members) ON ROWS FROM [Sales]";
		List<String[]>[] filters = rowFilter(new String[] { "Product", "Region" },
				new String[] { "Fruit", "France" }, new String[] { "Drink", "China" }, new String[] { "Fruit", "Mars" });
		// columns: 2024 only; rows: two tuples, and a row naming an unknown member, which is dropped
		filters[0] = new ArrayList<String[]>(Arrays.asList(new String[] { "Time" }, new String[] { "2024" }));
		// The same filters must give the same cells whether or not the result keeps its axes.
		for (boolean keepAxis : new boolean[] { false, true }) {
			OlapConfig config = new OlapConfig();
			config.keepAxisInMdxResult = keepAxis;
			Connection cn = open("sample/sales.xml", config);
			try {
				MdxResult result = cn.executeMdxQuery(mdx, filters);
				Map<String, Object> cells = cells(result.getCellIterator());
				// There are two cells, because the Mars row names no member and adds no tuple.
				assertEquals(cells.toString(), 2, cells.size());
				// Fruit in France, 2024: 150.00 (Pear, Paris) + 42.10 (Pear, Lyon)
				assertValue("192.10", cells.get("Fruit|France|2024|Amount"));
				// Drink in China, 2024: 310.00 (Coffee, Beijing) + 190.00 (Coffee, Shanghai)
				assertValue("500.00", cells.get("Drink|China|2024|Amount"));
				if (keepAxis) {
					assertEquals(1, result.getAxes()[0].getPositions().length);
					Position[] rows = result.getAxes()[1].getPositions();
					assertEquals(2, rows.length);
					assertEquals("Fruit|France", key(rows[0].getMembers()));
					assertEquals("Drink|China", key(rows[1].getMembers()));
					// The coordinates are {column, row}: column 0 is 2024 and row 1 is
					// Drink|China, the second tuple kept.
					assertValue("500.00", result.getCell(new int[] { 0, 1 }).getValue());
				}
			} finally {
				cn.close();
			}
		}
	}

	/** On a NON EMPTY axis, a named tuple without data is dropped. */
	@Test
	public void filterOnNonEmptyAxisDropsEmptyTuple() throws Exception {
		OlapConfig config = new OlapConfig();
		config.keepAxisInMdxResult = true;
		Connection cn = open("sample/sales.xml", config);
		try {
			// Apple sold in Beijing, Lyon and Shanghai, never in Paris
			MdxResult result = cn.executeMdxQuery("SELECT {[Measures].[Amount]} ON COLUMNS, NON EMPTY"
					+ " CrossJoin([Product].[Product].Members, [Region].[City].Members) ON ROWS FROM [Sales]",
					rowFilter(new String[] { "Product", "Region" }, new String[] { "Apple", "Paris" },
							new String[] { "Apple", "Lyon" }));
			Position[] rows = result.getAxes()[1].getPositions();
			// Apple|Paris was named but has no sales, so the NON EMPTY axis drops it.
			assertEquals(1, rows.length);
			assertEquals("Apple|Lyon", key(rows[0].getMembers()));
			assertValue("64.25", result.getCell(new int[] { 0, 0 }).getValue());
		} finally {
			cn.close();
		}
	}

	/**
	 * In both result forms: a header field naming no dimension is passed over on a NON EMPTY
	 * axis; a filter whose every row is dropped leaves its axis without tuples.
	 */
	@Test
	public void filterWithUnknownFieldOrNoKnownRow() throws Exception {
		String mdx = "SELECT {[Measures].[Amount]} ON COLUMNS, NON EMPTY [Product].[Product].Members ON ROWS FROM [Sales]";
		for (boolean keepAxis : new boolean[] { false, true }) {
			OlapConfig config = new OlapConfig();
			config.keepAxisInMdxResult = keepAxis;
			Connection cn = open("sample/sales.xml", config);
			try {
				Map<String, Object> cells = cells(cn.executeMdxQuery(mdx,
						rowFilter(new String[] { "Product", "Colour" }, new String[] { "Apple", "Red" })).getCellIterator());
				assertEquals(cells.toString(), 1, cells.size());
				// The key covers every dimension, and the ones not on an axis appear at their all
				// members.
				assertValue("259.25", cells.get("Apple|All Regions|All Periods|Amount")); // 120.00 + 64.25 + 75.00
				// Mango is no member, so every filter row is dropped and the row axis gives no
				// cells at all.
				cells = cells(cn.executeMdxQuery(mdx, rowFilter(new String[] { "Product" }, new String[] { "Mango" }))
						.getCellIterator());
				assertEquals(cells.toString(), 0, cells.size());
			} finally {
				cn.close();
			}
		}
	}

	/** LinkValue reads the linked cube at the current Product member; Region and Time are not in it. */
	@Test
	public void linkValueReadsOtherCube() throws Exception {
		Connection sales = open("sample/sales.xml", new OlapConfig());
		Connection budget = open("features/budget.xml", new OlapConfig());
		try {
			// "budget" is the name that LinkValue's first argument looks up.
			sales.addLink("budget", budget);
			Map<String, Object> cells = cells(sales.executeMdxQuery(
					"WITH MEMBER [Measures].[Plan] AS 'LinkValue(\"budget\", \"[Measures].[Plan]\")'"
							+ " MEMBER [Measures].[Cost] AS 'LinkValue(\"budget\", \"[Measures].[Cost]\")'"
							+ " MEMBER [Measures].[Total] AS 'LinkValue(\"budget\", \"[Product].[All Products]\")'"
							+ " SELECT {[Measures].[Plan], [Measures].[Cost], [Measures].[Total]} ON COLUMNS, [Product].[Category].Members"
							+ " ON ROWS FROM [Sales] WHERE ([Region].[All Regions].[China])").getCellIterator());
			assertValue("500", cells.get("Fruit|China|All Periods|Plan")); // 300 + 200
			assertValue("150", cells.get("Drink|China|All Periods|Plan")); // 100 + 50
			assertValue("200", cells.get("Fruit|China|All Periods|Cost")); // 120 + 80
			// the second argument's members override the current ones, and Cost does not carry over
			// to a call that names no measure: Plan, 300 + 200 + 100 + 50
			assertValue("650", cells.get("Fruit|China|All Periods|Total"));
			assertValue("650", cells.get("Drink|China|All Periods|Total"));
		} finally {
			sales.close();
			budget.close();
		}
	}

	/** A link name never added fails the query. */
	@Test
	public void linkValueUnknownLinkFails() throws Exception {
		Connection sales = open("sample/sales.xml", new OlapConfig());
		try {
			sales.executeMdxQuery("WITH MEMBER [Measures].[Plan] AS 'LinkValue(\"nowhere\", \"[Measures].[Amount]\")'"
					+ " SELECT {[Measures].[Plan]} ON COLUMNS, [Product].[Category].Members ON ROWS FROM [Sales]");
			fail("unknown link accepted");
		} catch (OlapException e) {
			assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("link nowhere not found."));
		} finally {
			sales.close();
		}
	}

	/** The roll-up cube holds the stored cells and their roll-ups to the named members only. */
	@Test
	public void cellIteratorRollsUpToNamedMembers() throws Exception {
		OlapConfig config = new OlapConfig();
		// cellIterator needs the roll-up cube; the default cube data throws, as
		// cellIteratorNeedsRollupCube shows.
		config.onlyRollupCubes = true;
		Connection cn = open("sample/sales.xml", config);
		try {
			// unique names in the engine's form, quoted with backticks
			cn.getMetadataAPI().setRollupMembers(
					Arrays.asList("`Product`.`All Products`.`Fruit`", "`Region`.`All Regions`.`France`"));
			Map<String, Object> cells = cells(cn.cellIterator());
			// 12 stored points (every row has its own month); 6 Fruit rows rolled to Fruit, 5 French
			// rows (4, 5, 7, 10, 12) rolled to France, and 3 rows both Fruit and French (5, 7, 12)
			assertEquals(cells.toString(), 12 + 6 + 5 + 3, cells.size());
			assertValue("230.00", cells.get("Coffee|Paris|5|Amount")); // row 4, stored
			assertValue("120.00", cells.get("Fruit|Beijing|1|Amount")); // row 1 (Apple), 2023-01
			assertValue("58.40", cells.get("Tea|France|7|Amount")); // row 10 (Tea, Lyon), 2024-07
			assertValue("150.00", cells.get("Fruit|France|1|Amount")); // row 7 (Pear, Paris), 2024-01
			// Drink was not named, so its rows have no roll-up point.
			assertEquals(null, cells.get("Drink|Shanghai|4|Amount")); // Drink is not a roll-up member
		} finally {
			cn.close();
		}
	}

	/** With no roll-up members set, every ancestor is a roll-up target, up to the grand total. */
	@Test
	public void cellIteratorRollsUpToAllAncestorsByDefault() throws Exception {
		OlapConfig config = new OlapConfig();
		config.onlyRollupCubes = true;
		Connection cn = open("sample/sales.xml", config);
		try {
			Map<String, Object> cells = cells(cn.cellIterator());
			// sum of the 12 amounts: Fruit 531.85 + Drink 933.30
			assertValue("1465.15", cells.get("All Products|All Regions|All Periods|Amount"));
			// 2023: 120.00 + 80.50 + 45.00 + 230.00 + 64.25 + 99.90
			assertValue("639.65", cells.get("All Products|All Regions|2023|Amount"));
		} finally {
			cn.close();
		}
	}

	/** The default cube data keeps no cell list to iterate. */
	@Test(expected = OlapException.class)
	public void cellIteratorNeedsRollupCube() throws Exception {
		Connection cn = open("sample/sales.xml", new OlapConfig());
		try {
			cn.cellIterator();
		} finally {
			cn.close();
		}
	}

	/**
	 * The all member's caption takes its prefix from the resources of the default locale (the
	 * hierarchy reads Locale.getDefault(); nothing reads the connection's setLocale).
	 */
	@Test
	public void allMemberCaptionFromResources() throws Exception {
		// The default locale is JVM-wide, so it is restored in finally to keep other tests on the
		// locale they expect.
		Locale saved = Locale.getDefault();
		Properties german = new Properties();
		german.setProperty("allMemberCaptionPrefix", "Alle ");
		Engine.setLocalResource(Locale.GERMANY, german);
		Locale.setDefault(Locale.GERMANY);
		Connection cn = null;
		try {
			assertEquals("Alle ", Engine.getResource("allMemberCaptionPrefix"));
			// a second set merges into the first
			Properties more = new Properties();
			more.setProperty("yearPrefix", "Jahr ");
			Engine.setLocalResource(Locale.GERMANY, more);
			assertEquals("Alle ", Engine.getResource(Locale.GERMANY, "allMemberCaptionPrefix"));
			assertEquals("Jahr ", Engine.getResource(Locale.GERMANY, "yearPrefix"));
			// a locale with no resources falls back to the US ones
			assertEquals("All ", Engine.getResource(Locale.JAPAN, "allMemberCaptionPrefix"));
			cn = open("sample/sales.xml", new OlapConfig());
			Iterator<Cell> it = cn.executeMdxQuery(
					"SELECT {[Measures].[Amount]} ON COLUMNS, {[Product].[All Products]} ON ROWS FROM [Sales]")
					.getCellIterator();
			Member all = it.next().getMemberContext()[0];
			assertEquals("All Products", all.getName());
			// The caption is the German prefix followed by the dimension name, not the member name
			// "All Products".
			assertEquals("Alle Product", all.getCaption());
		} finally {
			Locale.setDefault(saved);
			if (cn != null) {
				cn.close();
			}
		}
	}
}
