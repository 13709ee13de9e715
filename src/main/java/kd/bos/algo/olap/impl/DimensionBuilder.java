/*
 * Builds every shared dimension of a schema from its table, either in parallel on the OLAP thread
 * pool or one after another, and records each result in the build context under the dimension's
 * name. The ith schema dimension is paired with the ith definition, so the two arrays must line
 * up. In the parallel path, workers put a result or a throwable into a shared map and count a
 * latch down. After all of them finish, every table is released, successful results are stored,
 * and the last failure in definition order is thrown.
 */
package kd.bos.algo.olap.impl;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.dbsource.TableProvider;
import kd.bos.algo.olap.def.SchemaDef;
import kd.bos.algo.olap.def.SharedDimensionDef;

import org.apache.log4j.Logger;

public class DimensionBuilder {
	private static Logger logger = Logger.getLogger(DimensionBuilder.class);

	public static void build(BuildContext buildContext, SchemaImpl schema,
			SchemaDef def, Stats stats) throws OlapException, SQLException {
		long begin = System.currentTimeMillis();
		if (OlapThreadPool.support()) {
			ConcurrentHashMap<String, Object> resultHandler = new ConcurrentHashMap<String, Object>();
			// Each worker counts down in its finally block, so the await returns even when builds
			// fail.
			CountDownLatch latch = new CountDownLatch(def.dimensions.length);
			for (int i = 0; i < def.dimensions.length; i++) {
				DimensionImpl dim = schema.dims[i];
				SharedDimensionDef dimDef = def.dimensions[i];
				TableProvider tableProvider = buildContext.getTableManager()
						.getTableProvider(dimDef.table);
				DimensionBuilderRunnable runnable = new DimensionBuilderRunnable(
						tableProvider, dim, dimDef, resultHandler, latch, stats);
				OlapThreadPool.execute(runnable);
			}
			try {
				latch.await();
			} catch (InterruptedException e) {
				throw new OlapException("Erorr when build dimensions.", e);
			}
			Throwable error = null;

			// Tables are released here, not in the workers, for every dimension including failed
			// ones; the results of the dimensions that succeeded are stored even when another one
			// failed.
			for (int i = 0; i < def.dimensions.length; i++) {
				DimensionImpl dim = schema.dims[i];
				SharedDimensionDef dimDef = def.dimensions[i];
				buildContext.getTableManager().releaseTable(dimDef.table);
				Object result = resultHandler.get(dim.getName());
				if (result instanceof Throwable) {
					error = (Throwable) result;
				} else {
					buildContext.setDimensionResult(dim.getName(),
							(DimensionBuildResult) result);
				}
			}
			if (error != null) {
				// Workers wrap every other throwable into OlapException, so the direct rethrow is
				// the usual branch.
				if (error instanceof OlapException) {
					throw (OlapException) error;
				} else {
					throw new OlapException("Erorr when build dimensions.",
							error);
				}
			}
		} else {
			// Sequential path: a failure propagates at once and later dimensions are skipped; the
			// failing dimension's table is still released.
			for (int i = 0; i < def.dimensions.length; i++) {
				DimensionImpl dim = schema.dims[i];
				SharedDimensionDef dimDef = def.dimensions[i];
				TableProvider tableProvider = buildContext.getTableManager()
						.getTableProvider(dimDef.table);
				// The item is closed only when the build returns normally.
				Stats.StatItem item = stats.createStatItem("build dimension:"
						+ dim.getName());
				DimensionBuildResult result;
				try {
					result = DimensionBuilderRunnable.build(
							tableProvider, dim, dimDef, item);
					item.close();
				} finally {
					buildContext.getTableManager().releaseTable(dimDef.table);
				}
				buildContext.setDimensionResult(dim.getName(), result);
			}
		}
		long cost = System.currentTimeMillis() - begin;
		logger.info("Build " + def.dimensions.length + " dimensions cost: "
				+ cost + "ms.");
	}

}
