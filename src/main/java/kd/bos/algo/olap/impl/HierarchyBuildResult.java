/*
 * Maps a key of any type to a built member in an untyped hash map, and casts the value back to
 * MemberImpl on lookup.
 */
package kd.bos.algo.olap.impl;

import java.util.HashMap;

public class HierarchyBuildResult {
    private HashMap index = new HashMap();
    
    public void put(Object key, MemberImpl member) {
        index.put(key, member);
    }
    
    public MemberImpl get(Object key) {
        return (MemberImpl) index.get(key);
    }
}
