package kd.bos.algo.olap.util;

/**
 * Tree node whose children can be traversed generically.
 */
public interface Walkable {
    /**
     * Returns an array of this nodes children (if any). If this node does not have any children, an empty array should
     * be returned.
     */
    public Object[] getChildren();
}
