/*
 * Holds one cube's definition in public fields: source table name, dimensions, measures,
 * properties, calculated members, member scopes and member expressions; unset arrays stay null,
 * and toString labels the cube by name.
 */
package kd.bos.algo.olap.def;

import java.io.Serializable;

public class CubeDef implements Serializable {
    public String name;

    public String caption;

    public String description;

    public String table;

    public String measureDimensionCaption;

    public AbstractCubeDimensionDef[] dimensions;

    public MeasureDef[] measures;

    public PropertyDef[] properties;

    public CalculatedMemberDef[] calculatedMembers;

    public MemberScopeDef memberScopes[];

    public MemberExpressionDef memberExpressions[];

    public String toString() {
        return "[Cube '" + name + "']";
    }
}
