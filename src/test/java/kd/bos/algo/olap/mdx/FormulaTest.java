/*
 * Runs MDX with WITH formulas, or schema-defined ones, against formula/plain.xml or
 * formula/formula.xml, and checks cells against sums of the per-product totals. Most tests go
 * through query, which opens a new connection for each call, reads both axes, keys every cell by
 * the names of its column and row members, and closes the connection before returning.
 * cellCalculationsEndWithTheirQuery instead runs two queries on one connection from
 * MetadataApiTest, to show that a query's cell calculations do not carry over to the next query.
 */
package kd.bos.algo.olap.mdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.olap.Axis;
import kd.bos.algo.olap.CalculatedMember;
import kd.bos.algo.olap.Cell;
import kd.bos.algo.olap.Connection;
import kd.bos.algo.olap.Driver;
import kd.bos.algo.olap.MdxResult;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapConfig;
import kd.bos.algo.olap.Position;
import kd.bos.algo.olap.impl.MetadataApiTest;

import org.junit.Test;

/**
 * Calculated members, named sets and cell calculations, in the query (WITH) and in the schema, on
 * the rows of sample/sales.sql. By product: Apple 259.25, Pear 272.60, Tea 203.30, Coffee 730.00;
 * Fruit 531.85, Drink 933.30, all 1465.15.
 */
public class FormulaTest {

	/**
	 * Square-bracket MDX names, spliced straight into the query text.
	 */
	private static final String FRUIT = "[Product].[All Products].[Fruit]";
	private static final String DRINK = "[Product].[All Products].[Drink]";

	/**
	 * Opens a connection on a schema from the classpath, runs a query of two axes and keys its
	 * cells by "column member/row member".
	 */
	static Map<String, Cell> query(String schema, String mdx) throws Exception {
		OlapConfig config = new OlapConfig();
		// The result is read through getAxes below, so the config asks for the axes to be kept in
		// the result.
		config.keepAxisInMdxResult = true;
		Connection cn;
		// The schema stream is closed as soon as openConnection returns, so the schema must be
		// fully read by then.
		try (InputStream in = FormulaTest.class.getResourceAsStream(schema)) {
			cn = Driver.openConnection(in, new HashMap<String, Object>(), config);
		}
		// The connection is closed in finally, even when the query throws; the returned Cell
		// objects are read by the tests after this close.
		try {
			MdxResult result = cn.executeMdxQuery(mdx);
			Axis[] axes = result.getAxes();
			Position[] cols = axes[0].getPositions();
			Position[] rows = axes[1].getPositions();
			Map<String, Cell> cells = new HashMap<String, Cell>();
			for (int c = 0; c < cols.length; c++) {
				for (int r = 0; r < rows.length; r++) {
					// Only the first member of each position names the key, so positions whose
					// first members share a name overwrite each other, e.g. both would land on
					// "Amount/Fruit".
					String key = cols[c].getMembers()[0].getName() + "/" + rows[r].getMembers()[0].getName();
					cells.put(key, result.getCell(new int[] { c, r }));
				}
			}
			return cells;
		} finally {
			cn.close();
		}
	}

	static void assertValue(double expected, Cell cell) {
		assertEquals(expected, ((Number) cell.getValue()).doubleValue(), 1e-9);
	}

	@Test
	public void solveOrderDecidesTheCrossingOfTwoCalculatedMembers() throws Exception {
		// %d is Plus's SOLVE_ORDER, filled in by String.format below; Both is fixed at 2, so the
		// call with 1 lets Both's formula compute the crossing and the call with 3 lets Plus's
		// formula compute it.
		String mdx = "WITH MEMBER [Measures].[Plus] AS '[Measures].[Amount] + 1', SOLVE_ORDER = %d"
				+ " MEMBER [Product].[All Products].[Both] AS '" + FRUIT + " + " + DRINK + "', SOLVE_ORDER = 2"
				+ " SELECT {[Measures].[Amount], [Measures].[Plus]} ON COLUMNS,"
				+ " {" + FRUIT + ", [Product].[All Products].[Both]} ON ROWS FROM [Sales]";
		Map<String, Cell> cells = query("/formula/plain.xml", String.format(mdx, 1));
		assertValue(532.85, cells.get("Plus/Fruit"));
		// Both with plain Amount: 531.85 + 933.30 = 1465.15.
		assertValue(1465.15, cells.get("Amount/Both"));
		// Both wins: (531.85 + 1) + (933.30 + 1)
		assertValue(1467.15, cells.get("Plus/Both"));

		cells = query("/formula/plain.xml", String.format(mdx, 3));
		// Plus wins: (531.85 + 933.30) + 1
		assertValue(1466.15, cells.get("Plus/Both"));
	}

