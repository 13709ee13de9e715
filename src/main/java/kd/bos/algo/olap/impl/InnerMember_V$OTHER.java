/*
 * Virtual member named V$OTHER on the inner level, with its caption from the
 * virtualOtherMemberCaption property or the factory default. V$ALL_WITH_OTHER adds it to its
 * aggregate.
 */
package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.InnerMember;
import kd.bos.algo.olap.InnerMemberFactory;

class InnerMember_V$OTHER extends MemberImpl implements InnerMember {

    public InnerMember_V$OTHER(HierarchyImpl hie) {
        level = hie.getInnerLevel();
        String s = (String) hie.getProperty("virtualOtherMemberCaption");
        if(s != null)
            caption = s;
        else
            caption = InnerMemberFactory.getCaption(getName());
    }

    public String getName() {
        return "V$OTHER";
    }

    public String getCaption() {
        return caption;
    }
    
    public boolean isInner() {
        return true;
    }
}
