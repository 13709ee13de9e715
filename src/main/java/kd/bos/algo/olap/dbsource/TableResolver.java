package kd.bos.algo.olap.dbsource;

import kd.bos.algo.olap.OlapException;

/**
 * 针对特殊数据库提供专门的表解析器。
 * 注：需实现类。
 */
public interface TableResolver {
	/**
	 * 创建表
	 * @return 表
	 * @throws OlapException Olap异常
	 */
	Table createTable() throws OlapException;
}
