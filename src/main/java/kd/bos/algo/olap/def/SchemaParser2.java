/*
 * Turns a parsed XML DOM document into an in-memory OLAP schema model made of definition objects.
 * parse checks the root element and passes it to parseSchema, which walks the root's children by
 * element name and hands each to a parseX helper. The cube, dimension, hierarchy and
 * member-expression helpers recurse into their own children in the same way. Each helper copies
 * XML attributes into the fields of a new definition object, collects repeated children in lists
 * and copies them into typed arrays at the end. An unrecognised element under the schema or a
 * cube, or a missing required child, aborts the whole parse with OlapException.
 */
package kd.bos.algo.olap.def;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.algo.olap.OlapException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class SchemaParser2 {

	private static Logger log = Logger.getLogger(SchemaParser2.class);

	/**
	 * Entry point. The root must be named exactly "Schema", and the check is case-sensitive;
	 * otherwise OlapException is thrown before any child is read.
	 */
	public static SchemaDef parse(Document doc) {
		log.debug("Parsing Schema ...");

		org.w3c.dom.Element element = doc.getDocumentElement();
		// Wraps the DOM root in the package's own Element type, which every helper below takes.
		Element rootNode = new Element(element);
		if (rootNode.getName().equals("Schema")) {
			SchemaDef schemaDef = parseSchema(rootNode);
			log.debug("Parse succeeded.");
			return schemaDef;
		} else {
			throw new OlapException("Document is not a OLAP Schema.");
		}
	}

	/**
	 * Schema-level children may come in any order. Parameter, Table, Dimension, Cube and Relation
	 * may repeat and keep their document order. A second Connection or Partition replaces the
	 * earlier one, so the last one wins. Config items are merged into the existing schema.config
	 * rather than replacing it.
	 */
	private static SchemaDef parseSchema(Element x) throws OlapException {
		SchemaDef schema = new SchemaDef();
		schema.name = x.getAttributeValue("name");
		schema.caption = x.getAttributeValue("caption");
		schema.description = x.getAttributeValue("description");

		List items = x.getChildren();

		ArrayList params = new ArrayList();
		ArrayList tables = new ArrayList();
		ArrayList dims = new ArrayList();
		ArrayList cubes = new ArrayList();
		ArrayList relations = new ArrayList();

		// Shared across all Dimension children so that a dimension name repeated anywhere in the
		// schema is rejected. The capacity only sets the initial table size.
		HashSet<String> dimSet = new HashSet<String>(8);

		// Stays null when the schema has no Connection element.
		ConnectionDef conn = null;

		for (int i = 0; i < (items.size()); i++) {
			Element item = (Element) items.get(i);
			String itemName = item.getName();
			if (itemName.equals("Config")) {
				parseConfig(schema.config, item);
			} else if (itemName.equals("Parameter")) {
				params.add(parseParameter(item));
			} else if (itemName.equals("Connection")) {
				conn = parseConnection(item);
			} else if (itemName.equals("Table")) {
				tables.add(parseTable(item));
			} else if (itemName.equals("Dimension")) {
				dims.add(parseShareDimension(dimSet, item));
			} else if (itemName.equals("Cube")) {
				cubes.add(parseCube(item));
			} else if (itemName.equals("Relation")) {
				relations.add(parseRelation(item));
			} else if (itemName.equals("Partition")) {
				schema.partition = parsePartition(item);
			} else {
				// Unknown child names are fatal rather than ignored, so each new element type
				// needs its own branch above.
				throw new OlapException("Element type '" + itemName + "' not supported.");
			}
		}

		// Each array is sized exactly to its list, so toArray fills it in place and its return
		// value can be ignored. An empty list yields a zero-length array, not null.
		schema.parameters = new ParameterDef[params.size()];
		params.toArray(schema.parameters);

		schema.connection = conn;
		schema.tables = new TableDef[tables.size()];
		tables.toArray(schema.tables);
		schema.dimensions = new SharedDimensionDef[dims.size()];
		dims.toArray(schema.dimensions);
		schema.cubes = new CubeDef[cubes.size()];
		cubes.toArray(schema.cubes);

		schema.relations = new RelationDef[relations.size()];
		relations.toArray(schema.relations);

		return schema;
	}

	/**
	 * Only Item children are read. A repeated name overwrites the earlier value, because
	 * setProperty replaces existing keys.
	 */
	private static void parseConfig(Properties config, Element x) throws OlapException {
		List items = x.getChildren("Item");
		for (int i = 0; i < (items.size()); i++) {
			Element item = (Element) items.get(i);
			String name = item.getAttributeValue("name");
			String value = item.getAttributeValue("value");
			// Both attributes must be present, because Properties cannot hold null keys or values.
			if ((name == null) || (value == null))
				throw new OlapException("Config item name or value undefined.");
			config.setProperty(name, value);
		}
	}

	/**
	 * Attributes absent in the XML stay null. No validation is done here.
	 */
	private static ParameterDef parseParameter(Element x) throws OlapException {
		ParameterDef param = new ParameterDef();
		param.name = x.getAttributeValue("name");
		param.type = x.getAttributeValue("type");
		return param;
	}

	private static RelationDef parseRelation(Element x) throws OlapException {
		RelationDef def = new RelationDef();
		def.name = x.getAttributeValue("name");
		def.dimensions = x.getAttributeValue("dimensions");
		return def;
	}

	private static PartitionDef parsePartition(Element x) throws OlapException {
		PartitionDef def = new PartitionDef();
		def.name = x.getAttributeValue("name");
		def.dimensions = x.getAttributeValue("dimensions");
		return def;
	}

	private static ConnectionDef parseConnection(Element x) throws OlapException {
		ConnectionDef cn = new ConnectionDef();
		cn.name = x.getAttributeValue("name");
		cn.driver = x.getAttributeValue("driver");
		cn.connectionString = x.getAttributeValue("connectionString");
		cn.user = x.getAttributeValue("user");
		cn.password = x.getAttributeValue("password");
		return cn;
	}

	private static TableDef parseTable(Element x) throws OlapException {
		TableDef table = new TableDef();
		table.name = x.getAttributeValue("name");
		table.sql = x.getAttributeValue("sql");
		return table;
	}

	/**
	 * Name uniqueness is checked before any other attribute is read, so a duplicate aborts early.
	 * HashSet accepts one null, so a second dimension without a name also fails, and the message
	 * shows "null".
	 */
	private static SharedDimensionDef parseShareDimension(HashSet<String> dimSet, Element x)
			throws OlapException {
		SharedDimensionDef dim = new SharedDimensionDef();
		dim.name = x.getAttributeValue("name");
		if (!dimSet.add(dim.name)) {
			throw new OlapException("Duplicated dimension define: " + dim.name);
		}
		dim.caption = x.getAttributeValue("caption");
		dim.description = x.getAttributeValue("description");
		dim.type = x.getAttributeValue("type");
		dim.table = x.getAttributeValue("table");
		dim.sql = x.getAttributeValue("sql");
		dim.primaryKey = x.getAttributeValue("primaryKey");

		ArrayList hies = new ArrayList();
		// Only Hierarchy children are read, and they keep their document order.
		List items = x.getChildren("Hierarchy");
		for (int i = 0; i < (items.size()); i++) {
			hies.add(parseHierarchy((Element) items.get(i)));
		}
		dim.hierarchies = new HierarchyDef[hies.size()];
		hies.toArray(dim.hierarchies);

		// permission stays null when no Permission child is found.
		Element element = x.getChild("Permission");
		if (element != null) {
			dim.permission = parsePermission(dim.name, element);
		}

		return dim;
	}

	/**
	 * Builds one permission item per Item child, in document order.
	 */
	private static PermissionDef parsePermission(String parent, Element x) throws OlapException {
		PermissionDef per = new PermissionDef();
		per.type = x.getAttributeValue("type");

		ArrayList items = new ArrayList();
		List children = x.getChildren("Item");
		for (int i = 0; i < (children.size()); i++) {
			items.add(parsePermissionItem((Element) children.get(i)));
		}
		// Sized from the child count, which equals items.size(), so toArray fills this array in
		// place.
		per.items = new PermissionItemDef[children.size()];
		items.toArray(per.items);

		return per;
	}

	/**
	 * Declared to return Object, but the value is always a PermissionItemDef, which is what allows
	 * it to be stored in per.items.
	 */
	private static Object parsePermissionItem(Element x) {
		PermissionItemDef item = new PermissionItemDef();
		item.type = x.getAttributeValue("type");
		item.name = x.getAttributeValue("name");
		item.column = x.getAttributeValue("column");
		return item;
	}

	/**
	 * Cube children may mix kinds in any order, and each kind keeps its own document order. An
	 * unknown child throws, and the message names the cube so the bad element can be located.
	 */
	private static CubeDef parseCube(Element x) throws OlapException {
		CubeDef cube = new CubeDef();
		cube.name = x.getAttributeValue("name");
		cube.caption = x.getAttributeValue("caption");
		cube.description = x.getAttributeValue("description");
		cube.table = x.getAttributeValue("table");

		cube.measureDimensionCaption = x.getAttributeValue("measureDimensionCaption");

		ArrayList measures = new ArrayList();
		ArrayList properties = new ArrayList();
		ArrayList calculatedMembers = new ArrayList();
		ArrayList<MemberExpressionDef> memberExpressions = new ArrayList<MemberExpressionDef>();
		ArrayList<MemberScopeDef> memberScopes = new ArrayList<MemberScopeDef>();
		ArrayList dims = new ArrayList();

		List items = x.getChildren();
		for (int i = 0; i < (items.size()); i++) {
			Element item = (Element) items.get(i);
			String itemName = item.getName();
			if (itemName.equals("DimensionUsage")) {
				dims.add(parseDimensionUsage(item));
			} else if (itemName.equals("Measure")) {
				measures.add(parseMeasure(item));
			} else if (itemName.equals("Property")) {
				properties.add(parseProperty(item));
			} else if (itemName.equals("CalculatedMember")) {
				calculatedMembers.add(parseCalculatedMember(item));
			} else if (itemName.equals("MemberExpression")) {
				memberExpressions.add(parseMemberExpression(item));
			} else if (itemName.equals("MemberScope")) {
				memberScopes.add(parseMemberScope(item));
			} else {
				throw new OlapException("Unknown type '" + itemName + "' in cube '" + cube.name + "'");
			}
		}

		cube.dimensions = new AbstractCubeDimensionDef[dims.size()];
		dims.toArray(cube.dimensions);

		cube.measures = new MeasureDef[measures.size()];
		measures.toArray(cube.measures);

		cube.properties = new PropertyDef[properties.size()];
		properties.toArray(cube.properties);

		cube.calculatedMembers = new CalculatedMemberDef[calculatedMembers.size()];
		calculatedMembers.toArray(cube.calculatedMembers);

		// These two use typed lists, so the filled array returned by toArray is assigned directly.
		cube.memberExpressions = memberExpressions.toArray(new MemberExpressionDef[memberExpressions.size()]);
		cube.memberScopes = memberScopes.toArray(new MemberScopeDef[memberScopes.size()]);

		return cube;
	}

	/**
	 * A scope needs at least one DimensionMembers child. Both null and empty results from
	 * getChildren are rejected.
	 */
	private static MemberScopeDef parseMemberScope(Element x) {
		String name = x.getAttributeValue("name");
		MemberScopeDef def = new MemberScopeDef(name);

		List<Element> children = x.getChildren("DimensionMembers");
		if (children == null || children.isEmpty()) {
			throw new OlapException("MemberScope require at least one DimensionMembers.");
		}

		for (Element e : children) {
			def.addItem(parseDimensionMembers(e));
		}
		return def;
	}

	/**
	 * The dimension attribute is not checked and may be null. The Expression child is mandatory,
	 * and its text is taken as-is.
	 */
	private static DimensionMembersDef parseDimensionMembers(Element e) {
		String dimension = e.getAttributeValue("dimension");
		Element child = e.getChild("Expression");
		if (child == null) {
			throw new OlapException("DimensionMembers require <Expression> element.");
		}
		String expression = child.getText();
		return new DimensionMembersDef(dimension, expression);
	}

	/**
	 * Unlike a scoped expression, the Expression child is optional here, and leafFeature is passed
	 * on as a raw string. All conditional expressions are added before any scoped expression,
	 * because the two kinds are read in separate passes.
	 */
	private static MemberExpressionDef parseMemberExpression(Element x) throws OlapException {
		MemberExpressionDef def = new MemberExpressionDef(x.getAttributeValue("uniqueName"));

		Element child = x.getChild("Expression");
		if (child != null) {
			ExpressionDef expressionDef = new ExpressionDef();
			expressionDef.text = child.getText();
			def.setExpressionDef(expressionDef);
		}

		String s = x.getAttributeValue("leafFeature");
		if (s != null) {
			def.setLeafFeature(s);
		}

		List<Element> children = x.getChildren("ConditionalExpression");
		if (children != null) {
			for (Element e : children) {
				def.addConditionalExpression(parseConditionalExpression(e));
			}
		}

		children = x.getChildren("ScopedExpression");
		if (children != null) {
			for (Element e : children) {
				def.addScopedExpression(parseScopedExpression(e));
			}
		}

		return def;
	}

	/**
	 * scope and Expression are required. leafFeature is optional: it stays null when absent and is
	 * otherwise converted with LeafFeature.of before the definition is built.
	 */
	private static ScopedExpressionDef parseScopedExpression(Element x) throws OlapException {
		String scope = x.getAttributeValue("scope");
		if (scope == null) {
			throw new OlapException("ScopedExpressionDef require scope.");
		}

		LeafFeature leafFeature = null;
		String s = x.getAttributeValue("leafFeature");
		if (s != null) {
			leafFeature = LeafFeature.of(s);
		}

		ExpressionDef expressionDef = new ExpressionDef();
		Element e = x.getChild("Expression");
		if (e == null) {
			throw new OlapException("ScopedExpressionDef require <Expression>.");
		}
		expressionDef.text = e.getText();
		ScopedExpressionDef def = new ScopedExpressionDef(scope, expressionDef);
		def.setLeafFeature(leafFeature);
		return def;
	}

	/**
	 * Condition is checked before Expression, so an element missing both reports the missing
	 * Condition.
	 */
	private static ConditionalExpressionDef parseConditionalExpression(Element x)
			throws OlapException {
		Element e = x.getChild("Condition");
		if (e == null) {
			throw new OlapException("ConditionalExpressionDef require <Condition>.");
		}

		ConditionDef conditionDef = new ConditionDef();
		conditionDef.text = e.getText();

		e = x.getChild("Expression");
		if (e == null) {
			throw new OlapException("ConditionalExpressionDef require <Expression>.");
		}
		ExpressionDef expressionDef = new ExpressionDef();
		expressionDef.text = e.getText();

		return new ConditionalExpressionDef(conditionDef, expressionDef);
	}

	private static CalculatedMemberDef parseCalculatedMember(Element x) {
		CalculatedMemberDef def = new CalculatedMemberDef();
		def.name = x.getAttributeValue("name");
		def.caption = x.getAttributeValue("caption");
		// solveOrder is kept as the raw string and is not parsed as a number here.
		def.solveOrder = x.getAttributeValue("solveOrder");
		def.dimension = x.getAttributeValue("dimension");
		def.formula = x.getAttributeValue("formula");
		def.formatString = x.getAttributeValue("formatString");
		def.color = x.getAttributeValue("color");
		def.bgColor = x.getAttributeValue("bgColor");
		def.trend = x.getAttributeValue("trend");
		def.status = x.getAttributeValue("status");
		// Only the text "false", in any letter case, hides the member. An absent attribute or any
		// other value, such as "no", leaves it visible.
		String visible = x.getAttributeValue("visible");
		if ("false".equalsIgnoreCase(visible)) {
			def.visible = false;
		} else {
			def.visible = true;
		}
		ArrayList props = new ArrayList();
		List items = x.getChildren("Property");
		for (int i = 0; i < (items.size()); i++) {
			props.add(parseCalculatedMemberProperty((Element) items.get(i)));
		}
		// This is sized from the child count, which is the same as props.size().
		def.properties = new CalculatedMemberPropertyDef[items.size()];
		props.toArray(def.properties);
		return def;
	}

	private static CalculatedMemberPropertyDef parseCalculatedMemberProperty(Element x) {
		CalculatedMemberPropertyDef def = new CalculatedMemberPropertyDef();
		def.name = x.getAttributeValue("name");
		def.value = x.getAttributeValue("value");
		return def;
	}
	
	private static MeasurePropertyDef parseMeasureProperty(Element x) {
		MeasurePropertyDef def = new MeasurePropertyDef();
		def.name = x.getAttributeValue("name");
		def.value = x.getAttributeValue("value");
		return def;
	}

	
	private static DimensionUsageDef parseDimensionUsage(Element x) throws OlapException {
		DimensionUsageDef dim = new DimensionUsageDef();
		dim.name = x.getAttributeValue("name");
		dim.foreignKey = x.getAttributeValue("foreignKey");
		return dim;
	}

	private static MeasureDef parseMeasure(Element x) throws OlapException {
		MeasureDef measure = new MeasureDef();
		measure.name = x.getAttributeValue("name");
		measure.caption = x.getAttributeValue("caption");
		measure.description = x.getAttributeValue("description");
		measure.column = x.getAttributeValue("column");
		measure.aggregator = x.getAttributeValue("aggregator");
		measure.formatString = x.getAttributeValue("formatString");
		measure.bgColor = x.getAttributeValue("bgColor");
		measure.color = x.getAttributeValue("color");
		measure.trend = x.getAttributeValue("trend");
		measure.status = x.getAttributeValue("status");
		// Empty strings in these four display attributes become null, so later code sees an empty
		// attribute the same as an absent one.
		if("".equals(measure.color)) {
			measure.color = null;
		}
		if("".equals(measure.bgColor)) {
			measure.bgColor = null;
		}
		if("".equals(measure.trend)) {
			measure.trend = null;
		}
		if("".equals(measure.status)) {
			measure.status = null;
		}
		String visible = x.getAttributeValue("visible");
		if ("false".equalsIgnoreCase(visible)) {
			measure.visible = false;
		} else {
			measure.visible = true;
		}
		// permission stays null when the measure has no Permission child.
		Element element = x.getChild("Permission");
		if (element != null) {
			measure.permission = parsePermission(measure.name, element);
		}
		ArrayList props = new ArrayList();
		List items = x.getChildren("Property");
		for (int i = 0; i < (items.size()); i++) {
			props.add(parseMeasureProperty((Element) items.get(i)));
		}
		// Sized from the child count, which equals props.size().
		measure.properties = new MeasurePropertyDef[items.size()];
		props.toArray(measure.properties);
		return measure;
	}

	private static HierarchyDef parseHierarchy(Element x) throws OlapException {
		HierarchyDef hie = new HierarchyDef();
		// This is the value used when hasAll is absent. aggregate gets no such default here and
		// keeps whatever value HierarchyDef starts with.
		hie.hasAll = false;

		hie.name = x.getAttributeValue("name");
		hie.caption = x.getAttributeValue("caption");
		hie.description = x.getAttributeValue("description");
		String hasAll = x.getAttributeValue("hasAll");
		if (hasAll != null) {
			// Only true or false, in any letter case, is accepted. A value such as "yes" or "1"
			// throws instead of being read as false.
			if (hasAll.equalsIgnoreCase("True"))
				hie.hasAll = true;
			else if (hasAll.equalsIgnoreCase("False"))
				hie.hasAll = false;
			else
				throw new OlapException("Hiearchy hasAll property value must be 'true' or 'false'.");
		}
		String aggregate = x.getAttributeValue("aggregate");
		if (aggregate != null) {
			if (aggregate.equalsIgnoreCase("True"))
				hie.aggregate = true;
			else if (aggregate.equalsIgnoreCase("False"))
				hie.aggregate = false;
			else
				throw new OlapException("Hiearchy aggregate property value must be 'true' or 'false'.");
		}
		hie.allMemberName = x.getAttributeValue("allMemberName");
		hie.allMemberCaption = x.getAttributeValue("allMemberCaption");
		hie.v$AllMemberCaption = x.getAttributeValue("virtualAllMemberCaption");

		ArrayList levels = new ArrayList();
		// Levels keep their document order in hie.levels.
		List items = x.getChildren("Level");
		for (int i = 0; i < (items.size()); i++) {
			levels.add(parseLevel((Element) items.get(i)));
		}
		hie.levels = new LevelDef[levels.size()];
		levels.toArray(hie.levels);

		return hie;
	}

	private static LevelDef parseLevel(Element x) throws OlapException {
		LevelDef level = new LevelDef();
		level.name = x.getAttributeValue("name");
		level.caption = x.getAttributeValue("caption");
		level.description = x.getAttributeValue("description");
		level.type = x.getAttributeValue("type");
		level.column = x.getAttributeValue("column");
		// Kept as a string, and it becomes "true" when the attribute is absent.
		level.isDateTimeColumn = x.getAttributeValue("isDateTimeColumn");
		if (level.isDateTimeColumn == null)
			level.isDateTimeColumn = "true";
		level.orderBy = x.getAttributeValue("orderBy");
		level.orderMethod = x.getAttributeValue("orderMethod");
		level.childColumn = x.getAttributeValue("childColumn");
		level.parentColumn = x.getAttributeValue("parentColumn");
		level.dataType = x.getAttributeValue("dataType");
		level.closureDataType = x.getAttributeValue("closureDataType");
		level.rule = x.getAttributeValue("rule");

		String maxDepth = x.getAttributeValue("maxDepth");
		if (maxDepth != null) {
			// Integer.parseInt throws NumberFormatException for non-integer text such as "3.5".
			// When the attribute is absent, maxDepth keeps its initial value.
			level.maxDepth = Integer.parseInt(maxDepth);
		}

		ArrayList props = new ArrayList();
		List items = x.getChildren("Property");
		for (int i = 0; i < (items.size()); i++) {
			props.add(parseProperty((Element) items.get(i)));
		}
		level.properties = new PropertyDef[props.size()];
		props.toArray(level.properties);

		return level;
	}

	/**
	 * Used for both cube-level and level-level Property children. Unlike measure and
	 * calculated-member properties, it reads column and dataType rather than a value.
	 */
	private static PropertyDef parseProperty(Element x) throws OlapException {
		PropertyDef prop = new PropertyDef();
		prop.name = x.getAttributeValue("name");
		prop.caption = x.getAttributeValue("caption");
		prop.description = x.getAttributeValue("description");
		prop.column = x.getAttributeValue("column");
		prop.dataType = x.getAttributeValue("dataType");
		return prop;
	}

}
