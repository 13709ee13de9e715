/*
 * Collects the table sources a schema needs, keyed by lower-cased name, and hands out their tables
 * on demand. The constructor resolves schema parameters to providers and picks a JDBC connection.
 * It then registers the schema's own tables and counts one use per dimension table and per cube
 * table, creating a provider from SQL for any name not yet registered. Providers build their
 * tables lazily through get() and can run SQL back through executeQuery, so the connection has to
 * be chosen before the first table is read. releaseTable drops a provider once its use count
 * reaches zero, and clear closes every provider plus any connection opened here.
 */
package kd.bos.algo.olap.dbsource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import kd.bos.algo.olap.OlapConfig;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.def.ConnectionDef;
import kd.bos.algo.olap.def.ParameterDef;
import kd.bos.algo.olap.def.SchemaDef;
import kd.bos.algo.olap.def.TableDef;
import kd.bos.algo.olap.impl.Stats;
import kd.bos.algo.olap.util.IgnoreCaseString;
import kd.bos.algo.olap.util.SqlParamSet;

import org.apache.log4j.Logger;

public class TableManager {
    private static Logger log = Logger.getLogger(TableManager.class);

    /**
     * Shared by both executeQuery overloads; it stays null when neither the schema nor the
     * parameters supply one, and queries then fail with an SQLException.
     */
    Connection conn;

    // True when conn was opened here (from the schema or a DataSource), so clear() closes it.
    boolean ownConnection;

    /**
     * Maps lower-cased table names to TableProvider; every lookup lower-cases its key, so names
     * that differ only in case share one entry.
     */
    Map tables = new ConcurrentHashMap();

    public TableManager(SchemaDef def, final Map params, OlapConfig config, Stats stats) throws OlapException, SQLException {
        if (def.parameters != null) {
            for (int i = 0; i < def.parameters.length; i++) {
                ParameterDef param = def.parameters[i];
                // A parameter value is looked up by its exact name first, then with the name
                // wrapped in IgnoreCaseString; if neither lookup finds it, the constructor fails.
                Object value = params.get(param.name);
                if (value == null) {
                    value = params.get(new IgnoreCaseString(param.name));
                }
                if (value == null) {
                    throw new OlapException("Parameter '" + param.name + "' has no data.");
                }
                // Only parameters typed Table, in any letter case, become table sources;
                // parameters of other types are not registered here.
                if (param.type.equalsIgnoreCase("Table")) {
                    if (value instanceof Table) {
                        addTable(param.name, (Table) value);
                    } else if (value instanceof ResultSet) {
                        addTable(param.name, new ResultSetTable((ResultSet) value));
                    } else if (value instanceof String) {
                        addTable(param.name, (String) value);
                    } else if (value instanceof TableDef) {
                        addTable(param.name, new DefTableProvider(this, (TableDef) value));
                    } else if (value instanceof SqlWithParamTableDef) {
                        addTable(param.name, new SqlWithParamTableSource(this, (SqlWithParamTableDef) value));
                    } else {
                        // Values of any other type go to the pluggable factory, which returns null
                        // when no factory class was loaded or when it yields nothing for the
                        // value; that null makes the parameter illegal.
                        TableProvider p = TableProviderFactory.createTableProvider(this, value);
                        if (p == null) {
                            throw new OlapException("Parameter '" + param.name + "'  not a legal Table. ");
                        }
                        addTable(param.name, p);
                    }
                }
            }
        }
        // A schema ConnectionDef wins over both parameters; a supplied JdbcConnection is used
        // without taking ownership, while one drawn from JdbcDataSource is owned and closed by
        // clear().
        if (def.connection != null) {
            setConnection(def.connection);
        } else {
            Object conn = params.get("JdbcConnection");
            Object ds = params.get("JdbcDataSource");
            if (conn != null) {
                if (!(conn instanceof Connection)) {
                    throw new OlapException("Jdbc Connection must be java.sql.Connection");
                } else {
                    setConnection((Connection) conn);
                }
            } else if (ds != null) {
                if (!(ds instanceof DataSource)) {
                    throw new OlapException("Jdbc DataSource must be javax.sql.DataSource");
                } else {
                    setConnection(((DataSource) ds).getConnection());
                    ownConnection = true;
                }
            }
        }

        // Schema tables are registered after parameter tables, so put() replaces a parameter
        // source whose lower-cased name matches.
        if (def.tables != null) {
            for (int i = 0; i < def.tables.length; i++) {
                addTable(def.tables[i]);
            }
        }
        if (def.dimensions != null) {
            for (int i = 0; i < def.dimensions.length; i++) {
                if (def.dimensions[i].table == null)
                    throw new OlapException("Dimension " + def.dimensions[i].name + " no table defined.");
                // If the dimension's table is not registered yet, a provider is built from the
                // dimension's sql; either way the use count rises by one per dimension.
                useTable(def.dimensions[i].table, def.dimensions[i].sql);
                getTableProvider(def.dimensions[i].table).setUseCase("dimension");
            }
        }

        // Each cube's table gets one more use; a table shared by two dimensions and one cube ends
        // with a use count of 3, and its use case is whichever setUseCase ran last, here fact.
        for (int i = 0; i < def.cubes.length; i++) {
            useTable(def.cubes[i].table);
            getTableProvider(def.cubes[i].table).setUseCase("fact");
            // With BUILD_AUTOJOINFACTSQL on, fact providers defined by SQL are handed the schema
            // and the cube through joinSql.
            if (config.BUILD_AUTOJOINFACTSQL && getTableProvider(def.cubes[i].table) instanceof DefTableProvider) {
                ((DefTableProvider) getTableProvider(def.cubes[i].table)).joinSql(def, def.cubes[i]);
            }
        }

    }

