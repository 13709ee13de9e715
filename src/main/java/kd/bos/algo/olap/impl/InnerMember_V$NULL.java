/*
 * Virtual member for null values. It starts on the inner level, with its caption from the
 * virtualNullMemberCaption property or the factory default.
 */
package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.InnerMember;
import kd.bos.algo.olap.InnerMemberFactory;

class InnerMember_V$NULL extends MemberImpl implements InnerMember {

    public InnerMember_V$NULL(HierarchyImpl hie) {
        level = hie.getInnerLevel();
        String s = (String) hie.getProperty("virtualNullMemberCaption");
        if(s != null)
            caption = s;
        else
            caption = InnerMemberFactory.getCaption(getName());
    }

    public String getName() {
        return "V$NULL";
    }

    public String getCaption() {
        return caption;
    }
    
    public boolean isInner() {
        return true;
    }

    /**
     * Only a change of the flag acts. When the flag turns true, the member is appended to the
     * hierarchy's root members and moved from the inner level to the hierarchy's first level.
     * Turning it back to false leaves both as they are.
     */
    public void setHasData(boolean hasData) {
        if(this.hasData.hasData != hasData) {
            this.hasData.hasData = hasData;
            if (hasData) {
                // 数据变化时需同步更新成员涉及的层次和层次关联的级别。 比如层次的成员中应该添加Null成员。
                level.hie.addInnerMemberToMembers(this);
                this.level = this.level.hie.levels[0];
            }
        }
    }
}
