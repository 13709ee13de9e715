/*
 * Creates a hierarchy's inner member for a name, matching five fixed names while ignoring case,
 * and returns null for any other name. It also creates the inner level that most of these members
 * sit on.
 */
package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.InnerMember;
import kd.bos.algo.olap.InnerMemberFactory;

public class InnerMemberFactoryImpl extends InnerMemberFactory {

	/**
	 * V$ALL_WITH_OTHER yields the member that aggregates level 0 members together with V$OTHER.
	 */
	public static InnerMember createInnerMember(HierarchyImpl hie, String key) {
		if ("V$ALL".equalsIgnoreCase(key))
			return new InnerMember_V$ALL(hie);
		
		if ("V$ALL_WITH_OTHER".equalsIgnoreCase(key))
			return new InnerMember_V$ALL_NULL_OTHER(hie);
		
		if ("V$NULL".equalsIgnoreCase(key))
			return new InnerMember_V$NULL(hie);
		
		if ("V$OTHER".equalsIgnoreCase(key))
			return new InnerMember_V$OTHER(hie);
        
        if ("V$COUNTMEASURE".equalsIgnoreCase(key)) {
            return new InnerMember_V$COUNTMEASURE(hie);
        }
		
		return null;
	}
	
	
	public static LevelImpl createInnerLevel(HierarchyImpl hie) {
	    return new InnerLevel(hie);
	}
}
