/*
 * Turns a SchemaDef definition tree into the runtime schema model through a chain of static
 * builders. buildSchema first builds every shared dimension, each with its hierarchies, levels and
 * level properties. It then resolves dimension dependencies, relations and the partition, and
 * builds cubes last. Those later steps find dimensions by name through schema.getDimension, so the
 * dimension array must already be filled. Descriptive attributes are copied into each element's
 * property map with setProperty, while structural links go into package fields: levels, parent and
 * child, depth, ordinals and member order.
 */
package kd.bos.algo.olap.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.MemberExpression;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.def.CalculatedMemberDef;
import kd.bos.algo.olap.def.ConditionalExpressionDef;
import kd.bos.algo.olap.def.CubeDef;
import kd.bos.algo.olap.def.DimensionUsageDef;
import kd.bos.algo.olap.def.HierarchyDef;
import kd.bos.algo.olap.def.LevelDef;
import kd.bos.algo.olap.def.MeasureDef;
import kd.bos.algo.olap.def.MemberExpressionDef;
import kd.bos.algo.olap.def.PartitionDef;
import kd.bos.algo.olap.def.PropertyDef;
import kd.bos.algo.olap.def.RelationDef;
import kd.bos.algo.olap.def.SchemaDef;
import kd.bos.algo.olap.def.SharedDimensionDef;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.Formula;
import kd.bos.algo.olap.mdx.Literal;
import kd.bos.algo.olap.mdx.MemberProperty;
import kd.bos.algo.olap.mdx.ParserHelp;
import kd.bos.algo.olap.util.Util;

public class SchemaBuilder {

	public static SchemaImpl buildSchema(SchemaDef def) throws OlapException {
		SchemaImpl schema = new SchemaImpl();
		schema.setProperty("name", def.name);
		schema.setProperty("caption", def.caption);
		schema.setProperty("description", def.description);
		// A null dimension list gives an empty array, so the loops below and later name lookups
		// see zero dimensions instead of failing.
		schema.dims = null;
		if (def.dimensions == null) {
			schema.dims = new DimensionImpl[0];
		} else {
			schema.dims = new DimensionImpl[def.dimensions.length];
		}

		for (int i = 0; i < schema.dims.length; i++) {
			schema.dims[i] = buildSharedDimension(schema, def.dimensions[i]);

		}
		// Second pass: buildSharedDimension stored dependOnDimension as a name string, and here it
		// is replaced with the result of getDimension, so it may name a dimension declared later
		// in the list.
		for (int i = 0; i < schema.dims.length; i++) {
			String dependon = (String) schema.dims[i].getProperty("dependOnDimension");
			if (dependon != null) {
				schema.dims[i].setProperty("dependOnDimension", schema.getDimension(dependon));
			}
		}
		// Without relation definitions the relations field stays null rather than empty.
		if (def.relations != null) {
			schema.relations = new RelationImpl[def.relations.length];
			for (int i = 0; i < schema.relations.length; i++) {
				schema.relations[i] = buildRelation(schema, def.relations[i]);
			}
		}

		if (def.partition != null) {
			schema.partition = buildPartition(schema, def.partition);
		}

		// Unlike dimensions and relations, the cube list is read without a null check, so a
		// definition must supply it.
		schema.cubes = new CubeImpl[def.cubes.length];
		for (int i = 0; i < schema.cubes.length; i++) {
			schema.cubes[i] = buildCube(schema, def.cubes[i]);
		}

		return schema;
	}

	/**
	 * Accepts a single dimension name; a comma anywhere, as in "Org,Period", gives two parts and
	 * is rejected. The named dimension must be standard rather than Time, its hierarchy must have
	 * exactly one level, and it must not be parent-child.
	 */
	private static PartitionImpl buildPartition(SchemaImpl schema, PartitionDef partition) throws OlapException {
		String[] parts = partition.dimensions.split(",");
		if (parts.length != 1) {
			throw new OlapException("Only one partition dimensions supported now.");
		}
		Dimension dim = schema.getDimension(parts[0]);
		if (dim == null) {
			throw new OlapException("Partition dimension " + parts[0] + " not found.");
		}
		if (dim.getDimensionType() == Dimension.STANDARD && dim.getHierarchy().getLevels().length == 1
				&& !dim.isParentChildrenDimension()) {
			return new PartitionImpl(dim);
		} else {
			throw new OlapException("Partition dimension only support one level Standard Dimension.");
		}
	}

