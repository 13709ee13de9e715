/*
 * A Position wrapping the given member array by reference. Two positions are equal when they have
 * the same length and equal members at each index.
 */
package kd.bos.algo.olap.impl;

import java.io.Serializable;
import java.util.Arrays;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.Position;

public final class PositionImpl implements Position, Serializable{

	private static final long serialVersionUID = 1931574001669518784L;

	private Member [] members;
	public PositionImpl(Member[] ms) {
		this.members = ms;
	}
	@Override
	public Member[] getMembers() {
		return members;
	}
	@Override
	public String toString(){
		return Arrays.toString(members);
	}
	public boolean equals(Object o) {
		if (o instanceof PositionImpl){
			PositionImpl other = (PositionImpl)o;
			if (other.members.length == members.length){
				for (int i=0;i<members.length;i++){
					if (!members[i].equals(other.members[i]))
						return false;
				}
				return true;
			}
		}
		return false;
	}
	@Override
	public int hashCode(){
		int h =0;
		for (int i=0;i<members.length;i++){
			// Each step shifts by 4 and XORs in the next member's hash. For member hashes 1 and 2
			// this gives (1 << 4) ^ 2 = 18.
			h = (h << 4)^members[i].hashCode();
		}
		return h;
	}

}
