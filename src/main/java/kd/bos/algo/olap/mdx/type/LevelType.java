/*
 * Describes an expression typed by a level together with its hierarchy, built directly, from a
 * Level, or by copying both parts from another Type.
 */
package kd.bos.algo.olap.mdx.type;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;

public class LevelType implements Type {
    private final Hierarchy hierarchy;
    private final Level level;
    
    public LevelType(Hierarchy hierarchy, Level level) {
        this.hierarchy = hierarchy;
        this.level = level;
    }
    public boolean usesDimension(Dimension dimension) {
        // A null hierarchy means no dimension is used, so this returns false instead of throwing.
        return hierarchy != null && hierarchy.getDimension()==dimension;
    }

    public Hierarchy getHierarchy() {
        return hierarchy;
    }
    
    public Level getLevel() {
        return level;
    }
    public static LevelType forType(Type type) {
        // Copies both parts, so a source with no level, such as a HierarchyType, yields a null
        // level.
        return new LevelType(type.getHierarchy(), type.getLevel());
    }

    /**
     * Creates a LevelType from a {@link Level}.
     */
    public static LevelType forLevel(Level level) {
        // The hierarchy comes from the level itself, so level must not be null.
        return new LevelType(level.getHierarchy(), level);
    }
}
