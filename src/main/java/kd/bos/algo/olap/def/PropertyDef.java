/*
 * Property definition with name, caption, description, source column and data type as text;
 * toString labels it by name.
 */
package kd.bos.algo.olap.def;

import java.io.Serializable;

public class PropertyDef implements Serializable {
    // default
    public PropertyDef() {
    }

    public String name;

    public String caption;

    public String description;

    public String column;

    public String dataType;

    public String toString() {
        return "[Property '" + name + "']";
    }
}
