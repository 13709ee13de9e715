package kd.bos.algo.olap.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.olap.Axis;
import kd.bos.algo.olap.Connection;
import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Driver;
import kd.bos.algo.olap.LeafFeature;
import kd.bos.algo.olap.MdxResult;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.MemberScopeBuilder;
import kd.bos.algo.olap.MetadataAPI;
import kd.bos.algo.olap.OlapConfig;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.Position;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.cubedata.DisableCalcTester;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.impl.AbstractDoubleCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractListCalc;
import kd.bos.algo.olap.mdx.calc.impl.extend.OrderCrossJoinCalc;

import org.junit.Test;

/**
 * Connection.getMetadataAPI() on formula/plain.xml: the rows of sample/sales.sql, plus the products
 * Mix (Fruit) and Juice (Drink) without sales. By product: Apple 259.25, Pear 272.60, Tea 203.30,
 * Coffee 730.00; Fruit 531.85, Drink 933.30.
 */
public class MetadataApiTest {

	private static final String FRUIT = "`Product`.`All Products`.`Fruit`";
	private static final String DRINK = "`Product`.`All Products`.`Drink`";

	/**
	 * The stream is closed once openConnection returns. The caller's config is changed:
	 * keepAxisInMdxResult is set to true before the connection is opened.
	 */
	public static Connection open(OlapConfig config) throws Exception {
		// query reads result.getAxes() to build its keys, and every test here relies on that.
		config.keepAxisInMdxResult = true;
		try (InputStream in = MetadataApiTest.class.getResourceAsStream("/formula/plain.xml")) {
			return Driver.openConnection(in, new HashMap<String, Object>(), config);
		}
	}

	/**
	 * Runs a query of two axes; the cells keyed by "column member/row member".
	 */
	public static Map<String, Object> query(Connection cn, String mdx) {
		// Only the first member of each position names a cell, so each axis should hold one member
		// per position. Two positions whose first members share a name overwrite each other. A
		// cell with no value is stored as null, so get() cannot tell it from a missing key.
		MdxResult result = cn.executeMdxQuery(mdx);
		Axis[] axes = result.getAxes();
		Position[] cols = axes[0].getPositions();
		Position[] rows = axes[1].getPositions();
		Map<String, Object> values = new HashMap<String, Object>();
		for (int c = 0; c < cols.length; c++) {
			for (int r = 0; r < rows.length; r++) {
				// The key uses getName(), not the unique name; for example, "Amount/Coffee".
				String key = cols[c].getMembers()[0].getName() + "/" + rows[r].getMembers()[0].getName();
				values.put(key, result.getCell(new int[] { c, r }).getValue());
			}
		}
		return values;
	}

	/**
	 * Throws NullPointerException on an empty cell and ClassCastException on a non-numeric value,
	 * so a null result needs assertNull.
	 */
	public static void assertValue(double expected, Object value) {
		assertEquals(expected, ((Number) value).doubleValue(), 1e-9);
	}

	@Test
	public void memberWeightsWeighTheRollup() throws Exception {
		Connection cn = open(new OlapConfig());
		try {
			MetadataAPI api = cn.getMetadataAPI();
			// The weight changes only how Coffee counts in its parent; Coffee's own cell keeps
			// 730.00.
			api.addMemberWeight(DRINK + ".`Coffee`", -1);
			api.addMemberWeight(DRINK + ".`Tea`", new BigDecimal("0.5"));
			Map<String, Object> values = query(cn, "SELECT {[Measures].[Amount]} ON COLUMNS,"
					+ " {[Product].[All Products].[Drink].[Coffee], [Product].[All Products].[Drink], [Product].[All Products]} ON ROWS FROM [Sales]");
			assertValue(730.00, values.get("Amount/Coffee"));
			// 203.30 * 0.5 - 730.00
			assertValue(-628.35, values.get("Amount/Drink"));
			// 531.85 - 628.35
			assertValue(-96.50, values.get("Amount/All Products"));
		} finally {
			cn.close();
		}
	}

