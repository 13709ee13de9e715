/*
 * Filters a member iterator down to its leaf members, holding one lookahead member that hasNext
 * finds and next hands out and then clears, so next expects a preceding hasNext call.
 */
package kd.bos.algo.olap.impl;

import java.util.Iterator;

import kd.bos.algo.olap.Member;

public class LeafMemberIterator implements Iterator<Member> {
    private Iterator<Member> iter;
    private Member nextMember;

    public LeafMemberIterator(Iterator<Member> iter) {
        this.iter = iter;
    }

    @Override
    public boolean hasNext() {
        // A member already held from an earlier hasNext call is kept, so calling hasNext
        // repeatedly does not skip members.
        if (nextMember != null) {
            return true;
        }
        while (iter.hasNext()) {
            nextMember = iter.next();
            if (nextMember.isLeaf()) {
                return true;
            }
        }
        nextMember = null;

        return false;
    }

    @Override
    public Member next() {
        Member m = this.nextMember;
        this.nextMember = null;
        return m;
    }

    @Override
    public void remove() {
        //do nothing.
    }
}
