/*
 * Hash key for a tuple of members, stored as their global orders. equals casts without a type
 * check and compares only over the other point's length.
 */
package kd.bos.algo.olap.impl;

import java.io.Serializable;

import kd.bos.algo.olap.Member;

class Point implements Serializable{
	private static final long serialVersionUID = 403555359709143369L;
	int [] keys;
	private transient int h=0;
	public Point(Member [] members) {
		keys = new int[members.length];
		for (int i=0;i<keys.length;i++)
			keys[i] = ((MemberImpl)members[i]).globalOrder;
	}
	public int hashCode() {
		// The hash is cached in h, so a tuple that hashes to 0 is recomputed on every call. For
		// keys [1, 2]: h = 0 + (0 ^ 1) = 1, then 1 + ((1 << 2) ^ 2) = 1 + 6 = 7.
		if (h ==0){
			for (int i=0;i<keys.length;i++)
			     h += (h << 2) ^ keys[i];
		}
		return h;
	}
	public boolean equals(Object x) {	
		if (x == null) return false;
		int [] keys1 = keys;
		int [] keys2 = ((Point)x).keys;
		for (int i=0;i<keys2.length;i++){
			if (keys1[i] != keys2[i])
				return false;
		}
		return true;
	}
	
}
