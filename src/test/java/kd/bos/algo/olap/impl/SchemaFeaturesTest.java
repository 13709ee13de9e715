package kd.bos.algo.olap.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.olap.Cell;
import kd.bos.algo.olap.Connection;
import kd.bos.algo.olap.Database;
import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Driver;
import kd.bos.algo.olap.Engine;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapConfig;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.Relation;
import kd.bos.algo.olap.def.PermissionDef;
import kd.bos.algo.olap.def.SchemaDef;
import kd.bos.algo.olap.def.SchemaLoader;
import kd.bos.algo.olap.def.TableDef;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The members and values that schema features imply, on features/features.xml + features.sql:
 * a parent-child Account level weighted by a member property (Liabilities -1), a Store level
 * without an all member, Year/Quarter/Month levels on a date column, a relation, a partition
 * and a permission. Facts: Cash 100 (North, 2023-02-10), Bank 50 (North, 2023-05-20),
 * Loans 30 (North, 2023-05-21), Cash 40 (South, 2024-11-02), Loans 10 (South, 2024-12-30).
 */
public class SchemaFeaturesTest {
	/**
	 * Shared by all tests and opened once per class. Tests that change the schema open their own
	 * connection from load().
	 */
	static Connection cn;

	/**
	 * Parses the file again on each call, so a test can change the returned SchemaDef without
	 * touching cn.
	 */
	static SchemaDef load() throws Exception {
		try (InputStream in = SchemaFeaturesTest.class.getClassLoader().getResourceAsStream("features/features.xml")) {
			return SchemaLoader.load(in);
		}
	}

	@BeforeClass
	public static void open() throws Exception {
		cn = Driver.openConnection(load(), new HashMap<String, Object>(), new OlapConfig());
	}

	@AfterClass
	public static void close() {
		cn.close();
	}

	/** The row members seen by byRow, by name. */
	static Map<String, Member> rows = new HashMap<String, Member>();

	/** Cells of a query with Amount on columns, keyed by the name of the member at rowIndex. */
	static Map<String, Object> byRow(String rowSet, int rowIndex) {
		// Sorted, so keySet().toString() has a fixed order.
		Map<String, Object> map = new TreeMap<String, Object>();
		Iterator<Cell> it = cn.executeMdxQuery("SELECT {[Measures].[Amount]} ON COLUMNS, " + rowSet
				+ " ON ROWS FROM [Ledger]").getCellIterator();
		while (it.hasNext()) {
			Cell cell = it.next();
			// rowIndex is the member's dimension position in the cell context: Account 0, Store 1,
			// Time 2.
			Member m = cell.getMemberContext()[rowIndex];
			map.put(m.getName(), cell.getValue());
			rows.put(m.getName(), m);
		}
		return map;
	}

