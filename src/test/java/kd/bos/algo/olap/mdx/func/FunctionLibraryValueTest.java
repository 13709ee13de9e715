/*
 * Checks the value functions by running queries whose columns are calculated members and reading
 * the cells by keys of the form name@row, or by listing time sets through rows. The with helper
 * writes the WITH clause and the start of SELECT for a list of name and expression pairs, and each
 * test appends its ROWS axis and FROM clause. Empty values read as the string null. The week test
 * opens its own cube from a second resource and closes that connection in finally.
 */
package kd.bos.algo.olap.mdx.func;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.algo.olap.Connection;
import kd.bos.algo.olap.Driver;
import kd.bos.algo.olap.OlapConfig;

/**
 * The value functions of the library (aggregates, time, NPV/IRR, conditions, strings, operators),
 * each family as calculated members of one query on the sales sample (rows in
 * {@link SalesQueryBase}).
 */
public class FunctionLibraryValueTest extends SalesQueryBase {

	/**
	 * "WITH MEMBER [dim].[name] AS 'exp' ..." for name, exp pairs.
	 */
	private static String with(String dim, String... nameExps) {
		// nameExps must alternate names and expressions, so its length must be even; an odd length
		// reads past the end of the array. Expressions are wrapped in single quotes as they stand,
		// so an expression cannot itself contain a single quote. For example, ("Measures", "X", "1
		// + 1") gives WITH MEMBER [Measures].[X] AS '1 + 1' SELECT {[Measures].[X]} ON COLUMNS,
		// and the caller adds the rest.
		StringBuilder sb = new StringBuilder("WITH");
		for (int i = 0; i < nameExps.length; i += 2) {
			sb.append(" MEMBER [").append(dim).append("].[").append(nameExps[i]).append("] AS '").append(nameExps[i + 1]).append("'");
		}
		sb.append(" SELECT {");
		for (int i = 0; i < nameExps.length; i += 2) {
			// Columns are listed in the order the members were declared, with no comma before the
			// first.
			sb.append(i > 0 ? ", [" : "[").append(dim).append("].[").append(nameExps[i]).append("]");
		}
		return sb.append("} ON COLUMNS, ").toString();
	}

	@Test
	public void aggregates() {
		// calculated on Region, so the current measure is Amount; Tea by city: Beijing -,
		// Shanghai 45 + 99.90 = 144.90, Paris -, Lyon 58.40
		String cities = "[Region].[City].Members";
		// Without an expression, Sum, Avg, Max and Min work on the current measure Amount. Avg
		// skips the two empty cities unless INCLUDEEMPTY is given, and Count counts all four
		// cities unless EXCLUDEEMPTY is given. For Tea, Aggregate over Beijing and Shanghai gives
		// only Shanghai's 144.90.
		Map<String, String> c = cells(with("Region", "S", "Sum(" + cities + ")", "SE", "Sum(" + cities + ", " + A + " * 2)", "Av", "Avg(" + cities + ")",
				"AvI", "Avg(" + cities + ", INCLUDEEMPTY)", "Mx", "Max(" + cities + ")", "Mn", "Min(" + cities + ")", "C", "Count(" + cities + ")",
				"CE", "Count(" + cities + ", EXCLUDEEMPTY)", "CP", cities + ".Count", "Ag", "Aggregate({" + R + ".[China].[Beijing], " + R + ".[China].[Shanghai]})",
				"Mx2", "Max(3, 7)", "Mn2", "Min(3, 7)", "SU", "Sum({{" + R + ".[China], " + R + ".[China].[Beijing].Children}, " + R + ".[France]})")
				+ "{" + P + ".[Drink].[Tea], " + P + "} ON ROWS FROM [Sales]");
		assertEquals("203.3", c.get("S@Drink.Tea"));
		assertEquals("406.6", c.get("SE@Drink.Tea"));
		assertEquals("101.65", c.get("Av@Drink.Tea")); // 203.30 / 2 cities with data
		assertEquals("50.825", c.get("AvI@Drink.Tea")); // 203.30 / 4
		assertEquals("144.9", c.get("Mx@Drink.Tea"));
		assertEquals("58.4", c.get("Mn@Drink.Tea"));
		assertEquals("4", c.get("C@Drink.Tea"));
		assertEquals("2", c.get("CE@Drink.Tea"));
		assertEquals("4", c.get("CP@Drink.Tea"));
		assertEquals("144.9", c.get("Ag@Drink.Tea"));
		assertEquals("7", c.get("Mx2@Drink.Tea"));
		assertEquals("3", c.get("Mn2@Drink.Tea"));
		// all products: Beijing 510.50, Shanghai 409.90, Lyon 164.75, Paris 380
		assertEquals("1465.15", c.get("S@All Products"));
		// 1465.15 / 4 cities = 366.2875; no city is empty for all products, so no city is skipped.
		assertEquals("366.2875", c.get("Av@All Products"));
		assertEquals("510.5", c.get("Mx@All Products"));
		assertEquals("164.75", c.get("Mn@All Products"));
		assertEquals("4", c.get("CE@All Products"));
		// Aggregate over the two Chinese cities: Beijing 510.50 + Shanghai 409.90 = 920.40.
		assertEquals("920.4", c.get("Ag@All Products"));
		// a union whose middle part (a leaf's children) is empty: China 920.40 + France 544.75
		assertEquals("1465.15", c.get("SU@All Products"));
	}

