/*
 * Runs one shared dimension's build: it reads the dimension table row by row, lets one fetcher per
 * hierarchy turn each row into a member, and maps the row's primary key to that member in the
 * result. After the last row, the fetchers are finished in hierarchy order while a global order
 * counter is carried from one to the next, and the final counter becomes the dimension's member
 * count. As a thread-pool task it stores either the result or an OlapException under the
 * dimension's name and then counts the latch down.
 */
package kd.bos.algo.olap.impl;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.dbsource.Table;
import kd.bos.algo.olap.dbsource.TableProvider;
import kd.bos.algo.olap.def.HierarchyDef;
import kd.bos.algo.olap.def.SharedDimensionDef;

import org.apache.log4j.Logger;

public class DimensionBuilderRunnable implements Runnable {
	private static Logger logger = Logger.getLogger(DimensionBuilderRunnable.class);

	private DimensionImpl dim;
	private SharedDimensionDef dimDef;
	private Map<String, Object> resultHolder;
	private CountDownLatch latch;
	private TableProvider tableProvider;
	private Stats stats;

	public DimensionBuilderRunnable(TableProvider tableProvider,
			DimensionImpl dim, SharedDimensionDef dimDef,
			Map<String, Object> resultHolder, CountDownLatch latch, Stats stats) {
		this.tableProvider = tableProvider;
		this.dim = dim;
		this.dimDef = dimDef;
		this.resultHolder = resultHolder;
		this.latch = latch;
		this.stats = stats;
	}

	/**
	 * Any Throwable, errors included, is caught, so the latch is always released and the waiting
	 * builder can report the failure.
	 */
	public void run() {
		Stats.StatItem item = stats
				.createStatItem("build dimension:" + dim.getName());
		try {
			DimensionBuildResult result = build(tableProvider, dim, dimDef,
					item);
			this.resultHolder.put(dim.name, result);
		} catch (Throwable e) {
			if (!(e instanceof OlapException)) {
				e = new OlapException(e);
			}
			this.resultHolder.put(dim.name, e);
		} finally {
			item.close();
			latch.countDown();
		}
	}

	/**
	 * The table obtained here is closed on every path; releasing it through the table manager is
	 * left to the caller.
	 */
	public static DimensionBuildResult build(TableProvider tableProvider,
			DimensionImpl dim, SharedDimensionDef dimDef,
			Stats.StatItem item) throws OlapException, SQLException {
		logger.debug("building shared dimension '" + dimDef.name + "'...");
		int errorRows = 0;
		Table table = null;
		try {
			long begin = System.currentTimeMillis();
			table = tableProvider.get();
			long costOfInput = System.currentTimeMillis() - begin;

			int hc = dimDef.hierarchies.length;
			HierarchyFetch[] hfs = new HierarchyFetch[hc];
			Key primaryKey = new Key(table, dimDef.primaryKey);
			DimensionBuildResult dbr = new DimensionBuildResult(dim);
			for (int i = 0; i < hc; i++) {
				HierarchyDef hieDef = dimDef.hierarchies[i];
				HierarchyImpl hie = dim.hies[i];
				hfs[i] = new HierarchyFetch(hieDef, hie);
			}
			int rowCount = 0;
			begin = System.currentTimeMillis();
			long nextCost = 0;
			while (true) {
				long nextBegin = System.currentTimeMillis();
				boolean hasNext = table.next();
				nextCost += System.currentTimeMillis() - nextBegin;
				if (!hasNext) {
					break;
				}
				rowCount++;
				// Every hierarchy is fetched for every row, so a row in a dimension with three
				// hierarchies can add up to three entries under the same key, or count up to three
				// error rows.
				for (int i = 0; i < hc; i++) {
					MemberImpl member = hfs[i].fetch(table);
					Object key = primaryKey.getCurrentValue();
					// A row counts as an error once for each hierarchy whose fetch gives null or
					// whose key is null, and it is still included in rowCount.
					if (member != null && key != null) {
						dbr.getHierarchyBuildResult().put(key, member);
					} else {
						errorRows++;
					}
				}
			}
			long costOfIterate = System.currentTimeMillis() - begin;
			begin = System.currentTimeMillis();
			int globalOrder = 0;
			// Order numbers continue across hierarchies: if the first fetcher's finish leaves 5,
			// the second starts at 5, and the value after the last one becomes memberCount.
			for (int i = 0; i < hc; i++) {
				hfs[i].globalOrder = globalOrder;
				hfs[i].finish();
				globalOrder = hfs[i].globalOrder;
			}
			dim.memberCount = globalOrder;
			long costOfFinish = System.currentTimeMillis() - begin;
			// The stats line holds the input time, the iterate time with its share spent in next()
			// in parentheses, the finish time, and the row and member counts.
			item.append("Cost[input,iterate(next),finish]=[" + costOfInput
					+ "," + costOfIterate + "(" + nextCost + ")"
					+ "," + costOfFinish + "],[rows,members]=[" + rowCount +","
					+ dim.memberCount + "]");
			logger.debug("building dimension member size '" + dim.memberCount + "'...");
			if (errorRows > 0) {
				logger.info("Found " + errorRows
						+ " error rows when building shared dimension '"
						+ dimDef.name + "'...");
				item.append("error rows:" + errorRows);
			}
			return dbr;
		} finally {
			if (table != null) {
				table.close();
			}
		}
	}
}
