/*
 * Named schema parameter; TableManager registers a table source only for parameters whose type is
 * Table, in any letter case.
 */
package kd.bos.algo.olap.def;

import java.io.Serializable;

public class ParameterDef implements Serializable {
    // default
    public ParameterDef() {
    }

    public String name;

    // type: string,Table
    public String type;

    public String toString() {
        return "[Parameter '" + name + "']";
    }
}
