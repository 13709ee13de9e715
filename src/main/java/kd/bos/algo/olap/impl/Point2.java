/*
 * A tuple key like Point, but the measure's global order is appended as the last key. It also
 * holds a long coordinate that Coordy derives from those keys. When the coordinate is positive,
 * hashing and equality use the coordinate alone. Otherwise they fall back to the keys, hashed the
 * same way as in Point.
 */
package kd.bos.algo.olap.impl;

import java.io.Serializable;

import kd.bos.algo.olap.Member;

class Point2 implements Serializable{
	private static final long serialVersionUID = 3395869255116236405L;
	private long coordinate;
	int [] keys;
	private transient int h=0;
	public Point2(Coordy coordy,Member [] members,Member measure) {
		keys = new int[members.length+1];
		for (int i=0;i<keys.length-1;i++)
			keys[i] = ((MemberImpl)members[i]).globalOrder;
		keys[keys.length-1] = ((MemberImpl)measure).globalOrder;
		// Must run after keys is filled, because the coordinate is computed from them.
		coordinate = coordy.getCoord(keys);
	}
	public long getCoordinate() {
		return coordinate;
	}
	public int hashCode() {
		if (coordinate >0)
			return (int)coordinate;
		if (h ==0){
			for (int i=0;i<keys.length;i++)
			     h += (h << 2) ^ keys[i];
		}
		return h;
	}
	public boolean equals(Object x) {	
		if (x == null) return false;
		Point2 p2 = (Point2)x;
		if (coordinate >0)
			return (coordinate == p2.coordinate);
		int [] keys1 = keys;
		int [] keys2 = p2.keys;
		for (int i=0;i<keys2.length;i++){
			if (keys1[i] != keys2[i])
				return false;
		}
		return true;
	}
	
}