	/**
	 * Splits the comma-separated list and trims each name, so "Org, Period" resolves two
	 * dimensions in that order; any name that is not found aborts the whole build with an
	 * OlapException.
	 */
	private static RelationImpl buildRelation(SchemaImpl schema, RelationDef relationDef) throws OlapException {
		RelationImpl rel = new RelationImpl();
		rel.name = relationDef.name;
		String[] parts = relationDef.dimensions.split(",");
		Dimension[] dims = new Dimension[parts.length];
		for (int i = 0; i < parts.length; i++) {
			dims[i] = schema.getDimension(parts[i].trim());
			if (dims[i] == null) {
				throw new OlapException("Dimension " + parts[i] + " not found.");
			}
		}
		rel.setDimensions(dims);
		return rel;
	}

	/**
	 * A type of "Time" in any letter case makes a TIME dimension; anything else, null included,
	 * makes it STANDARD. Each hierarchy gets its array index as its ordinal. dependOnDimension is
	 * stored as the raw name here and resolved by buildSchema once all dimensions exist.
	 */
	private static DimensionImpl buildSharedDimension(SchemaImpl schema, SharedDimensionDef dimDef) throws OlapException {
		DimensionImpl dim = new DimensionImpl();
		dim.setProperty("name", dimDef.name);
		dim.setProperty("caption", dimDef.caption);
		dim.setProperty("description", dimDef.description);
		dim.setProperty("table", dimDef.table);
		dim.setProperty("sql", dimDef.sql);
		dim.setProperty("type", dimDef.type);
		dim.setProperty("primaryKey", dimDef.primaryKey);
		if (dimDef.type != null && dimDef.type.equalsIgnoreCase("Time")) {
			dim.dimensionType = Dimension.TIME;
		} else {
			dim.dimensionType = Dimension.STANDARD;
		}
		dim.hies = new HierarchyImpl[dimDef.hierarchies.length];
		for (int i = 0; i < dim.hies.length; i++) {
			dim.hies[i] = buildHierarchy(i, dim, dimDef.hierarchies[i]);
		}
		dim.setProperty("Permission", dimDef.permission);
		dim.setProperty("dependOnDimension", dimDef.dependOnDimension);
		return dim;
	}

	private static HierarchyImpl buildHierarchy(int ordinal, DimensionImpl dim, HierarchyDef hieDef) throws OlapException {
		HierarchyImpl hie = new HierarchyImpl(dim, hieDef.name, hieDef.caption);
		hie.ordinal = ordinal;
		hie.setProperty("description", hieDef.description);
		hie.setProperty("hasAll", hieDef.hasAll);
		hie.setProperty("allMemberName", hieDef.allMemberName);
		hie.setProperty("allMemberCaption", hieDef.allMemberCaption);
		hie.setProperty("virtualAllMemberCaption", hieDef.v$AllMemberCaption);
		hie.levels = new LevelImpl[hieDef.levels.length];
		for (int i = 0; i < hie.levels.length; i++) {
			hie.levels[i] = buildLevel(hie, hieDef.levels[i]);
		}

		// Levels are linked only after all of them are built, since each one needs its neighbours;
		// the first level gets no parent and the last gets no child.
		for (int i = 0; i < hie.levels.length; i++) {

			if (i > 0) {
				hie.levels[i].parent = hie.levels[i - 1];
			}
			if (i < hie.levels.length - 1) {
				hie.levels[i].child = hie.levels[i + 1];
			}

			// Depth counts the implicit all level when the hierarchy has one: three levels get
			// depths 1, 2, 3 with hasAll and 0, 1, 2 without. The byte cast wraps any depth above
			// 127.
			if (hieDef.hasAll) {
				hie.levels[i].depth = (byte) (i + 1);
			} else {
				hie.levels[i].depth = (byte) i;
			}

		}

		return hie;
	}

	private static LevelImpl buildLevel(HierarchyImpl hie, LevelDef levelDef) throws OlapException {
		LevelImpl level = new LevelImpl();
		level.hie = hie;
		level.setProperty("name", levelDef.name);
		level.setProperty("caption", levelDef.caption);
		level.setProperty("description", levelDef.description);
		level.setProperty("type", levelDef.type);
		// A missing type defaults to a standard level; otherwise the text is mapped through
		// Util.getLevelType.
		if (levelDef.type == null) {
			level.levelType = Level.STANDARD;
		} else {
			level.levelType = Util.getLevelType(levelDef.type);
		}
		level.setProperty("column", levelDef.column);
		level.setProperty("orderBy", levelDef.orderBy);
		level.setProperty("parentColumn", levelDef.parentColumn);
		level.setProperty("childColumn", levelDef.childColumn);
		level.setProperty("dataType", levelDef.dataType);
		level.setProperty("closureDataType", levelDef.closureDataType);
		level.setProperty("rule", levelDef.rule);
		// The property list is read without a null check, so a level definition must supply an
		// array, possibly an empty one.
		level.props = new PropertyImpl[levelDef.properties.length];
		for (int i = 0; i < level.props.length; i++) {
			level.props[i] = buildProperty(levelDef.properties[i]);
		}

		// Any single level that names a parent column marks the whole owning dimension as
		// parent-child.
		if (levelDef.parentColumn != null) {
			hie.dim.isParentChildren = true;
		}
		return level;
	}

