/*
 * Checks the MDX engine end to end on the sample sales cube: each test opens a connection through
 * open, parses or runs one query, and checks axes, cells, printed MDX or the exception raised.
 * open stores the connection in the shared field cn, and the @After method close releases it after
 * each test. A test that opens more than once closes the earlier connection itself, as the NON
 * FACT EMPTY test does in its loop. The keepAxis flag sets keepAxisInMdxResult; results opened
 * with true are read by axis position and cell coordinates, and those opened with false are read
 * through the cell iterator.
 */
package kd.bos.algo.olap.mdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.olap.Axis;
import kd.bos.algo.olap.Cell;
import kd.bos.algo.olap.Connection;
import kd.bos.algo.olap.Driver;
import kd.bos.algo.olap.MdxResult;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapConfig;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.Position;

import org.junit.After;
import org.junit.Test;

/**
 * Parsing and running MDX on the sample cube (src/test/resources/sample: sales.xml, sales.sql).
 */
public class MdxQueryTest {
	/**
	 * The sample's sales in Paris: row 4, Coffee, 2023, 230.00 and row 7, Pear, 2024, 150.00; Apple
	 * and Tea sold nothing there, so NON EMPTY drops them from the rows.
	 */
	static final String PARIS_QUERY = "SELECT NON EMPTY [Time].[Year].Members ON COLUMNS,"
			+ " NON EMPTY [Product].[Product].Members ON ROWS FROM [Sales]"
			+ " WHERE ([Region].[All Regions].[France].[Paris], [Measures].[Amount])";

	/**
	 * Connection from the most recent open call; close releases it after each test.
	 */
	Connection cn;

	/**
	 * Sets keepAxisInMdxResult from keepAxis, opens sales.xml from the classpath with an empty
	 * parameter map, stores the connection in cn and returns it. The stream is closed in finally,
	 * so it is released whether openConnection returns or throws.
	 */
	Connection open(boolean keepAxis) throws Exception {
		OlapConfig config = new OlapConfig();
		config.keepAxisInMdxResult = keepAxis;
		InputStream in = getClass().getResourceAsStream("/sample/sales.xml");
		try {
			cn = Driver.openConnection(in, new HashMap(), config);
		} finally {
			in.close();
		}
		return cn;
	}

	@After
	public void close() {
		if (cn != null) {
			cn.close();
		}
	}

	/**
	 * Takes the name of the first member of each position, which is the whole position when an
	 * axis carries one dimension. A set is returned, so the checks ignore position order and
	 * repeated names collapse into one.
	 */
	static HashSet<String> names(Position[] positions) {
		HashSet<String> names = new HashSet<String>();
		for (Position p : positions) {
			names.add(p.getMembers()[0].getName());
		}
		return names;
	}

	@Test
	public void queryKeepingAxes() throws Exception {
		MdxResult result = open(true).executeMdxQuery(PARIS_QUERY);
		Axis[] axes = result.getAxes();
		assertEquals(2, axes.length);
		assertEquals(new HashSet<String>(Arrays.asList("2023", "2024")), names(axes[0].getPositions()));
		assertEquals(new HashSet<String>(Arrays.asList("Coffee", "Pear")), names(axes[1].getPositions()));
		HashSet<String> slicer = new HashSet<String>();
		// The slicer is read as a single position, and the check only asks that Paris is among its
		// members, since the WHERE tuple also holds the Amount measure.
		for (Member m : result.getSlicerAxis().getPosition(0).getMembers()) {
			slicer.add(m.getName());
		}
		assertTrue(slicer.toString(), slicer.contains("Paris"));

		Map<String, String> cells = new HashMap<String, String>();
		for (int c = 0; c < axes[0].getPositionCount(); c++) {
			for (int r = 0; r < axes[1].getPositionCount(); r++) {
				// Coordinates go column first, then row, matching axis 0 and axis 1; the key is
				// product/year, so Coffee in 2023 gives Coffee/2023.
				Cell cell = result.getCell(new int[] { c, r });
				String key = axes[1].getPosition(r).getMembers()[0].getName() + "/"
						+ axes[0].getPosition(c).getMembers()[0].getName();
				// Empty cells are stored as null rather than skipped, so the expected map must
				// hold Coffee/2024 and Pear/2023 with null; map equality compares keys and values,
				// so a missing entry would fail.
				cells.put(key, cell.isNull() ? null : cell.getFormattedValue());
			}
		}
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("Coffee/2023", "230.00");
		expected.put("Coffee/2024", null);
		expected.put("Pear/2023", null);
		expected.put("Pear/2024", "150.00");
		assertEquals(expected, cells);
		result.close();
	}

	@Test
	public void simpleResultThroughCellIterator() throws Exception {
		MdxResult result = open(false).executeMdxQuery(PARIS_QUERY);
		// only the cells with a value are kept
		Map<String, Object> cells = new HashMap<String, Object>();
		for (Iterator<Cell> it = result.getCellIterator(); it.hasNext();) {
			Cell cell = it.next();
			String product = null;
			String year = null;
			// Product and year are found by dimension name instead of by their index in the member
			// context.
			for (Member m : cell.getMemberContext()) {
				if (m.getDimension().getName().equals("Product")) {
					product = m.getName();
				} else if (m.getDimension().getName().equals("Time")) {
					year = m.getName();
				}
			}
			assertEquals("#,##0.00", cell.getFormatString());
			// The raw value is compared as a double, so the expected map holds 230.0 and not the
			// formatted 230.00.
			cells.put(product + "/" + year, ((Number) cell.getValue()).doubleValue());
		}
		Map<String, Object> expected = new HashMap<String, Object>();
		expected.put("Coffee/2023", 230.0);
		expected.put("Pear/2024", 150.0);
		assertEquals(expected, cells);
	}