	@Test
	public void cachedMemberWithFormatString() throws Exception {
		// CACHE sets the member's cache type, checked at the end, and FORMAT_STRING '0.0' turns
		// 1063.70 into "1063.7".
		Map<String, Cell> cells = query("/formula/plain.xml",
				"WITH CACHE MEMBER [Measures].[Double] AS '[Measures].[Amount] * 2', FORMAT_STRING = '0.0'"
						+ " SELECT {[Measures].[Double]} ON COLUMNS, [Product].[Category].Members ON ROWS FROM [Sales]");
		Cell fruit = cells.get("Double/Fruit");
		assertValue(1063.70, fruit);
		assertEquals("1063.7", fruit.getFormattedValue());
		assertEquals("1866.6", cells.get("Double/Drink").getFormattedValue());
		// The last entry of the member context is taken to be the measure, here the calculated
		// Double.
		Member measure = fruit.getMemberContext()[fruit.getMemberContext().length - 1];
		assertSame(CacheType.CACHE, ((CalculatedMember) measure).getCacheType());
	}

	@Test
	public void namedSetOnAnAxisAndInAFormula() throws Exception {
		// Filter drops Apple 259.25 and Tea 203.30 and keeps Pear 272.60 and Coffee 730.00; with
		// BigSum that gives three rows on one column, hence three cells.
		Map<String, Cell> cells = query("/formula/plain.xml",
				"WITH SET [Big] AS 'Filter([Product].[Product].Members, [Measures].[Amount] > 260)'"
						+ " MEMBER [Product].[All Products].[BigSum] AS 'Sum([Big])'"
						+ " SELECT {[Measures].[Amount]} ON COLUMNS, {[Big], [Product].[All Products].[BigSum]} ON ROWS FROM [Sales]");
		assertEquals(3, cells.size());
		assertValue(272.60, cells.get("Amount/Pear"));
		assertValue(730.00, cells.get("Amount/Coffee"));
		// 272.60 + 730.00
		assertValue(1002.60, cells.get("Amount/BigSum"));
	}

	@Test
	public void cellCalculationCoversOnlyItsCells() throws Exception {
		// The FOR set lists only Apple, so Apple becomes 259.25 * 10 = 2592.50 while Pear and
		// Fruit keep their cube values.
		Map<String, Cell> cells = query("/formula/plain.xml",
				"WITH CELL CALCULATION [Ten] FOR '{" + FRUIT + ".[Apple]}' AS '[Measures].[Amount] * 10'"
						+ " SELECT {[Measures].[Amount]} ON COLUMNS, {" + FRUIT + ".[Apple], " + FRUIT + ".[Pear], " + FRUIT
						+ "} ON ROWS FROM [Sales]");
		assertValue(2592.50, cells.get("Amount/Apple"));
		assertValue(272.60, cells.get("Amount/Pear"));
		// the parent is read from the cube: 259.25 + 272.60
		assertValue(531.85, cells.get("Amount/Fruit"));
	}

	@Test
	public void cellCalculationWithConditionReadsTheCellWithoutIt() throws Exception {
		Map<String, Cell> cells = query("/formula/plain.xml",
				"WITH CELL CALCULATION [Ten] FOR '{" + FRUIT + ".[Apple], " + FRUIT + ".[Pear]}' AS '[Measures].[Amount] * 10',"
						+ " CONDITION = [Measures].[Amount] > 260"
						+ " SELECT {[Measures].[Amount]} ON COLUMNS, {" + FRUIT + ".[Apple], " + FRUIT + ".[Pear]} ON ROWS FROM [Sales]");
		// Apple 259.25 fails the condition, Pear 272.60 passes
		assertValue(259.25, cells.get("Amount/Apple"));
		assertValue(2726.00, cells.get("Amount/Pear"));
	}

