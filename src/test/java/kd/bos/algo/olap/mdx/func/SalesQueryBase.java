package kd.bos.algo.olap.mdx.func;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import kd.bos.algo.olap.Axis;
import kd.bos.algo.olap.Connection;
import kd.bos.algo.olap.Driver;
import kd.bos.algo.olap.MdxResult;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapConfig;
import kd.bos.algo.olap.Position;

/**
 * Runs MDX on the sales sample (src/test/resources/sample) and gives the result as text.
 * <p>
 * The sample's rows (product, city, month, amount):
 * Apple Beijing 2023-01 120.00; Pear Beijing 2023-02 80.50; Tea Shanghai 2023-04 45.00;
 * Coffee Paris 2023-05 230.00; Apple Lyon 2023-08 64.25; Tea Shanghai 2023-11 99.90;
 * Pear Paris 2024-01 150.00; Coffee Beijing 2024-03 310.00; Apple Shanghai 2024-06 75.00;
 * Tea Lyon 2024-07 58.40; Coffee Shanghai 2024-09 190.00; Pear Lyon 2024-12 42.10.
 * <p>
 * Member order in the hierarchies: Fruit (Apple, Pear), Drink (Tea, Coffee); China (Beijing,
 * Shanghai), France (Lyon, Paris); time in date order, only the months that have a sale.
 */
public abstract class SalesQueryBase {
	static final String P = "[Product].[All Products]";
	static final String R = "[Region].[All Regions]";
	static final String T = "[Time].[All Periods]";
	static final String A = "[Measures].[Amount]";

	/**
	 * One connection is shared by every test in the class.
	 */
	static Connection cn;

	@BeforeClass
	public static void open() throws Exception {
		OlapConfig config = new OlapConfig();
		config.keepAxisInMdxResult = true;
		try (InputStream in = SalesQueryBase.class.getResourceAsStream("/sample/sales.xml")) {
			cn = Driver.openConnection(in, new HashMap<String, Object>(), config);
		}
	}

	@AfterClass
	public static void close() {
		cn.close();
	}

	/**
	 * The rows of the set with their Amount, as "label=value".
	 */
	static List<String> rows(String set) {
		return rows(set, null);
	}

	static List<String> rows(String set, String slicer) {
		// Without a slicer the WHERE clause is left out entirely.
		MdxResult result = cn.executeMdxQuery("SELECT {" + A + "} ON COLUMNS, " + set + " ON ROWS FROM [Sales]" + (slicer == null ? "" : " WHERE " + slicer));
		List<String> rows = new ArrayList<String>();
		Position[] positions = result.getAxes()[1].getPositions();
		for (int r = 0; r < positions.length; r++) {
			// Cell coordinates are {column, row}; column 0 is the single Amount column.
			rows.add(label(positions[r]) + "=" + text(result.getCell(new int[] { 0, r }).getValue()));
		}
		result.close();
		return rows;
	}

	/**
	 * The cells of a two-axis query, keyed "column label@row label".
	 */
	static Map<String, String> cells(String mdx) {
		return cells(cn, mdx);
	}

	static Map<String, String> cells(Connection connection, String mdx) {
		MdxResult result = connection.executeMdxQuery(mdx);
		Axis[] axes = result.getAxes();
		Map<String, String> cells = new LinkedHashMap<String, String>();
		Position[] cols = axes[0].getPositions();
		Position[] rows = axes[1].getPositions();
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < cols.length; c++) {
				// Keys go in row by row, then column by column, and the LinkedHashMap keeps that
				// order.
				cells.put(label(cols[c]) + "@" + label(rows[r]), text(result.getCell(new int[] { c, r }).getValue()));
			}
		}
		result.close();
		return cells;
	}

	/**
	 * A member's names below the all member ("France.Paris", "2024.3.9"), tuple members joined by " x ".
	 */
	static String label(Position position) {
		StringBuilder sb = new StringBuilder();
		for (Member m : position.getMembers()) {
			if (sb.length() > 0) {
				sb.append(" x ");
			}
			String name = m.isNull() ? "null" : m.getName();
			// Prefix parent names up to, but not including, the all member; null and all members
			// keep their own name only.
			for (Member p = m.getParentMember(); !m.isNull() && !m.isAll() && p != null && !p.isAll(); p = p.getParentMember()) {
				name = p.getName() + "." + name;
			}
			sb.append(name);
		}
		return sb.toString();
	}

	/**
	 * Numbers without trailing zeros, so 510.50 reads "510.5".
	 */
	static String text(Object value) {
		if (value instanceof Number) {
			// The value goes through toString rather than new BigDecimal(double), so 80.5 stays
			// 80.5 and not its binary expansion. toPlainString keeps 500.00 as "500" where
			// toString would give "5E+2".
			return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
		}
		// Non-numeric values, including a null cell, come out via String.valueOf, so null reads
		// "null".
		return String.valueOf(value);
	}
}