	@Test
	public void timeFunctions() {
		// 2024 months: Jan 150, Mar 310 (Q1), Jun 75 (Q2), Jul 58.40, Sep 190 (Q3), Dec 42.10 (Q4)
		assertEquals(asList("2024.1.1=150", "2024.1.3=310", "2024.2.6=75", "2024.3.7=58.4"), rows("Ytd(" + T + ".[2024].[3].[7])"));
		// Qtd from month 9 returns the months of Q3 up to 9, and Mtd on the next line returns the
		// month alone.
		assertEquals(asList("2024.3.7=58.4", "2024.3.9=190"), rows("Qtd(" + T + ".[2024].[3].[9])"));
		assertEquals(asList("2024.3.9=190"), rows("Mtd(" + T + ".[2024].[3].[9])"));
		// PeriodsToDate at Year level returns the quarters of 2024 up to and including Q2.
		assertEquals(asList("2024.1=460", "2024.2=75"), rows("PeriodsToDate([Time].[Year], " + T + ".[2024].[2])"));
		// 2023: Q1 = 120 + 80.50, Q3 = Aug 64.25, Q4 = Nov 99.90
		assertEquals(asList("2023.3=64.25", "2024.1.3=310", "2024.1.1=150", "2024.4.12=42.1", "2023.1=200.5", "2023.4=99.9"),
				rows("{ParallelPeriod([Time].[Year], 1, " + T + ".[2024].[3]), ParallelPeriod([Time].[Quarter], 2, " + T + ".[2024].[3].[9]), "
						+ "OpeningPeriod([Time].[Month], " + T + ".[2024]), ClosingPeriod([Time].[Month], " + T + ".[2024]), "
						+ "OpeningPeriod([Time].[Quarter], " + T + ".[2023]), ClosingPeriod(" + T + ".[2023])}"));
		// the forms without a member take the current time member
		Map<String, String> c = cells(with("Measures", "YTD", "Sum(Ytd(), " + A + ")", "PP", "(ParallelPeriod(), " + A + ")", "PTD", "Count(PeriodsToDate())",
				"OP", "OpeningPeriod().Name", "CP", "ClosingPeriod([Time].[Month]).Name") + "{" + T + ".[2024].[2], " + T + ".[2024]} ON ROWS FROM [Sales]");
		assertEquals("535", c.get("YTD@2024.2")); // Q1 460 + Q2 75
		assertEquals("825.5", c.get("YTD@2024"));
		assertEquals("275", c.get("PP@2024.2")); // 2023 Q2: 45 + 230
		assertEquals("null", c.get("PP@2024")); // no period before the all member
		assertEquals("2", c.get("PTD@2024.2")); // Q1, Q2
		assertEquals("2", c.get("PTD@2024")); // 2023, 2024
		// OpeningPeriod() with no argument takes the first member one level below the current
		// member: month 6, the only month of 2024 Q2, and quarter 1 of 2024.
		assertEquals("6", c.get("OP@2024.2"));
		assertEquals("1", c.get("OP@2024"));
		// June is also the last month of 2024 Q2, so ClosingPeriod at Month level gives 6 there
		// and 12 for the year.
		assertEquals("6", c.get("CP@2024.2"));
		assertEquals("12", c.get("CP@2024"));
	}