    /**
     * Closes every provider whatever its use count, empties the map, then closes the connection
     * only if it was opened here; a failed close is logged at debug level and not rethrown.
     */
    public void clear() {
        Object[] names = tables.keySet().toArray();
        for (int i = 0; i < names.length; i++) {
            TableProvider ts = getTableProvider((String) names[i]);
            if (ts != null)
                ts.close();
        }
        tables.clear();
        if (ownConnection) {
            try {
                conn.close();
            } catch (SQLException e) {
                log.debug("close connection", e);
            }
        }
    }


    /**
     * Leaves ownConnection unchanged; on the constructor's JdbcConnection path it is still false,
     * so clear() leaves that connection open.
     */
    public void setConnection(Connection cn) {
        conn = cn;
    }

    /**
     * Opens a connection from the definition only when none is set yet, and marks it as owned so
     * clear() closes it.
     */
    private void setConnection(ConnectionDef def) throws OlapException {
        if (conn == null) {
            conn = ConnectionHelper.makeConnection(def);
            ownConnection = true;
        }
    }

    /**
     * Prepares and runs the SQL on the shared connection and asks the driver to fetch 5000 rows
     * per round trip; the result set is returned open to the caller.
     */
    ResultSet executeQuery(String sql) throws SQLException {
        if (conn == null) {
            throw new SQLException("No database connection.");
        }
        PreparedStatement stm = conn.prepareStatement(sql);
        stm.setFetchSize(5000);
        return stm.executeQuery();
    }

    ResultSet executeQuery(String sql, SqlParamSet sps) throws SQLException {
        if (conn == null) {
            throw new SQLException("No database connection.");
        }
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setFetchSize(5000);
        // Parameter values are bound to the statement before it runs.
        sps.putToStatement(ps);
        return ps.executeQuery();
    }

    // add tablesource to manager
    private void addTable(String name, String sql) {
        addTable(name, new DefTableProvider(this, new TableDef(name, sql)));
    }

    private void addTable(String name, Table table) {
        addTable(name, new TableSource(this, table));
    }

    private void addTable(TableDef def) {
        addTable(def.name, new DefTableProvider(this, def));
    }

    /**
     * Every registration path ends here, where the key is lower-cased; an existing entry under
     * that key is replaced.
     */
    private void addTable(String name, TableProvider source) {
        tables.put(name.toLowerCase(), source);
    }

    private boolean containsTable(String name) {
        return tables.containsKey(name);
    }

    // make a reference to table
    void useTable(String name) {
        // An unknown name first gets a provider built from the name itself, then one use is
        // counted.
        getTableProvider(name).addUse();
    }

    /**
     * Like useTable(name), but an unknown name gets a provider built from the given SQL instead of
     * from the name.
     */
    void useTable(String name, String sql) {
        getTableProvider(name, sql).addUse();
    }

    // release a reference to table
    public void releaseTable(String name) {
        TableProvider source = getTableProvider(name);
        if (source == null)
            return;
        // release() closes the table when the count reaches zero and returns true; only then is
        // the entry removed, so a later lookup of that name creates a fresh provider.
        if (source.release())
            tables.remove(name.toLowerCase());
    }

    // get tablesource from name
    public TableProvider getTableProvider(String name) {
        // A miss registers a DefTableProvider whose TableDef uses the name as both name and SQL,
        // so getTableProvider("Sales") stores key sales with SQL text Sales; the map is then read
        // again to return it.
        TableProvider ts = (TableProvider) tables.get(name.toLowerCase());
        if (ts == null) {
            addTable(name, name);
            return (TableProvider) tables.get(name.toLowerCase());
        }
        return ts;
    }

    // get tablesource from name
    public TableProvider getTableProvider(String name, String sql) {
        TableProvider ts = (TableProvider) tables.get(name.toLowerCase());
        if (ts == null) {
            addTable(name, sql);
            return (TableProvider) tables.get(name.toLowerCase());
        }
        return ts;
    }

    // get table from tablesource
    public Table getTable(String name) throws SQLException, OlapException {
        // Building is deferred to the provider's get(), which creates the table on its first call.
        return getTableProvider(name).get();
    }
}