	private static PropertyImpl buildProperty(PropertyDef propDef) {
		PropertyImpl p = new PropertyImpl();
		p.setProperty("name", propDef.name);
		p.setProperty("caption", propDef.caption);
		p.setProperty("description", propDef.description);
		p.setProperty("column", propDef.column);
		p.setProperty("dataType", propDef.dataType);
		return p;
	}

	private static CubeImpl buildCube(SchemaImpl schema, CubeDef cubeDef) throws OlapException {
		CubeImpl cube = new CubeImpl(cubeDef);
		cube.schema = schema;
		cube.setProperty("name", cubeDef.name);
		cube.setProperty("caption", cubeDef.caption);
		cube.setProperty("description", cubeDef.description);
		cube.setProperty("table", cubeDef.table);
		// initMeasures runs before the measure loop below, which reads the cube's
		// measureDimension, measureHierarchy and measureLevel.
		cube.initMeasures(cubeDef);
		cube.dims = new DimensionImpl[cubeDef.dimensions.length];
		// Only entries that are dimension usages are filled; any other entry leaves a null slot. A
		// usage returns the shared schema dimension object itself, so its foreignKey is written
		// onto that shared object, and a later cube using the same dimension overwrites it.
		for (int i = 0; i < cube.dims.length; i++) {
			if (cubeDef.dimensions[i] instanceof DimensionUsageDef) {
				cube.dims[i] = buildDimensionUsage((DimensionImpl) schema.getDimension(cubeDef.dimensions[i].name),
						(DimensionUsageDef) cubeDef.dimensions[i]);
			}
		}
		DimensionImpl md = cube.measureDimension;
		cube.measures = new MemberImpl[cubeDef.measures.length];
		// Each measure's position in the definition becomes its global order, its ordinal and its
		// key in the measure dimension's order map; the third measure, for example, gets 2 for all
		// three. memberCount then equals the number of measures.
		for (int i = 0; i < cube.measures.length; i++) {
			MemberImpl measure = buildMeasure(cube, cubeDef.measures[i]);
			cube.measures[i] = measure;
			measure.globalOrder = i;
			measure.ordinal = i;
			md.mapOrderToMember.put(i, measure);
		}
		md.memberCount = cube.measures.length;
		cube.measureHierarchy.setMembers(cube.measures);

		// create calculated member
		if (cubeDef.calculatedMembers == null) {
			// Missing definitions yield an empty array here and for member expressions below, so
			// callers can iterate without a null check.
			cube.calculatedMembers = new CalculatedMemberImpl[0];
		} else {
			cube.calculatedMembers = new CalculatedMemberImpl[cubeDef.calculatedMembers.length];
			for (int i = 0; i < cubeDef.calculatedMembers.length; i++) {
				cube.calculatedMembers[i] = buildCalculatedMember(cube, cubeDef.calculatedMembers[i]);
			}
		}

		// create member expressions
		if (cubeDef.memberExpressions == null) {
			cube.memberExpressions = new MemberExpression[0];
		} else {
			cube.memberExpressions = new MemberExpression[cubeDef.memberExpressions.length];
			for (int i = 0; i < cubeDef.memberExpressions.length; i++) {
				cube.memberExpressions[i] = buildMemberExpression(cube, cubeDef.memberExpressions[i]);
			}
		}
		return cube;
	}

	/**
	 * Copies the unique name, the optional default expression text and each condition and
	 * expression text pair, in list order, into a MemberExpression.
	 */
	private static MemberExpression buildMemberExpression(CubeImpl cube, MemberExpressionDef memberExpressionDef) {
		MemberExpression me = new MemberExpression(memberExpressionDef.getUniqueName());
		if (memberExpressionDef.getExpressionDef() != null) {
			me.setExpression(memberExpressionDef.getExpressionDef().getText());
		}
		List<ConditionalExpressionDef> list = memberExpressionDef.getConditionalExpressionList();
		if (list != null) {
			for (ConditionalExpressionDef ce : list) {
				me.addConditionalExpression(ce.getCondition().getText(), ce.getExpression().getText());
			}
		}
		return me;
	}

