package kd.bos.algo.olap.dbsource;

import kd.bos.algo.olap.util.SqlParamSet;
import kd.bos.algo.olap.util.SqlWithParam;

/**
 * A "Table" parameter value: SQL with '?' placeholders and the values bound to them.
 */
public class SqlWithParamTableDef extends SqlWithParam {
	public SqlWithParamTableDef(String sql, SqlParamSet sp) {
		// Each '?' in sql takes its value from sp, in order.
		this.sql = sql;
		this.sp = sp;
	}
}
