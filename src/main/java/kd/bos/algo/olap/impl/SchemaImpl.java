/*
 * Holds a built schema: shared dimensions, relations, cubes and an optional partition, all filled
 * by SchemaBuilder through the package fields. Lookups of a cube or dimension by name scan the
 * arrays case-insensitively and return the first match, or null. lookupGlobal instead consults an
 * exact-name map that is built lazily from the first cube alone.
 */
package kd.bos.algo.olap.impl;

import java.util.HashMap;
import java.util.HashSet;

import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapElement;
import kd.bos.algo.olap.Partition;
import kd.bos.algo.olap.Relation;
import kd.bos.algo.olap.Schema;
import kd.bos.algo.olap.mdx.SchemaReader;
import kd.bos.algo.olap.mdx.type.Type;

public class SchemaImpl extends CubeElementBase implements Schema {
	public static final long serialVersionUID = 16534687477547547L;
	DimensionImpl[] dims;
	RelationImpl[] relations;
	CubeImpl[] cubes;
	public PartitionImpl partition;

	public SchemaImpl() {
	}

	/**
	 * Returns the first cube; a schema with no cubes throws ArrayIndexOutOfBoundsException here.
	 */
	public Cube getCube() {
		return cubes[0];
	}

	public Cube[] getCubes() {
		return cubes;
	}

	public Cube getCube(String name) {
		for (int i = 0; i < cubes.length; i++) {
			if (cubes[i].getName().equalsIgnoreCase(name)) {
				return cubes[i];
			}
		}
		return null;
	}

	public Dimension[] getDimensions() {
		return dims;
	}

	public Partition getPartition() {
		return partition;
	}

	public Dimension getDimension(String name) {
		for (int i = 0; i < dims.length; i++) {
			if (dims[i].getName().equalsIgnoreCase(name)) {
				return dims[i];
			}
		}
		return null;
	}

	public Type getExpType() {
		throw new UnsupportedOperationException();
	}

	public int getCategory() {
		throw new UnsupportedOperationException();
	}

	public OlapElement lookupChild(SchemaReader schemaReader, String name) {
		throw new UnsupportedOperationException();
	}

	public String getUniqueName() {
		return getName();
	}

	@Override
	public Hierarchy getHierarchy() {
		return null;
	}

	@Override
	public Dimension getDimension() {
		return null;
	}

	public Relation[] getRelations() {
		return relations;
	}

	/**
	 * Transient, so after deserialization the map is rebuilt on the next global lookup.
	 */
	private transient HashMap<String, OlapElement> cache = null;
	public OlapElement lookupGlobal(SchemaReader schemaReader, String name) {
		if (cache == null) {
			initCache();
		}
		return cache.get(name);
	}

	/**
	 * Dimension names go in first, then every member of each cube dimension. A member name that
	 * collides with a dimension or with another member is removed altogether. If two dimensions
	 * both hold "Total", for example, lookupGlobal("Total") returns null, and the same happens
	 * when a member has its dimension's name.
	 */
	private void initCache() {
		HashMap<String, OlapElement> map = new HashMap<String, OlapElement>();
		HashSet<String> duplicated = new HashSet<String>();
		CubeImpl cube = (CubeImpl) getCube();
		for (DimensionImpl dim : cube.dims) {
			map.put(dim.getName(), dim);
		}
		for (DimensionImpl dim : cube.dims) {
			for (Member member : dim.mapOrderToMember.values()) {
				if (map.put(member.getName(), member) != null) {
					duplicated.add(member.getName());
				}
			}
		}
		for (String name : duplicated) {
			map.remove(name);
		}
		cache = map;
	}
}
