/*
 * Base for a named table source that builds its Table on first request and counts the uses
 * registered by TableManager, closing the table when the last use is released.
 */
package kd.bos.algo.olap.dbsource;

import java.sql.SQLException;

import kd.bos.algo.olap.OlapException;

public abstract class TableProvider {
    Table table;

    TableManager manager;

    String usecase = "";

    public TableProvider(TableManager manager) {
        this.manager = manager;
    }

    /**
     * Number of registered uses; release() closes the table when this reaches zero.
     */
    int ref = 0;

    // add a reference
    void addUse() {
        ref++;
    }

    // release a reference
    boolean release() {
        ref--;
        if (ref == 0) {
            close();
        }
        return ref == 0;
    }

    // close table
    void close() {
        if (table != null) {
            table.close();
        }
    }

    public void setUseCase(String usecase) {
        this.usecase = usecase;
    }

    public String getUseCase() {
        return this.usecase;
    }

    // create or get a table
    public synchronized Table get() throws SQLException, OlapException {
        if (table == null) {
            table = createTable();
        } else if (ref > 1) {
            if (!(table instanceof MemoryTable)) {
                table = new MemoryTable(table);
            }
        }
        return table;
    }

    public abstract Table createTable() throws SQLException, OlapException;
}