	/**
	 * NON FACT EMPTY, in both result forms: in Paris, Apple and Tea have only the calculated K, so
	 * their rows are dropped with their cells; Pear and Coffee have an Amount and no K.
	 */
	@Test
	public void nonFactEmptyDropsRowsWithTheirCells() throws Exception {
		// K is 1 only where Amount is empty, so a row holding K and no Amount has no fact at all
		// and is dropped with both its cells.
		String mdx = "WITH MEMBER [Measures].[K] AS 'IIf(IsEmpty([Measures].[Amount]), 1, NULL)'"
				+ " SELECT {[Measures].[Amount], [Measures].[K]} ON COLUMNS, NON FACT EMPTY [Product].[Product].Members"
				+ " ON ROWS FROM [Sales] WHERE ([Region].[All Regions].[France].[Paris])";
		// Each pass opens a new connection into cn and closes it at the end of the pass, so the
		// first connection is not left open when the second replaces it.
		for (boolean keepAxis : new boolean[] { false, true }) {
			MdxResult result = open(keepAxis).executeMdxQuery(mdx);
			HashSet<String> cells = new HashSet<String>();
			for (Iterator<Cell> it = result.getCellIterator(); it.hasNext();) {
				Member[] context = it.next().getMemberContext();
				// The first member of the context is taken as the product and the last as the
				// measure, giving keys such as Pear/Amount; K never shows up because its cells on
				// the kept rows are empty.
				cells.add(context[0].getName() + "/" + context[context.length - 1].getName());
			}
			assertEquals(new HashSet<String>(Arrays.asList("Pear/Amount", "Coffee/Amount")), cells);
			cn.close();
		}
	}

	@Test
	public void formattedValueUsesTheMeasureFormat() throws Exception {
		Locale locale = Locale.getDefault();
		// The US locale fixes the grouping and decimal marks of the expected 1,465.15; the
		// previous default is restored in finally so later tests see it unchanged.
		Locale.setDefault(Locale.US);
		try {
			MdxResult result = open(true).executeMdxQuery(
					"SELECT {[Measures].[Amount]} ON COLUMNS, {[Product].[All Products]} ON ROWS FROM [Sales]");
			Cell cell = result.getCell(new int[] { 0, 0 });
			assertEquals("#,##0.00", cell.getFormatString());
			// all 12 rows: 639.65 in 2023 + 825.50 in 2024
			assertEquals("1,465.15", cell.getFormattedValue());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void printedQueryParsesAgain() throws Exception {
		open(false);
		// The printed MDX must parse again to the same text, so any clause the printer drops or
		// reorders breaks this round trip.
		String mdx = cn.parseQuery(PARIS_QUERY).toMdx();
		assertTrue(mdx, mdx.contains("NON EMPTY") && mdx.contains("WHERE"));
		assertEquals(mdx, cn.parseQuery(mdx).toMdx());

		// Multiplication binds tighter than addition, so + is the root call and the * call is its
		// first argument.
		Exp exp = cn.parseExpression("[Measures].[Amount] * 2 + 1");
		FunCall plus = (FunCall) exp;
		assertEquals("+", plus.getFunction());
		assertEquals("*", ((FunCall) plus.getArg(0)).getFunction());
		assertEquals(exp.toMdx(), cn.parseExpression(exp.toMdx()).toMdx());
	}

	@Test
	public void clonedCellCalculationAndUnknownLevelProperty() throws Exception {
		open(false);
		MdxQuery query = cn.parseQuery("WITH CELL CALCULATION [Ten] FOR '{[Product].[All Products].[Fruit]}' AS '[Measures].[Amount] * 10'"
				+ " SELECT [Time].[Year].Members ON COLUMNS FROM [Sales]");
		// the copy prints its WITH clause as the query does
		String with = query.toMdx().substring(0, query.toMdx().indexOf(" SELECT "));
		// The clone is checked only for printing the same WITH prefix as the parsed query.
		assertTrue(with, ((MdxQuery) query.clone()).toMdx().startsWith(with));
		try {
			// The Category level has no property named Nope, so parsing fails; the name appears in
			// backquotes in the message.
			cn.parseQuery("SELECT [Product].[Category].Members DIMENSION PROPERTIES [Product].[Category].[Nope] ON COLUMNS FROM [Sales]");
			fail();
		} catch (OlapException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("`Nope` not found"));
		}
	}

	@Test
	public void syntaxErrorGivesItsLocation() throws Exception {
		String mdx = "SELECT [Time].[Year].Members ON COLUMNS FROM [Sales] WHERE )";
		try {
			open(false).parseQuery(mdx);
			fail();
		} catch (MdxParseException e) {
			// the offset of the token the parser could not take
			assertEquals("MDX syntax error,\nat location:" + mdx.indexOf(')'), e.getMessage());
		}
	}

	@Test
	public void unknownFunctionFails() throws Exception {
		try {
			// The query is run, not only parsed, and the message repeats the call together with
			// its argument.
			open(false).executeMdxQuery("SELECT {NoSuchFun(1)} ON COLUMNS FROM [Sales]");
			fail();
		} catch (FunctionException e) {
			assertEquals("function NoSuchFun(1) not exist.", e.getMessage());
		}
	}
}
