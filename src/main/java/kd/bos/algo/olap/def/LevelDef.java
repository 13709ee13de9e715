package kd.bos.algo.olap.def;

import java.io.Serializable;

/**
 * A level maps to a column. Parent-child levels use childColumn, parentColumn and maxDepth.
 */
public class LevelDef implements Serializable {
    // default
    public LevelDef() {
    }

    public String name;

    public String caption;

    public String description;

    // normal,time
    // "normal" is for standard level,
    // "time" is for time level
    public String type;

    public String column;

    // whether column of level is datetime
    public String isDateTimeColumn;

    public String orderBy;

    public String orderMethod;

    public String childColumn;

    public String parentColumn;

    // for time level
    public String rule;

    // maximum depth for parent-child hierarchy (universal level)
    public int maxDepth = 0;

    // properties on level
    public PropertyDef[] properties;

    public String dataType;

    public String closureDataType;

    public String toString() {
        return "[Level '" + name + "']";
    }

}
