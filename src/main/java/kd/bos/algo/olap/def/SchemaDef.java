/*
 * Holds a parsed schema as public fields and checks it before any database access. check()
 * validates the parameters first, then the shared dimensions, collecting their lower-cased names.
 * It then requires at least one cube and checks each cube against those names, and finally checks
 * that the relations and the partition name only known shared dimensions. The first problem found
 * is thrown as an OlapException naming the element; the fields are not changed.
 */
package kd.bos.algo.olap.def;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Properties;

import kd.bos.algo.olap.OlapException;

/**
 * Root of a schema definition: parameters, connection, tables, shared dimensions, cubes,
 * relations and the partition.
 */
public class SchemaDef implements Serializable {
	public String name;
	public String caption;
	public String description;

	/**
	 * Config items of the schema; the parser merges into it, so it is never null.
	 */
	public Properties config = new Properties();

	public ParameterDef[] parameters;

	/**
	 * null when the schema has no Connection element.
	 */
	public ConnectionDef connection;

	public TableDef[] tables;
	public SharedDimensionDef[] dimensions;
	public CubeDef[] cubes;
	public RelationDef[] relations;
	public PartitionDef partition;

	public SchemaDef() {
	}

	/**
	 * Checks, without touching the database, that everything the build reads is defined.
	 */
	public void check() throws OlapException {
		// Parameters are optional, but each one given needs both a name and a type.
		if (parameters != null) {
			for (int i = 0; i < parameters.length; i++) {
				if (parameters[i].name == null || parameters[i].type == null)
					throw new OlapException(parameters[i] + " must have a name and a type.");
			}
		}
		// shared dimension names, lower-cased, as the schema looks them up ignoring case
		HashSet<String> dimNames = new HashSet<String>();
		// Every shared dimension is checked, but only a named one goes into dimNames, so a cube,
		// relation or partition can never refer to an unnamed one.
		if (dimensions != null) {
			for (int i = 0; i < dimensions.length; i++) {
				checkDimension(dimensions[i]);
				if (dimensions[i].name != null)
					dimNames.add(dimensions[i].name.toLowerCase());
			}
		}
		// Runs after dimNames is filled, because the cube, relation and partition checks all look
		// names up in it.
		if (cubes == null || cubes.length == 0)
			throw new OlapException("Schema '" + name + "' has no cube.");
		for (int i = 0; i < cubes.length; i++) {
			checkCube(cubes[i], dimNames);
		}
		if (relations != null) {
			for (int i = 0; i < relations.length; i++) {
				checkDimensionNames(relations[i].toString(), relations[i].dimensions, dimNames);
			}
		}
		// The partition is optional, but once present it must list dimensions, as each relation
		// must.
		if (partition != null) {
			checkDimensionNames(partition.toString(), partition.dimensions, dimNames);
		}
	}

	/**
	 * Fails on the first gap: table, primaryKey, then at least one hierarchy, each with at least
	 * one level, each level with a column.
	 */
	private static void checkDimension(SharedDimensionDef dim) throws OlapException {
		if (dim.table == null)
			throw new OlapException(dim + " has no table.");
		if (dim.primaryKey == null)
			throw new OlapException(dim + " has no primaryKey.");
		if (dim.hierarchies == null || dim.hierarchies.length == 0)
			throw new OlapException(dim + " has no hierarchy.");
		for (int i = 0; i < dim.hierarchies.length; i++) {
			HierarchyDef hie = dim.hierarchies[i];
			if (hie.levels == null || hie.levels.length == 0)
				throw new OlapException(hie + " of " + dim + " has no level.");
			for (int j = 0; j < hie.levels.length; j++) {
				if (hie.levels[j].column == null)
					throw new OlapException(hie.levels[j] + " of " + dim + " has no column.");
			}
		}
	}

	private static void checkCube(CubeDef cube, HashSet<String> dimNames) throws OlapException {
		if (cube.table == null)
			throw new OlapException(cube + " has no table.");
		if (cube.dimensions != null) {
			for (int i = 0; i < cube.dimensions.length; i++) {
				// Only usages of shared dimensions are checked here; other kinds of cube dimension
				// pass without checks.
				if (!(cube.dimensions[i] instanceof DimensionUsageDef))
					continue;
				DimensionUsageDef usage = (DimensionUsageDef) cube.dimensions[i];
				// Case is ignored on both sides, so a usage named "time" matches a shared
				// dimension "Time".
				if (usage.name == null || !dimNames.contains(usage.name.toLowerCase()))
					throw new OlapException(usage + " of " + cube + " names no shared dimension.");
				if (usage.foreignKey == null)
					throw new OlapException(usage + " of " + cube + " has no foreignKey.");
			}
		}
		if (cube.measures != null) {
			for (int i = 0; i < cube.measures.length; i++) {
				MeasureDef measure = cube.measures[i];
				if (measure.name == null)
					throw new OlapException("A measure of " + cube + " has no name.");
				// The exact, case-sensitive name V$COUNTMEASURE is the only one allowed without a
				// column.
				if (measure.column == null && !measure.name.equals("V$COUNTMEASURE"))
					throw new OlapException(measure + " of " + cube + " has no column.");
			}
		}
		if (cube.calculatedMembers != null) {
			for (int i = 0; i < cube.calculatedMembers.length; i++) {
				CalculatedMemberDef cm = cube.calculatedMembers[i];
				if (cm.name == null || cm.dimension == null || cm.formula == null)
					throw new OlapException("Calculated member '" + cm.name + "' of " + cube
							+ " must have a name, a dimension and a formula.");
			}
		}
	}

	/**
	 * names is a comma separated list of shared dimension names.
	 */
	private static void checkDimensionNames(String owner, String names, HashSet<String> dimNames)
			throws OlapException {
		// A relation or partition that lists no dimensions is rejected, not skipped.
		if (names == null)
			throw new OlapException(owner + " has no dimensions.");
		// For example, "Time, Org" splits into "Time" and " Org", which are trimmed and
		// lower-cased to "time" and "org" before the lookup.
		String[] parts = names.split(",");
		for (int i = 0; i < parts.length; i++) {
			if (!dimNames.contains(parts[i].trim().toLowerCase()))
				throw new OlapException("Dimension " + parts[i].trim() + " of " + owner + " not found.");
		}
	}
}
