package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.OlapConfig;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.dbsource.Table;
import kd.bos.algo.olap.def.DimensionUsageDef;

/**
 * Resolves a fact row's foreign key to the dimension member built for that key. A null or
 * unknown key skips the row, or gives the inner V$NULL or V$OTHER member when
 * BUILD_FACT_IGNORENULLOTHER is off.
 */
class DimensionUsageFetch implements DimensionFetch {
	private final DimensionBuildResult dbr;
	private final DimensionImpl dim;
	private final DimensionUsageDef def;
	private final OlapConfig config;
	private int columnIndex = -1;
	private MemberImpl nullMember;
	private MemberImpl otherMember;

	DimensionUsageFetch(DimensionBuildResult dbr, DimensionImpl dim, DimensionUsageDef def, OlapConfig config) {
		this.dbr = dbr;
		this.dim = dim;
		this.def = def;
		this.config = config;
	}

	public MemberImpl fetch(Table table) throws OlapException {
		// The column index is resolved on the first row and reused, so every later table must have
		// the same column layout.
		if (columnIndex < 0) {
			columnIndex = table.getColumnIndex(def.foreignKey);
		}
		Object key = table.getValue(columnIndex);
		if (key == null) {
			if (config.BUILD_FACT_IGNORENULLOTHER) {
				return null;
			}
			if (nullMember == null) {
				// Looked up once per fetcher, the first time a null key is seen.
				nullMember = (MemberImpl) dim.hies[0].lookupInnerMember("V$NULL");
			}
			return nullMember;
		}
		// A key absent from the built hierarchy is treated as unknown.
		MemberImpl member = dbr.getHierarchyBuildResult().get(key);
		if (member == null) {
			if (config.BUILD_FACT_IGNORENULLOTHER) {
				return null;
			}
			if (otherMember == null) {
				// Looked up once per fetcher, the first time an unknown key is seen.
				otherMember = (MemberImpl) dim.hies[0].lookupInnerMember("V$OTHER");
			}
			return otherMember;
		}
		return member;
	}

	/**
	 * Inner members are numbered after the built members without raising the dimension's member
	 * count; the count is raised here so that it still covers every global order stored in the
	 * cube.
	 */
	public void finish() throws OlapException {
		// Must run after the last row. An inner member never fetched stays null and changes
		// nothing.
		cover(nullMember);
		cover(otherMember);
	}

	private void cover(MemberImpl member) {
		// With memberCount 10 and V$OTHER at global order 11, memberCount becomes 12.
		if (member != null && member.globalOrder >= dim.memberCount) {
			dim.memberCount = member.globalOrder + 1;
		}
	}
}