	@Test
	public void weekToDate() throws Exception {
		// functions/weeks.xml: Tue 2024-03-12 10, Wed 13th 20, Thu 14th 30, and Wed 20th 40 in the next week
		OlapConfig config = new OlapConfig();
		// The axes are kept so this result is read like the sales queries.
		config.keepAxisInMdxResult = true;
		Connection weeks;
		// try-with-resources closes the stream once openConnection returns or throws.
		try (InputStream in = getClass().getResourceAsStream("/functions/weeks.xml")) {
			weeks = Driver.openConnection(in, new HashMap<String, Object>(), config);
		}
		try {
			Map<String, String> c = cells(weeks, "WITH MEMBER [Measures].[WTD] AS 'Sum(Wtd(), [Measures].[Amount])' SELECT {[Measures].[WTD]} ON COLUMNS, [Time].[Day].Members ON ROWS FROM [Visits]");
			// Wtd sums from the start of each day's week through that day: 10, 10 + 20, 10 + 20 +
			// 30, then 40 alone in the following week.
			assertEquals(asList("10", "30", "60", "40"), new ArrayList<String>(c.values()));
		} finally {
			weeks.close();
		}
	}

	@Test
	public void npvAndIrr() {
		// flows by year: all products 639.65 (2023), 825.50 (2024); fruit 264.75, 267.10
		String years = "[Time].[Year].Members";
		// Flow makes 2023 an outflow by negating its Amount, with the year found by comparing the
		// name to the string "2023". IRRp runs on Amount alone, so every flow is positive.
		Map<String, String> c = cells(with("Measures", "Flow", "IIf([Time].CurrentMember.Name = \"2023\", 0 - " + A + ", " + A + ")",
				"NPV", "NPV(" + years + " * {" + A + "}, 0.1)", "IRR", "IRR(" + years + " * {[Measures].[Flow]})",
				"IRR5", "IRR(" + years + " * {[Measures].[Flow]}, 0.5)", "IRRp", "IRR(" + years + " * {" + A + "})") + "{" + P + ", " + P + ".[Fruit]} ON ROWS FROM [Sales]");
		// 639.65 / 1.1 + 825.50 / 1.21
		assertEquals(1263.7314049587, Double.parseDouble(c.get("NPV@All Products")), 1e-9);
		assertEquals(461.4256198347, Double.parseDouble(c.get("NPV@Fruit")), 1e-9);
		// -639.65 + 825.50 / (1 + r) = 0: r = 825.50 / 639.65 - 1
		assertEquals(0.2905495193, Double.parseDouble(c.get("IRR@All Products")), 1e-9);
		// Fruit: 267.10 / 264.75 - 1 = 0.0088762984.
		assertEquals(0.0088762984, Double.parseDouble(c.get("IRR@Fruit")), 1e-9);
		// With 0.5 as the second argument the rate found is the same as without it.
		assertEquals(0.2905495193, Double.parseDouble(c.get("IRR5@All Products")), 1e-9);
		// no outflow: no rate
		assertEquals("null", c.get("IRRp@All Products"));
	}

