/*
 * Pairs an SQL string with the SqlParamSet that supplies values for its placeholders.
 */
package kd.bos.algo.olap.util;

public class SqlWithParam
{
    public String sql;
    public SqlParamSet sp;
    public SqlParamSet getSp() {
		return sp;
	}
	public void setSp(SqlParamSet sp) {
		this.sp = sp;
	}
	public String getSql() {
		return sql;
	}
	public void setSql(String sql) {
		this.sql = sql;
	}
}
