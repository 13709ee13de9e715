/*
 * Marks lists of members; EMPTY is a shared empty member list.
 */
package kd.bos.algo.olap.collection;

public interface IMemberList extends IList
{
	IMemberList EMPTY =new MemberListWrapper(new ArrayList(0));
}
