/*
 * Reads one named column from rows. The column's index is resolved once at construction and reused
 * to read a table, a result set or a plain row array.
 */
package kd.bos.algo.olap.impl;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.dbsource.ResultSetTable;
import kd.bos.algo.olap.dbsource.Table;

public class Key {
    public Table table;
    public final String columns;
    private int keyIndex;
    
    public Key(Table table, String columns) throws OlapException {
        this.table = table;
        this.columns = columns;
        // The index comes from the table given here. Other sources read with it must have the
        // column at the same position.
        keyIndex = table.getColumnIndex(columns);
    }
    
    public Key(ResultSet rs, String columns) throws OlapException, SQLException {
        // The result set is wrapped in a ResultSetTable so that the index is resolved the same way
        // as for a table.
        table = new ResultSetTable(rs);
        this.columns = columns;
        keyIndex = table.getColumnIndex(columns);
    }
    
    /**
     * Reads the current row of the table given at construction; getValueFromTable reads another
     * table at the same index.
     */
    public Object getCurrentValue() throws OlapException {
        return (table.getValue(keyIndex));
    }
    
    public Object getValueFromTable(Table t) throws OlapException {
        return (t.getValue(keyIndex));
    }
    
    public Object getValueFromResultSet(ResultSet rs) throws SQLException {
        return (rs.getObject(keyIndex));
    }

    public Object getValueFromRowData(Object[] rowData) {
        return rowData[keyIndex];
    }
}
