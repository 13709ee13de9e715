/*
 * Inner measure named V$COUNTMEASURE whose aggregator property is sum and whose format string
 * groups thousands. Unlike the other inner members, it sets the name field instead of overriding
 * getName, and it sits on the hierarchy's first real level rather than the inner level.
 * isInnerCountMeasure marks it.
 */
package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.InnerMember;
import kd.bos.algo.olap.InnerMemberFactory;
import kd.bos.algo.olap.Member;

class InnerMember_V$COUNTMEASURE extends MemberImpl implements InnerMember {

    public InnerMember_V$COUNTMEASURE(HierarchyImpl hie) {
        super();
        this.memberType = Member.MEASURE;        
        this.level = hie.levels[0];
        this.name = "V$COUNTMEASURE";
        caption = InnerMemberFactory.getCaption(getName());
        setProperty("aggregator", "sum");
        setProperty("formatString", "#,###");
    }

    @Override
    public String getCaption() {
        return caption;
    }

    @Override
    public boolean isInner() {
        return true;
    }
    
    public boolean isInnerCountMeasure() {
        return true;
    }
}
