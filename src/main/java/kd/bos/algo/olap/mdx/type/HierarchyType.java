/*
 * Describes an expression typed by one hierarchy with no level, built from a hierarchy directly or
 * by taking the hierarchy of another type.
 */
package kd.bos.algo.olap.mdx.type;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;

public class HierarchyType implements Type{
    private final Hierarchy hierarchy;
    
    public HierarchyType(Hierarchy hierarchy) {
        this.hierarchy = hierarchy;
    }
    public boolean usesDimension(Dimension dimension) {
        // Compares the dimension by identity; a null hierarchy here throws a NullPointerException.
        return hierarchy.getDimension()==dimension;
    }
    public Hierarchy getHierarchy() {
        return hierarchy;
    }
    public Level getLevel() {
        return null;
    }

    public static HierarchyType forHierarchy(Hierarchy hierarchy) {
        return new HierarchyType(hierarchy);
    }

    /**
     * Keeps only the other type's hierarchy, so any level is dropped and the hierarchy may be
     * null.
     */
    public static HierarchyType forType(Type type) {
        return new HierarchyType(type.getHierarchy());
    }
}