	@Test
	public void defaultMemberExpression() throws Exception {
		Connection cn = open(new OlapConfig());
		try {
			// Juice has no rows, so every Juice cell comes from the expression.
			cn.getMetadataAPI().addDefaultMemberExpression(DRINK + ".`Juice`", "[Product].[All Products].[Drink].[Coffee] * 2",
					LeafFeature.ALL);
			Map<String, Object> values = query(cn, "SELECT {[Region].[All Regions].[China], [Region].[All Regions]} ON COLUMNS,"
					+ " {[Product].[All Products].[Drink].[Juice], [Product].[All Products].[Drink]} ON ROWS FROM [Sales]");
			// Coffee in China: 310 + 190
			assertValue(1000.00, values.get("China/Juice"));
			// 730.00 * 2
			assertValue(1460.00, values.get("All Regions/Juice"));
			// 203.30 + 730.00 + 1460.00
			assertValue(2393.30, values.get("All Regions/Drink"));
		} finally {
			cn.close();
		}
	}

	/**
	 * Juice, without rows, is twice Fruit: the leaf calc reads a non-leaf member, so it is kept as
	 * a calc and evaluated where the leaf is read. Tea, which reads Juice, is kept as a calc too.
	 */
	@Test
	public void leafExpressionOnANonLeafMember() throws Exception {
		Connection cn = open(new OlapConfig());
		try {
			// Juice reads Fruit, which is not a leaf.
			cn.getMetadataAPI().addDefaultMemberExpression(DRINK + ".`Juice`", "[Product].[All Products].[Fruit] * 2",
					LeafFeature.LEAF);
			// Tea's expression reads Juice, which is itself computed.
			cn.getMetadataAPI().addDefaultMemberExpression(DRINK + ".`Tea`", "[Product].[All Products].[Drink].[Juice] * 3",
					LeafFeature.LEAF);
			Map<String, Object> values = query(cn, "SELECT {[Time].[All Periods].[2023].[1].[1], [Time].[All Periods]} ON COLUMNS,"
					+ " {[Product].[All Products].[Drink].[Juice], [Product].[All Products].[Drink].[Tea], [Product].[All Products].[Drink]} ON ROWS"
					+ " FROM [Sales] WHERE ([Region].[All Regions].[China].[Beijing])");
			// Fruit in Beijing, January 2023: Apple 120.00
			assertValue(240.00, values.get("1/Juice"));
			// 240.00 * 3
			assertValue(720.00, values.get("1/Tea"));
			// Fruit in Beijing: 120.00 + 80.50
			assertValue(401.00, values.get("All Periods/Juice"));
			// 401.00 * 3
			assertValue(1203.00, values.get("All Periods/Tea"));
			// Coffee 310.00 + Juice 401.00 + Tea 1203.00
			assertValue(1914.00, values.get("All Periods/Drink"));
		} finally {
			cn.close();
		}
	}

	/**
	 * Mix is ten times Apple in the French cities (a scope built with the builder) and a hundred
	 * times Apple in the Chinese ones (a scope added by name).
	 */
	@Test
	public void scopedMemberExpressions() throws Exception {
		Connection cn = open(new OlapConfig());
		try {
			MetadataAPI api = cn.getMetadataAPI();
			MemberScopeBuilder builder = api.getMemberScopeBuilder();
			builder.setName("France");
			builder.addExpression("Region", "[Region].[All Regions].[France].Children");
			// The method name is spelled as the API declares it.
			api.addMemberSope(builder.build());
			api.addMemberScope("China", "Region", "[Region].[All Regions].[China].Children");
			// a later scope of the same content, then changed, leaves China's content entry
			api.addMemberScope("China2", "Region", "[Region].[All Regions].[China].Children");
			// Adds a second dimension to China2; China, added with the same Region content, must
			// keep its content.
			api.addMemberScope("China2", "Product", "[Product].[All Products].[Fruit].Children");
			api.addScopedMemberExpression(FRUIT + ".`Mix`", "France", "[Product].[All Products].[Fruit].[Apple] * 10", LeafFeature.LEAF);
			api.addScopedMemberExpression(FRUIT + ".`Mix`", "China", "[Product].[All Products].[Fruit].[Apple] * 100", LeafFeature.LEAF);
			Map<String, Object> values = query(cn, "SELECT {[Region].[All Regions].[China], [Region].[All Regions].[France]} ON COLUMNS,"
					+ " {[Product].[All Products].[Fruit].[Mix], [Product].[All Products].[Fruit]} ON ROWS FROM [Sales]");
			// Apple: Lyon 64.25; Beijing 120 + Shanghai 75
			assertValue(642.50, values.get("France/Mix"));
			// (120.00 + 75.00) * 100
			assertValue(19500.00, values.get("China/Mix"));
			// Apple 64.25 + Pear 192.10 + Mix 642.50
			assertValue(898.85, values.get("France/Fruit"));
		} finally {
			cn.close();
		}
	}