	/**
	 * Wraps the definition as a Formula whose unique name is the pair [dimension, member name] and
	 * whose expression is parsed from the formula text. Only attributes that are set become member
	 * properties, so a definition with just formatString and caption yields two. A hidden member
	 * adds visible="false", and custom properties follow the built-in ones.
	 */
	private static CalculatedMemberImpl buildCalculatedMember(CubeImpl cube, CalculatedMemberDef def)
			throws OlapException {
		String[] uniqueName = { def.dimension, def.name };
		Exp exp = ParserHelp.parseExpression(def.formula);
		ArrayList<MemberProperty> propertyList = new ArrayList<MemberProperty>();
		if (def.formatString != null) {
			propertyList.add(new MemberProperty("formatString", Literal.createString(def.formatString)));
		}
		if (def.color != null) {
			propertyList.add(new MemberProperty("color", Literal.createString(def.color)));
		}
		if (def.bgColor != null) {
			propertyList.add(new MemberProperty("bgColor", Literal.createString(def.bgColor)));
		}
		if (def.trend != null) {
			propertyList.add(new MemberProperty("trend", Literal.createString(def.trend)));
		}
		if (def.status != null) {
			propertyList.add(new MemberProperty("status", Literal.createString(def.status)));
		}
		if (def.solveOrder != null) {
			// Solve order is the only property passed as an integer literal; all the others are
			// string literals.
			propertyList.add(new MemberProperty("SOLVE_ORDER", Literal.create(Integer.valueOf(def.solveOrder))));
		}
		if (def.caption != null) {
			propertyList.add(new MemberProperty("caption", Literal.createString(def.caption)));
		}
		if (!def.visible) {
			propertyList.add(new MemberProperty("visible", Literal.createString("false")));
		}
		if (def.properties != null) {
			for (int i = 0; i < def.properties.length; i++) {
				propertyList.add(new MemberProperty(def.properties[i].name, Literal.createString(def.properties[i].value)));
			}
		}
		MemberProperty[] properties = new MemberProperty[propertyList.size()];
		propertyList.toArray(properties);
		// The formula is created without its member because the member is created from the
		// formula; setMember closes that loop afterwards.
		Formula formula = new Formula(uniqueName, exp, properties, null);
		Dimension dim = cube.getDimension(def.dimension);
		// The member is created in the named dimension's default hierarchy, and the result of
		// createMember must be a CalculatedMemberImpl for this cast to succeed.
		CalculatedMemberImpl m = (CalculatedMemberImpl) dim.getDefaultHierarchy().createMember(def.name, def.caption,
				formula, true);
		formula.setMember(m);
		return m;
	}

	private static DimensionImpl buildDimensionUsage(DimensionImpl source, DimensionUsageDef usageDef) throws OlapException {
		source.setProperty("foreignKey", usageDef.foreignKey);
		return source;
	}

	/**
	 * The member named V$COUNTMEASURE is taken from the cube's measure hierarchy instead of being
	 * built, and only its caption is applied; the fresh MemberImpl is discarded.
	 */
	private static MemberImpl buildMeasure(CubeImpl cube, MeasureDef measureDef) {
		MemberImpl measure = new MemberImpl();
		if (measureDef.name.equals("V$COUNTMEASURE")) {
			measure = (MemberImpl) cube.measureHierarchy.lookupInnerMember(measureDef.name);
			measure.setProperty("caption", measureDef.caption);
			return measure;
		}

		measure.memberType = Member.MEASURE;
		measure.level = cube.measureLevel;
		measure.setProperty("name", measureDef.name);
		measure.setProperty("caption", measureDef.caption);
		measure.setProperty("description", measureDef.description);
		measure.setProperty("column", measureDef.column);
		measure.setProperty("aggregator", measureDef.aggregator);
		measure.setProperty("formatString", measureDef.formatString);
		measure.setProperty("color", measureDef.color);
		measure.setProperty("bgColor", measureDef.bgColor);
		measure.setProperty("trend", measureDef.trend);
		measure.setProperty("status", measureDef.status);
		measure.setProperty("visible", measureDef.visible);
		// Custom properties are set after the standard ones, so a custom property with a standard
		// key such as "caption" replaces that value.
		if (measureDef.properties != null) {
			for (int i = 0; i < measureDef.properties.length; i++) {
				measure.setProperty(measureDef.properties[i].name, measureDef.properties[i].value);
			}
		}
		return measure;
	}
}
