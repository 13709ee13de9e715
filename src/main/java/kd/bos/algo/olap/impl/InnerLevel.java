/*
 * Level that holds a hierarchy's inner members; its name is the constant V$Level and it reports
 * itself as inner.
 */
package kd.bos.algo.olap.impl;

class InnerLevel extends LevelImpl {
    InnerLevel(HierarchyImpl hie) {
        this.hie = hie;
    }

    public boolean isInner() {
        return true;
    }

    public String getName() {
        return "V$Level";
    }
    
}