	/**
	 * Juice is twice Coffee at the France point alone (NOTLEAF: not rolled up into Drink) and ten
	 * times Tea in the Chinese cities (ALL: at every point there, rolled up to China and beyond).
	 */
	@Test
	public void scopedExpressionsOnNotLeafAndAllPoints() throws Exception {
		Connection cn = open(new OlapConfig());
		try {
			MetadataAPI api = cn.getMetadataAPI();
			// This scope is the France member itself, not its cities, so the NOTLEAF expression
			// applies at France but not at Paris.
			api.addMemberScope("France", "Region", "[Region].[All Regions].[France]");
			api.addMemberScope("China", "Region", "[Region].[All Regions].[China].Children");
			api.addScopedMemberExpression(DRINK + ".`Juice`", "France", "[Product].[All Products].[Drink].[Coffee] * 2", LeafFeature.NOTLEAF);
			api.addScopedMemberExpression(DRINK + ".`Juice`", "China", "[Product].[All Products].[Drink].[Tea] * 10", LeafFeature.ALL);
			Map<String, Object> values = query(cn, "SELECT {[Region].[All Regions].[France], [Region].[All Regions].[France].[Paris],"
					+ " [Region].[All Regions].[China].[Shanghai], [Region].[All Regions]} ON COLUMNS,"
					+ " {[Product].[All Products].[Drink].[Juice], [Product].[All Products].[Drink]} ON ROWS FROM [Sales]");
			// Coffee in Paris: 230.00
			assertValue(460.00, values.get("France/Juice"));
			// Paris lies outside both scopes, so Juice has no value there.
			assertNull(values.get("Paris/Juice"));
			// Tea 58.40 (Lyon) + Coffee 230.00 (Paris), without Juice
			assertValue(288.40, values.get("France/Drink"));
			// Tea in Shanghai: 45.00 + 99.90
			assertValue(1449.00, values.get("Shanghai/Juice"));
			// Equals Shanghai: the France Juice value is NOTLEAF and does not roll up into All
			// Regions.
			assertValue(1449.00, values.get("All Regions/Juice"));
			// 203.30 + 730.00 + 1449.00
			assertValue(2382.30, values.get("All Regions/Drink"));
		} finally {
			cn.close();
		}
	}

	/**
	 * A disabled row of first members (global order 0 in every dimension) has its own code: it is
	 * disabled, and a point that shares only its leading zeros is not.
	 */
	@Test
	public void disabledRowOfFirstMembers() throws Exception {
		Connection cn = open(new OlapConfig());
		try {
			Cube cube = cn.getSchemaReader().getCube();
			// The dimension names fix the order of the members in each row and in the rows passed
			// to test().
			DisableCalcTester tester = new DisableCalcTester().init(Arrays.asList("Product", "Region", "Time"), cube,
					Collections.singletonList(new String[] { "All Products", "All Regions", "All Periods" }));
			Member[] row = { member(cn, "`Product`.`All Products`"), member(cn, "`Region`.`All Regions`"),
					member(cn, "`Time`.`All Periods`") };
			assertTrue(tester.test(row));
			// Changes only the last member; Product and Region stay at their first members.
			row[2] = member(cn, "`Time`.`All Periods`.`2023`");
			assertFalse(tester.test(row));
		} finally {
			cn.close();
		}
	}

	static Member member(Connection cn, String uniqueName) {
		return cn.getSchemaReader().getMemberByUniqueName(uniqueName);
	}

	@Test
	public void memberExpressionsRejected() throws Exception {
		Connection cn = open(new OlapConfig());
		try {
			MetadataAPI api = cn.getMetadataAPI();
			try {
				// A scope name that was never added is rejected when the expression is added.
				api.addScopedMemberExpression(FRUIT + ".`Mix`", "Nowhere", "1", LeafFeature.LEAF);
				fail();
			} catch (OlapException e) {
				assertEquals("Scope not found: Nowhere", e.getMessage());
			}
			// The first default expression puts member expressions on Product.
			api.addDefaultMemberExpression(DRINK + ".`Juice`", "[Product].[All Products].[Drink].[Coffee] * 2", LeafFeature.ALL);
			try {
				// A second dimension (Region) is then refused.
				api.addDefaultMemberExpression("`Region`.`All Regions`.`France`.`Paris`", "1", LeafFeature.ALL);
				fail();
			} catch (OlapException e) {
				assertEquals("Olap support one dimension has member expression.", e.getMessage());
			}
		} finally {
			cn.close();
		}
	}

