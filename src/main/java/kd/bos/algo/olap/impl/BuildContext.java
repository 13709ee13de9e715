package kd.bos.algo.olap.impl;

import java.util.HashMap;

import kd.bos.algo.olap.OlapConfig;
import kd.bos.algo.olap.dbsource.TableManager;

/**
 * State shared by one build: the table manager and the result of each built dimension, found by
 * dimension name in any case. close() releases the tables, so a closed context cannot build again.
 */
public class BuildContext {
	private TableManager tableManager;
	OlapConfig config;
	private HashMap<String, DimensionBuildResult> dimensionResults = new HashMap<String, DimensionBuildResult>();

	public BuildContext(TableManager tableManager, OlapConfig config) {
		this.tableManager = tableManager;
		this.config = config;
	}

	public TableManager getTableManager() {
		return tableManager;
	}

	public DimensionBuildResult getDimensionResult(String dimName) {
		// Names are lowercased in the default locale, so "Time" and "TIME" share one entry. A null
		// name throws NullPointerException.
		return dimensionResults.get(dimName.toLowerCase());
	}

	public void setDimensionResult(String dimName, DimensionBuildResult r) {
		dimensionResults.put(dimName.toLowerCase(), r);
	}

	public void close() {
		// After this, getDimensionResult returns null for every name.
		tableManager.clear();
		dimensionResults.clear();
	}
}