	@Test
	public void conditions() {
		// Tea: China 144.90 (Shanghai), Beijing none, Lyon 58.40
		Map<String, String> c = cells(with("Measures", "I1", "IIf(" + A + " > 100, 1, 0)", "I2", "IIf(" + A + " > 100, \"big\", \"small\")",
				"F1", "IF(IsEmpty(" + A + "), -1, " + A + ")", "F2", "IF(IsLeaf([Region].CurrentMember), \"leaf\", \"node\")",
				"C1", "CASE WHEN " + A + " > 100 THEN 2 WHEN " + A + " > 50 THEN 1 ELSE 0 END",
				"C2", "CASE [Region].CurrentMember.Name WHEN \"Lyon\" THEN \"FR\" WHEN \"Beijing\" THEN \"CN\" ELSE \"-\" END",
				"CE", "CoalesceEmpty(" + A + ", 0)", "IA", "IIf(IsAncestor(" + R + ".[China], [Region].CurrentMember), 1, 0)",
				"IN", "IIf(IsNull([Region].CurrentMember.Parent.Parent), 1, 0)", "NN", "IIf([Region].CurrentMember.Parent.Parent IS NULL, 1, 0)")
				+ "{" + R + ".[China], " + R + ".[China].[Beijing], " + R + ".[France].[Lyon]} ON ROWS FROM [Sales] WHERE (" + P + ".[Drink].[Tea])");
		String[] rows = { "China", "China.Beijing", "France.Lyon" };
		// Beijing has no Tea, so IsEmpty makes F1 -1 and CoalesceEmpty gives 0, and Lyon's 58.40
		// falls in the CASE's middle branch. IA is 0 for China itself, so a member does not count
		// as its own ancestor. IN and NN are 1 only for China, whose parent All Regions has no
		// parent.
		String[][] expected = { { "I1", "1", "0", "0" }, { "I2", "big", "small", "small" }, { "F1", "144.9", "-1", "58.4" }, { "F2", "node", "leaf", "leaf" },
				{ "C1", "2", "0", "1" }, { "C2", "-", "CN", "FR" }, { "CE", "144.9", "0", "58.4" }, { "IA", "0", "1", "0" }, { "IN", "1", "0", "0" },
				{ "NN", "1", "0", "0" } };
		// Each expected row holds a name followed by one value per row, so e[r + 1] pairs with
		// rows[r], and the message names the key that failed.
		for (String[] e : expected) {
			for (int r = 0; r < rows.length; r++) {
				assertEquals(e[0] + "@" + rows[r], e[r + 1], c.get(e[0] + "@" + rows[r]));
			}
		}
	}

	@Test
	public void stringsAndProperties() {
		String cm = "[Region].CurrentMember";
		// G joins the names of the children with the given separator, and G2 joins them with none;
		// Paris has no children, so both give an empty string. Cat uses both || and + to
		// concatenate strings.
		Map<String, String> c = cells(with("Measures", "N", cm + ".Name", "U", cm + ".UniqueName", "Cp", cm + ".Caption", "K", cm + ".Key",
				"LN", cm + ".Level.Name", "LU", cm + ".Level.UniqueName", "Ord", cm + ".Level.Ordinal", "DN", cm + ".Dimension.Name",
				"HU", cm + ".Hierarchy.UniqueName", "DC", "[Region].Caption", "DD", "[Region].Dimension.Name", "HC", "[Region].[City].Hierarchy.CurrentMember.Name",
				"G", "Generate(" + cm + ".Children, " + cm + ".Name, \", \")", "G2", "Generate(" + cm + ".Children, " + cm + ".Name)",
				"Cat", cm + ".Name || \"/\" + " + cm + ".Parent.Name", "Fm", "Format(" + A + " * 10, \"#,##0.0\")",
				"Pa", A + ".Properties(\"aggregator\")", "Pf", A + ".Properties(\"formatString\")")
				+ "{" + R + ".[China], " + R + ".[France].[Paris]} ON ROWS FROM [Sales]");
		String[] rows = { "China", "France.Paris" };
		// Level ordinals count from the all level at 0, so Country is 1 and City is 2.
		String[][] expected = { { "N", "China", "Paris" }, { "U", "`Region`.`All Regions`.`China`", "`Region`.`All Regions`.`France`.`Paris`" },
				{ "Cp", "China", "Paris" }, { "K", "China", "Paris" }, { "LN", "Country", "City" }, { "LU", "`Region`.`Country`", "`Region`.`City`" },
				{ "Ord", "1", "2" }, { "DN", "Region", "Region" }, { "HU", "`Region`", "`Region`" }, { "DC", "Region", "Region" }, { "DD", "Region", "Region" }, { "HC", "China", "Paris" },
				{ "G", "Beijing, Shanghai", "" }, { "G2", "BeijingShanghai", "" }, { "Cat", "China/All Regions", "Paris/France" },
				{ "Fm", "9,204.0", "3,800.0" }, // 920.40 * 10, 380 * 10
				{ "Pa", "sum", "sum" }, { "Pf", "#,##0.00", "#,##0.00" } };
		for (String[] e : expected) {
			for (int r = 0; r < rows.length; r++) {
				assertEquals(e[0] + "@" + rows[r], e[r + 1], c.get(e[0] + "@" + rows[r]));
			}
		}
	}