	/**
	 * Twice(x) is 2 * x and OrderCj orders a cross join; added with addFunDef, they are called from
	 * MDX.
	 */
	@Test
	public void functionAddedWithAddFunDef() throws Exception {
		Connection cn = open(new OlapConfig());
		try {
			cn.getMetadataAPI().addFunDef(new FunDefBase("Twice", "Twice(<Numeric Expression>)", "Doubles a number.", "fnn") {
				@Override
				public Calc compileCall(FunCall call, ExpCompiler compiler) {
					final Calc calc = compiler.compileScalar(call.getArg(0), true);
					return new AbstractDoubleCalc(call, new Calc[] { calc }) {
						@Override
						public double evaluateDouble(Evaluator evaluator) {
							// Assumes the argument evaluates to a Number.
							return 2 * ((Number) calc.evaluate(evaluator)).doubleValue();
						}
					};
				}
			});
			Map<String, Object> values = query(cn, "WITH MEMBER [Measures].[T] AS 'Twice([Measures].[Amount])'"
					+ " SELECT {[Measures].[T]} ON COLUMNS, [Product].[Category].Members ON ROWS FROM [Sales]");
			// 531.85 * 2
			assertValue(1063.70, values.get("T/Fruit"));
			assertValue(1866.60, values.get("T/Drink"));
			// OrderCj(left, right, value), an OrderCrossJoinCalc, leaves its caller's context as it was
			cn.getMetadataAPI().addFunDef(new FunDefBase("OrderCj", "OrderCj(<Set>, <Set>, <Numeric Expression>)", "Ordered cross join.", "fxxxn") {
				@Override
				public Calc compileCall(FunCall call, ExpCompiler compiler) {
					return new OrderCrossJoinCalc(call, compiler.compileList(call.getArg(0)), compiler.compileList(call.getArg(1)),
							compiler.compileScalar(call.getArg(2), true), false);
				}
			});
			// Count gives the size of {Fruit} crossed with the two countries. [Measures].[Amount]
			// is then read in the row's own context, which OrderCj must leave unchanged.
			values = query(cn, "WITH MEMBER [Measures].[N] AS 'Count(OrderCj({" + FRUIT + "}, [Region].[Country].Members,"
					+ " [Measures].[Amount])) + [Measures].[Amount]' SELECT {[Measures].[N]} ON COLUMNS, [Region].[Country].Members ON ROWS FROM [Sales]");
			// two tuples plus China 920.40, not Fruit in China 275.50
			assertValue(922.40, values.get("N/China"));
		} finally {
			cn.close();
		}
	}

	/**
	 * A set function added with addFunDef that gives no list leaves its axis empty, in both result
	 * forms.
	 */
	@Test
	public void setFunctionGivingNoList() throws Exception {
		// Run with and without the axes kept in the result; both must give no cells.
		for (boolean keepAxis : new boolean[] { false, true }) {
			OlapConfig config = new OlapConfig();
			config.keepAxisInMdxResult = keepAxis;
			Connection cn = ConnectionFeaturesTest.open("sample/sales.xml", config);
			try {
				cn.getMetadataAPI().addFunDef(new FunDefBase("NoRows", "NoRows()", "Gives no list.", "fx") {
					@Override
					public Calc compileCall(FunCall call, ExpCompiler compiler) {
						return new AbstractListCalc(call, new Calc[0]) {
							@Override
							public IList evaluateList(Evaluator evaluator) {
								// Gives null rather than an empty list.
								return null;
							}
						};
					}
				});
				MdxResult result = cn.executeMdxQuery("SELECT {[Measures].[Amount]} ON COLUMNS, NoRows() ON ROWS FROM [Sales]");
				assertFalse(result.getCellIterator().hasNext());
			} finally {
				cn.close();
			}
		}
	}
}
