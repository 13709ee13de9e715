/*
 * A bare mutable holder with public fields for a member, its level definition, two raw child maps
 * and two untyped values.
 */
package kd.bos.algo.olap.impl;

import java.util.HashMap;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.def.LevelDef;

public class MemberTreeNode {
	public HashMap childrenByKey = null;
	public HashMap childrenByName = null;
	public Member member = null;
	public Object childValue = null;
	public Object parentValue = null;
	public LevelDef levelDef = null;
}
