/*
 * Wraps an inner list as a member list and adds nothing beyond ListWrapper.
 */
package kd.bos.algo.olap.collection;

public class MemberListWrapper extends ListWrapper implements IMemberList {
	MemberListWrapper(IInnerList innerList) {
		super(innerList);	}
}
