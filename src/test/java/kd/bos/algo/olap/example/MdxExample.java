package kd.bos.algo.olap.example;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import kd.bos.algo.olap.Axis;
import kd.bos.algo.olap.Cell;
import kd.bos.algo.olap.Connection;
import kd.bos.algo.olap.Driver;
import kd.bos.algo.olap.MdxResult;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapConfig;
import kd.bos.algo.olap.Position;

/**
 * Runs one MDX query against a schema file and prints the result as a grid: the members of the
 * column axis across the top, those of the row axis down the left, the formatted cells between.
 * <p>
 * Arguments: the schema file, then the MDX, e.g. src/test/resources/sample/sales.xml
 * "SELECT [Time].[Year].Members ON COLUMNS, [Product].[Category].Members ON ROWS FROM [Sales]"
 */
public class MdxExample {

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: MdxExample <schema file> <mdx>");
			System.exit(2);
		}
		Connection cn;
		try (InputStream in = new FileInputStream(args[0])) {
			// the full result form keeps the axes that the grid prints
			OlapConfig config = new OlapConfig();
			config.keepAxisInMdxResult = true;
			// The stream is closed as soon as this block ends, so the schema has to be read in
			// full while the connection is opened.
			cn = Driver.openConnection(in, new HashMap<String, Object>(), config);
		}
		try {
			MdxResult result = cn.executeMdxQuery(args[1]);
			print(result);
			result.close();
		} finally {
			cn.close();
		}
	}

	/**
	 * Prints a query with at most two axes (columns, rows); with fewer, the grid has one column
	 * or one row.
	 */
	private static void print(MdxResult result) {
		Axis[] axes = result.getAxes();
		if (axes.length > 2) {
			throw new IllegalArgumentException("Only the columns and rows axes can be printed.");
		}
		// With no column axis, one null position still gives one column, with an empty header, so
		// the single cell gets printed.
		Position[] cols = axes.length > 0 ? axes[0].getPositions() : new Position[] { null };
		Position[] rows = axes.length > 1 ? axes[1].getPositions() : new Position[] { null };
		// The extra row and column hold the member names; grid[0][0] is the empty corner.
		String[][] grid = new String[rows.length + 1][cols.length + 1];
		grid[0][0] = "";
		for (int c = 0; c < cols.length; c++) {
			grid[0][c + 1] = names(cols[c]);
		}
		for (int r = 0; r < rows.length; r++) {
			grid[r + 1][0] = names(rows[r]);
			for (int c = 0; c < cols.length; c++) {
				// There is one coordinate per axis, column first: with two axes, column 1 of row 3
				// is {1, 3}. With no axis, the empty array reads the only cell.
				int[] coords = axes.length == 0 ? new int[0] : axes.length == 1 ? new int[] { c } : new int[] { c, r };
				Cell cell = result.getCell(coords);
				String value = cell.getFormattedValue();
				grid[r + 1][c + 1] = value == null ? "" : value;
			}
		}

		int[] widths = new int[cols.length + 1];
		for (String[] line : grid) {
			for (int c = 0; c < line.length; c++) {
				// A width of 0 would give the format "%0s" or "%-0s", which Formatter rejects, so
				// every column is at least one character wide.
				widths[c] = Math.max(widths[c], Math.max(1, line[c].length()));
			}
		}
		for (String[] line : grid) {
			StringBuilder sb = new StringBuilder();
			for (int c = 0; c < line.length; c++) {
				if (c > 0) {
					sb.append(" | ");
				}
				// member names left-aligned, values right-aligned
				String format = c == 0 ? "%-" + widths[c] + "s" : "%" + widths[c] + "s";
				sb.append(String.format(format, line[c]));
			}
			System.out.println(sb);
		}
	}

	/**
	 * The names of a position's members, one per dimension of the tuple.
	 */
	private static String names(Position position) {
		if (position == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Member m : position.getMembers()) {
			if (sb.length() > 0) {
				sb.append(" / ");
			}
			sb.append(m.getName());
		}
		return sb.toString();
	}
}