	@Test
	public void operators() {
		// Beijing 510.50 (Fruit 200.50, Drink 310), Paris 380 (Fruit 150, Drink 230)
		String cm = "[Region].CurrentMember";
		// X is 0 for Beijing, where both comparisons hold, and 1 for Paris, where only the first
		// holds. AO is 1 for Beijing only through NOT (510.5 <> 510.5), and 1 for Paris because
		// 380 lies between 100 and 400. SL compares names as strings, so Beijing sorts before M
		// and Paris does not. V and VF read Amount for the tuple's product within the row's city.
		Map<String, String> c = cells(with("Measures", "Add", A + " + 10", "Sub", A + " - 10", "Mul", A + " * 2", "Div", A + " / 4", "Neg", "- " + A,
				"Ab", "Abs(10 - " + A + ")", "Rd", "Round(" + A + " / 3, 2)", "AO", "IIf((" + A + " > 100 AND " + A + " < 400) OR NOT (" + A + " <> 510.5), 1, 0)",
				"X", "IIf(" + A + " > 300 XOR " + A + " >= 400, 1, 0)", "SL", "IIf(" + cm + ".Name < \"M\", 1, 0)", "SE", "IIf(" + cm + ".Name = \"Paris\", 1, 0)",
				"ME", "IIf(" + cm + " = " + R + ".[China].[Beijing], 1, 0)", "V", "Value((" + A + ", " + P + ".[Drink]))", "MV", A + ".Value",
				"VF", "_Value((" + A + ", " + P + ".[Fruit]))", "Y", "Year(1700000000000)", "M", "Month(1700000000000)", "D", "Date(5)")
				+ "{" + R + ".[China].[Beijing], " + R + ".[France].[Paris]} ON ROWS FROM [Sales]");
		String[] rows = { "China.Beijing", "France.Paris" };
		// 1700000000000 ms is 2023-11-14/15, whatever the zone
		String[][] expected = { { "Add", "520.5", "390" }, { "Sub", "500.5", "370" }, { "Mul", "1021", "760" }, { "Div", "127.625", "95" },
				{ "Neg", "-510.5", "-380" }, { "Ab", "500.5", "370" }, { "Rd", "170.17", "126.67" }, { "AO", "1", "1" }, { "X", "0", "1" },
				{ "SL", "1", "0" }, { "SE", "0", "1" }, { "ME", "1", "0" }, { "V", "310", "230" }, { "MV", "510.5", "380" }, { "VF", "200.5", "150" },
				{ "Y", "2023", "2023" }, { "M", "202311", "202311" }, { "D", "5", "5" } };
		// Each expected row is read the same way as in the conditions test: the name, then one
		// value per row in order.
		for (String[] e : expected) {
			for (int r = 0; r < rows.length; r++) {
				assertEquals(e[0] + "@" + rows[r], e[r + 1], c.get(e[0] + "@" + rows[r]));
			}
		}
	}
}