	@Test
	public void cellCalculationsEndWithTheirQuery() throws Exception {
		// One connection serves both queries, so a calculation that outlived its query would show
		// up in the second result.
		Connection cn = MetadataApiTest.open(new OlapConfig());
		try {
			String axes = " SELECT {[Measures].[Amount]} ON COLUMNS, {" + FRUIT + ".[Apple], " + FRUIT + ".[Pear]} ON ROWS FROM [Sales]";
			// A doubles Apple to 259.25 * 2 = 518.50 and B adds one to Pear, 272.60 + 1 = 273.60.
			Map<String, Object> values = MetadataApiTest.query(cn, "WITH CELL CALCULATION [A] FOR '{" + FRUIT + ".[Apple]}'"
					+ " AS '[Measures].[Amount] * 2' CELL CALCULATION [B] FOR '{" + FRUIT + ".[Pear]}' AS '[Measures].[Amount] + 1'" + axes);
			MetadataApiTest.assertValue(518.50, values.get("Amount/Apple"));
			MetadataApiTest.assertValue(273.60, values.get("Amount/Pear"));
			// the same connection: only this query's calculation applies
			values = MetadataApiTest.query(cn, "WITH CELL CALCULATION [Triple] FOR '{" + FRUIT + ".[Apple]}' AS '[Measures].[Amount] * 3'" + axes);
			// Triple alone applies: 259.25 * 3 = 777.75, and Pear is back to its cube value
			// because B is gone.
			MetadataApiTest.assertValue(777.75, values.get("Amount/Apple"));
			MetadataApiTest.assertValue(272.60, values.get("Amount/Pear"));
		} finally {
			cn.close();
		}
	}

	@Test
	public void calculatedMemberOfTheSchema() throws Exception {
		// Tax is not declared in the query, so it comes from formula.xml.
		Map<String, Cell> cells = query("/formula/formula.xml",
				"SELECT {[Measures].[Tax]} ON COLUMNS, {" + DRINK + ".[Tea]} ON ROWS FROM [Sales]");
		// 203.30 * 0.1, formatted "0.0"
		assertValue(20.33, cells.get("Tax/Tea"));
		assertEquals("20.3", cells.get("Tax/Tea").getFormattedValue());
	}

	/**
	 * formula.xml: Juice = Coffee * 2 in each leaf cell; Mix = Apple * 10 in the French cities
	 * (scope France); an expression for leaves only on Drink, which is no leaf, is left out. The
	 * parents add up the computed leaves.
	 */
	@Test
	public void memberExpressionsAndScopesOfTheSchema() throws Exception {
		Map<String, Cell> cells = query("/formula/formula.xml",
				"SELECT {[Region].[All Regions].[China], [Region].[All Regions].[France], [Region].[All Regions]} ON COLUMNS,"
						+ " {" + FRUIT + ".[Mix], " + DRINK + ".[Juice], " + FRUIT + ", " + DRINK + "} ON ROWS FROM [Sales]");
		// Coffee: China 310 + 190, France 230
		assertValue(1000.00, cells.get("China/Juice"));
		assertValue(460.00, cells.get("France/Juice"));
		assertValue(1460.00, cells.get("All Regions/Juice"));
		// Apple in France: Lyon 64.25; nothing in China
		assertNull(cells.get("China/Mix").getValue());
		assertValue(642.50, cells.get("France/Mix"));
		// Fruit in France: Apple 64.25 + Pear 150 + 42.10 + Mix 642.50
		assertValue(898.85, cells.get("France/Fruit"));
		// China's Fruit is plain Apple and Pear, since Mix adds nothing there.
		assertValue(275.50, cells.get("China/Fruit"));
		// Drink: Tea 203.30 + Coffee 730.00 + Juice 1460.00
		assertValue(2393.30, cells.get("All Regions/Drink"));
	}
}