	static void assertValue(String expected, Object actual) {
		// compareTo ignores scale, so "140" matches 140.00; a null value throws.
		assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())));
	}

	/** Parent-child level: members hang under their parent row; the weight property scales the roll-up. */
	@Test
	public void parentChildLevelWithWeights() {
		Map<String, Object> cells = byRow("[Account].Members", 0);
		// The map is the failure message. The six members are Net, Assets, Liabilities, Cash, Bank
		// and Loans.
		assertEquals(cells.toString(), 6, cells.size());
		assertValue("140", cells.get("Cash")); // 100 + 40
		assertValue("50", cells.get("Bank"));
		assertValue("190", cells.get("Assets")); // Cash + Bank
		assertValue("40", cells.get("Liabilities")); // Loans 30 + 10
		assertValue("150", cells.get("Net")); // Assets * 1 + Liabilities * -1
		Member cash = rows.get("Cash");
		assertEquals("Assets", cash.getParentMember().getName());
		assertEquals(2, cash.getLevel().getDepth()); // Net 0, Assets 1, Cash 2
		assertEquals(-1, rows.get("Liabilities").getWeight().intValue());
		assertEquals("[Bank, Cash]", byRow("[Account].[Net].[Assets].Children", 0).keySet().toString());
	}

	/** A parent-child level stops at its maxDepth: no level is made below it. */
	@Test
	public void parentChildLevelStopsAtMaxDepth() throws Exception {
		SchemaDef def = load();
		// Assumes Account is the first dimension and its parent-child level the first level. Depth
		// 1 keeps Net and Assets but nothing under them.
		def.dimensions[0].hierarchies[0].levels[0].maxDepth = 1;
		Connection shallow = Driver.openConnection(def, new HashMap<String, Object>(), new OlapConfig());
		try {
			Member assets = shallow.getSchemaReader().getMemberByUniqueName("`Account`.`Net`.`Assets`");
			assertEquals(0, shallow.getSchemaReader().getMemberChildren(assets).size());
			assertNull(assets.getLevel().getChildLevel());
		} finally {
			shallow.close();
		}
	}

	/** Years, Quarters and Months from one date column: the key is the year, quarter or month number. */
	@Test
	public void timeLevelsFromDateColumn() {
		Map<String, Object> cells = byRow("[Time].[Month].Members", 2);
		assertEquals(cells.toString(), 4, cells.size());
		assertValue("100", cells.get("2")); // February 2023: Cash 100
		// December 2024 holds only Loans 10, weighted -1 through Liabilities.
		assertValue("-10", cells.get("12")); // December 2024: Loans 10, weighted -1 under Net
		cells = byRow("[Time].[Quarter].Members", 2);
		assertEquals(cells.toString(), 3, cells.size()); // 2023 Q1, 2023 Q2, 2024 Q4
		// Quarter 2 occurs only in 2023, so the name "2" is unique here.
		assertValue("20", cells.get("2")); // Bank 50 - Loans 30
		cells = byRow("[Time].[Year].Members", 2);
		assertValue("120", cells.get("2023")); // 100 + 50 - 30
		assertValue("30", cells.get("2024")); // 40 - 10
		// The last "4" stored came from the Quarter query above: Q4 of 2024.
		Member q4 = rows.get("4");
		assertEquals("2024", q4.getParentMember().getName());
		// captions from the English resources; a quarter or month caption starts with its year's
		assertEquals("Year 2024", q4.getParentMember().getCaption());
		assertEquals("Year 2024Quarter 4", q4.getCaption());
		assertEquals("All Time", q4.getParentMember().getParentMember().getName());
	}

	/** Member properties, a hierarchy without an all member, and an all member's schema name and caption. */
	@Test
	public void propertiesAndAllMembers() {
		Map<String, Object> managers = new TreeMap<String, Object>();
		Iterator<Cell> it = cn.executeMdxQuery("WITH MEMBER [Measures].[Manager] AS"
				+ " '[Store].CurrentMember.Properties(\"manager\")'"
				+ " SELECT {[Measures].[Manager]} ON COLUMNS, [Store].Members ON ROWS FROM [Ledger]").getCellIterator();
		while (it.hasNext()) {
			Cell cell = it.next();
			managers.put(cell.getMemberContext()[1].getName(), cell.getValue());
		}
		// hasAll="false": the stores are the only members
		assertEquals("{North=Ann, South=Bob}", managers.toString());
		Cell cell = cn.executeMdxQuery("SELECT {[Measures].[Amount]} ON COLUMNS, {[Account].[Net]} ON ROWS"
				+ " FROM [Ledger]").getCellIterator().next();
		// Equals Net above, 190 - 40.
		assertValue("150", cell.getValue()); // no Store on an axis: both stores, 120 + 30
		Member stores = cell.getMemberContext()[1];
		assertEquals("V$ALL", stores.getName()); // the virtual all member of Store
		assertEquals("Every store", stores.getCaption());
		Member net = cell.getMemberContext()[0];
		assertTrue(net.isAll());
		assertEquals("Net", net.getName()); // allMemberName
		assertEquals("Net result", net.getCaption()); // allMemberCaption
	}

	/**
	 * With supportSelfData, facts on the parent account Assets are its own data: read at their
	 * point, they join the children's roll-up by the measure's aggregator, here a count.
	 */
	@Test
	public void factsOnAParentAccountJoinItsRollUp() throws Exception {
		SchemaDef def = load();
		for (TableDef table : def.tables) {
			if (table.name.equals("facts")) {
				// a second Cash row and an Assets row, North, February 2023
				table.sql += " UNION ALL SELECT 'Cash', 1, DATE '2023-02-10', 7.00 UNION ALL SELECT 'Assets', 1, DATE '2023-02-10', 5.00";
			}
		}
		// With count, the cell counts fact rows instead of summing amounts.
		def.cubes[0].measures[0].aggregator = "count";
		OlapConfig config = new OlapConfig();
		config.supportSelfData = true;
		Connection selfCn = Driver.openConnection(def, new HashMap<String, Object>(), config);
		try {
			Cell cell = selfCn.executeMdxQuery("SELECT {[Measures].[Amount]} ON COLUMNS, {[Account].[Net].[Assets]} ON ROWS"
					+ " FROM [Ledger] WHERE ([Store].[North], [Time].[All Time].[2023].[1].[2])").getCellIterator().next();
			// Cash 100 and Cash 7 from the children, plus the Assets row. Bank falls in May,
			// outside the slice.
			assertValue("3", cell.getValue()); // Cash's two rows and the Assets row
		} finally {
			selfCn.close();
		}
	}

	/** Relation, partition and permission are kept on the built schema. */
	@Test
	public void relationPartitionAndPermission() throws Exception {
		// Builds the schema without a connection; this test needs no query.
		Database db = Engine.build(load(), new OlapConfig(), new Stats());
		Relation rel = db.schema.getRelations()[0];
		assertEquals("storeAccount", rel.getName());
		Dimension[] dims = rel.getDimensions();
		assertEquals("Store", dims[0].getName());
		assertEquals("Account", dims[1].getName());
		assertEquals("Store", db.schema.getPartition().getDimension().getName());
		PermissionDef permission = (PermissionDef) db.schema.getDimension("Store").getProperty("Permission");
		assertEquals("row", permission.type);
		assertEquals("manager", permission.items[0].column);
		assertNull(db.schema.getDimension("Account").getProperty("Permission"));
	}

	/** A partition needs a single-level standard dimension that is not parent-child. */
	@Test
	public void partitionOnParentChildDimensionFails() throws Exception {
		SchemaDef def = load();
		// Account is parent-child, so a partition on it must fail.
		def.partition.dimensions = "Account";
		try {
			Engine.build(def, new OlapConfig(), new Stats());
			fail("partition on a parent-child dimension accepted");
		} catch (OlapException e) {
			assertEquals("Partition dimension only support one level Standard Dimension.", e.getMessage());
		}
	}
}
