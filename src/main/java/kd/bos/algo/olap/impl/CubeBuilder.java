/*
 * Static steps that turn a SchemaDef into a working cube. buildSchema makes the schema objects,
 * the dimensions, and the cube's member scopes and member expressions. buildDatabase wraps the
 * schema with the first cube definition. buildCubeData reads the cube's source table row by row,
 * resolves each row's dimension members and measure values, and feeds them to an ICubeData store.
 * Timings go into Stats items and the log.
 */
package kd.bos.algo.olap.impl;

import java.sql.SQLException;
import java.util.Map;

import kd.bos.algo.olap.Database;
import kd.bos.algo.olap.MemberScopeBuilder;
import kd.bos.algo.olap.MetadataAPI;
import kd.bos.algo.olap.OlapConfig;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.cubedata.CubeDataFactory;
import kd.bos.algo.olap.cubedata.ICubeData;
import kd.bos.algo.olap.dbsource.Table;
import kd.bos.algo.olap.dbsource.TableManager;
import kd.bos.algo.olap.def.AbstractCubeDimensionDef;
import kd.bos.algo.olap.def.CubeDef;
import kd.bos.algo.olap.def.DimensionMembersDef;
import kd.bos.algo.olap.def.DimensionUsageDef;
import kd.bos.algo.olap.def.MemberExpressionDef;
import kd.bos.algo.olap.def.MemberScopeDef;
import kd.bos.algo.olap.def.SchemaDef;
import kd.bos.algo.olap.def.ScopedExpressionDef;
import kd.bos.algo.olap.mdx.UserDefineFunTable;

import org.apache.log4j.Logger;

public class CubeBuilder {

	private static Logger logger = Logger.getLogger(CubeBuilder.class);

	public static TableManager getTableManager(SchemaDef def, Map params, OlapConfig config, Stats stats) throws OlapException,
			SQLException {
		// A null config is replaced by a default OlapConfig.
		return new TableManager(def, params, config == null ? new OlapConfig() : config, stats);
	}

	public static SchemaImpl buildSchema(BuildContext buildContext, SchemaDef def, boolean checkSchemaDef,
			Stats stats) throws OlapException, SQLException {

		if (checkSchemaDef) {
			logger.info("checking schema define...");
			def.check();
		}

		logger.info("building schema object...");
		Stats.StatItem item = stats.createStatItem("build schema include:parseSchema,build dimensions,build addtional");
		SchemaImpl schema = SchemaBuilder.buildSchema(def);
		logger.info("schema building succeeded.");
		logger.info("preparing connection & table Manager.");
		// The logged cost starts after SchemaBuilder returns, so it covers only the dimension and
		// additional builds.
		long time = System.currentTimeMillis();

		Stats.StatItem dimensionsItem = stats.createStatItem("build dimensions");
		// Dimensions are built only when the definition declares some.
		if (def.dimensions != null)
			DimensionBuilder.build(buildContext, schema, def, stats);
		
		dimensionsItem.close();
		// Member scopes and expressions are added only after the dimensions are built.
		buildAddtional(schema);
		item.close();
		logger.info("build schema cost " + (System.currentTimeMillis() - time) + " ms.");
		return schema;
	}
	public static void buildAddtional(SchemaImpl schema){
		MetadataAPI api = new MetadataAPIImpl(new SchemaReaderImpl(schema, new UserDefineFunTable()));
        // Scopes are registered before member expressions, which can name a scope through
        // addScopedMemberExpression.
        buildMemberScope(api,schema);
		buildMemberExpressions(api,schema);
	}
	
	private static void buildMemberScope(MetadataAPI api,SchemaImpl schema) {
		MemberScopeDef[] defs = schema.getCube().getDef().memberScopes;
		if(defs==null) return ;
		for(MemberScopeDef def:defs){
			buildMemberScope(api,def);
		}
	}

	private static void buildMemberScope(MetadataAPI api, MemberScopeDef def) {
		// Each scope def gets a fresh builder from the API. Each item adds one dimension
		// expression, and then the built scope is registered.
		MemberScopeBuilder builder = api.getMemberScopeBuilder();
		builder.setName(def.getName());
		for(DimensionMembersDef item:def.getItems()){
			builder.addExpression(item.getDimension(), item.getExpression());
		}
		api.addMemberSope(builder.build());
	}

	private static void buildMemberExpressions(MetadataAPI api,SchemaImpl schema)
			throws OlapException {
        MemberExpressionDef[] mes = schema.getCube().getDef().memberExpressions;
		if(mes==null) return ;
		for(MemberExpressionDef me:mes){
			buildMemberExpression(api, me);
		}
	}

	private static void buildMemberExpression(MetadataAPI api,
			MemberExpressionDef me) throws OlapException {
		String uniqueName=me.getUniqueName();
      // A default expression takes precedence, and the scoped list is read only when there is
      // none. A def with neither adds nothing.
      if(me.getExpressionDef()!=null){
          String expression = me.getExpressionDef().getText();
          api.addDefaultMemberExpression(uniqueName, expression, me.getLeafFeature());
      }else if(me.getScopedExpressionList()!=null){
              for(ScopedExpressionDef se:me.getScopedExpressionList()){
            	  api.addScopedMemberExpression(uniqueName, se.getScopeName(), se.getExpression().getText(), se.getLeafFeature());
              }
      }
	}

