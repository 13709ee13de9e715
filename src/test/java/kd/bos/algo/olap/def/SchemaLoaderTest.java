/*
 * Tests SchemaLoader on one schema that uses indentation, an XML comment, attributes on nested
 * elements and a CDATA expression. It checks that the loader maps each element to the right
 * definition field, and that check() accepts the schema as written. A second case renames the
 * cube's dimension usage to a dimension not declared. Loading still succeeds, but check() must
 * fail and name the unknown dimension.
 */
package kd.bos.algo.olap.def;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.algo.olap.OlapException;

import org.junit.Test;

public class SchemaLoaderTest {
	/**
	 * The comment and the indentation are there to check that the loader skips them. The
	 * expression is in CDATA because its brackets and * would otherwise be read as markup.
	 */
	static final String SCHEMA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<Schema name=\"SalesSchema\" caption=\"Sales\">\n"
			+ "  <!-- indented, with a comment -->\n"
			+ "  <Connection name=\"demo\" driver=\"org.h2.Driver\" connectionString=\"jdbc:h2:mem:demo\" user=\"sa\"/>\n"
			+ "  <Table name=\"product\" sql=\"SELECT prod_id, category, prod_name FROM product\"/>\n"
			+ "  <Table name=\"sales\"   sql=\"SELECT prod_id, amount, qty FROM sales\"/>\n"
			+ "  <Dimension name=\"Product\" table=\"product\" primaryKey=\"prod_id\">\n"
			+ "    <Hierarchy hasAll=\"true\" allMemberName=\"All Products\">\n"
			+ "      <Level name=\"Category\" column=\"category\"/>\n"
			+ "      <Level name=\"Product\" column=\"prod_id\">\n"
			+ "        <Property name=\"productName\" column=\"prod_name\"/>\n"
			+ "      </Level>\n"
			+ "    </Hierarchy>\n"
			+ "  </Dimension>\n"
			+ "  <Cube name=\"Sales\" table=\"sales\">\n"
			+ "    <DimensionUsage name=\"Product\" foreignKey=\"prod_id\"/>\n"
			+ "    <Measure name=\"Amount\" column=\"amount\" aggregator=\"sum\" formatString=\"#,##0.00\"/>\n"
			+ "    <Measure name=\"Qty\" column=\"qty\" aggregator=\"sum\"/>\n"
			+ "    <MemberExpression uniqueName=\"[Measures].[Qty]\">\n"
			+ "      <Expression><![CDATA[[Measures].[Amount] * 2]]></Expression>\n"
			+ "    </MemberExpression>\n"
			+ "  </Cube>\n"
			+ "</Schema>\n";

	/**
	 * Loads from UTF-8 bytes, matching the encoding declared in the XML header.
	 */
	static SchemaDef load(String xml) {
		return SchemaLoader.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void loadsIndentedSchema() {
		SchemaDef def = load(SCHEMA);

		assertEquals("SalesSchema", def.name);
		assertEquals("jdbc:h2:mem:demo", def.connection.connectionString);
		// Table definitions are kept in document order, so index 1 is the sales table.
		assertEquals(2, def.tables.length);
		assertEquals("SELECT prod_id, amount, qty FROM sales", def.tables[1].sql);

		assertEquals(1, def.dimensions.length);
		SharedDimensionDef dim = def.dimensions[0];
		assertEquals("prod_id", dim.primaryKey);
		assertTrue(dim.hierarchies[0].hasAll);
		assertEquals(2, dim.hierarchies[0].levels.length);
		// Reaches the Property of the second level, Product, which proves nesting below Level is
		// read.
		assertEquals("prod_name", dim.hierarchies[0].levels[1].properties[0].column);

		assertEquals(1, def.cubes.length);
		CubeDef cube = def.cubes[0];
		assertEquals("sales", cube.table);
		// The cube's first dimension entry is cast to DimensionUsageDef to reach its foreign key.
		assertEquals("prod_id", ((DimensionUsageDef) cube.dimensions[0]).foreignKey);
		assertEquals(2, cube.measures.length);
		assertEquals("#,##0.00", cube.measures[0].formatString);
		assertEquals("qty", cube.measures[1].column);
		// the text of a leaf element is kept while the indentation around it is dropped
		assertEquals("[Measures].[Amount] * 2", cube.memberExpressions[0].getExpressionDef().getText());

		// Each reference in SCHEMA resolves, so check() must complete without throwing.
		def.check();
	}

	@Test
	public void checkRejectsUsageOfUnknownDimension() {
		// Only the usage name changes. Loading does not resolve references, so the failure is
		// expected from check(), with the message naming Region.
		SchemaDef def = load(SCHEMA.replace("<DimensionUsage name=\"Product\"", "<DimensionUsage name=\"Region\""));
		try {
			def.check();
			fail();
		} catch (OlapException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Region"));
		}
	}
}