	public static Database buildDatabase(BuildContext buildContext, SchemaImpl schema, SchemaDef def,
			OlapConfig config, Stats stats)
			throws OlapException, SQLException {
		// Only the first cube definition is used.
		return new Database(schema, def.cubes[0], buildContext, config, stats);
	}

	public static ICubeData buildCubeData(MetadataAPIImpl metadataApi, BuildContext buildContext, SchemaImpl schema,
			CubeImpl cube, CubeDef cubeDef, OlapConfig config, Stats stats) throws OlapException, SQLException {
		logger.info("building cube '" + cubeDef.name + "'...");
		ICubeData data = CubeDataFactory.createCubeData(metadataApi, cube,config, stats);
		Table table;
		Stats.StatItem item = stats.createStatItem("build cube data");
		long inputCost;
		long begin = System.currentTimeMillis();
		table = buildContext.getTableManager().getTable(cubeDef.table);
		inputCost = System.currentTimeMillis() - begin;

		int dimCount = cube.dims.length;
		DimensionFetch[] cdfs = new DimensionFetch[dimCount];
		for (int i = 0; i < dimCount; i++) {
			// Cube dimensions and cubeDef.dimensions are matched by index. A dimension usage takes
			// the member count and order-to-member map of the schema dimension of the same name,
			// then fetches members through that dimension's build result.
			AbstractCubeDimensionDef cd = cubeDef.dimensions[i];
			if (cd instanceof DimensionUsageDef) {
				DimensionImpl namedDim = (DimensionImpl) cube.getDimension(cube.dims[i].getName());
				cube.dims[i].memberCount = namedDim.memberCount;
				cube.dims[i].mapOrderToMember = namedDim.mapOrderToMember;
				DimensionBuildResult dbr = buildContext.getDimensionResult(cd.name);
				cdfs[i] = new DimensionUsageFetch(dbr, cube.dims[i], (DimensionUsageDef) cd, buildContext.config);
			}
		}

		int measureCount = cube.measures.length;
		MeasureFetch[] mfs = new MeasureFetch[measureCount];
		for (int i = 0; i < measureCount; i++) {
			// Measures are paired with their definitions by index, so both arrays must be in the
			// same order.
			mfs[i] = new MeasureFetch(cube.measures[i], cubeDef.measures[i]);
		}

		logger.info("fetching cube data...");
		int recordCount = 0;
		int errorCount = 0;
		// One members array is reused for every row, so the next row overwrites its entries after
		// addRecord.
		MemberImpl[] members = new MemberImpl[dimCount];

		begin = System.currentTimeMillis();
		long nextCost = 0;
		records: while (true) {
			// Only the time spent in table.next() is summed in nextCost, which is part of the
			// iterate cost.
			long nextBegin = System.currentTimeMillis();
			boolean hasNext = table.next();
			nextCost += System.currentTimeMillis() - nextBegin;
			if (!hasNext)
				break;

			// Skipped rows are counted here too, so rows includes errorRows.
			recordCount++;
			for (int i = 0; i < dimCount; i++) {
				MemberImpl member = cdfs[i].fetch(table);
				if (member == null) {
					// skip the whole record when a dimension member can't be resolved
					errorCount++;
					continue records;
				}
				members[i] = member;
			}
			// Values get a fresh array for each row, one slot per measure in measure order.
			Object[] values = new Object[measureCount];
			for (int i = 0; i < measureCount; i++) {
				values[i] = mfs[i].fetch(table);
			}

			data.addRecord(members, values);

		}

		long iterateCost = System.currentTimeMillis() - begin;
		long finishBegin = System.currentTimeMillis();
		// The finishing order is: data stops taking records, the table is closed and released,
		// each fetcher is finished, and then the data is finished.
		data.finishAddRecord(stats);
		table.close();
		buildContext.getTableManager().releaseTable(cubeDef.table);

		for (int i = 0; i < dimCount; i++) {
			cdfs[i].finish();
		}

		data.finishBuildData(stats);
		long finishCost = System.currentTimeMillis() - finishBegin;

		// With input 10 ms, iterate 200 ms of which next took 150 ms, finish 30 ms, 1000 rows and
		// 3 skipped, the item reads
		// "Cost[input,iterate(next),finish]=[10,200(150),30],rows=1000,errorRows=3".
		item.append("Cost[input,iterate(next),finish]=" + "[").append(inputCost).append(",").append(iterateCost).append("(").append(nextCost).append(")").append(",").append(finishCost).append("]");
		item.append(",rows=").append(recordCount);
		if (errorCount > 0)
			item.append(",errorRows=").append(errorCount);
		item.close();

		return data;
	}

}
