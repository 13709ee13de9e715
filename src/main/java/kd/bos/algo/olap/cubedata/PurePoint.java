package kd.bos.algo.olap.cubedata;

import java.util.Arrays;

import kd.bos.algo.olap.Member;

/**
 * Build-phase key of one cube tuple, used before any Coordy exists. The members are copied, since
 * the builder reuses its array for every row; equality and hash go by member identity, so the
 * key stays valid while global orders are renumbered.
 */
final class PurePoint {
	private final Member[] members;
	private final int hash;

	PurePoint(Member[] members) {
		// The copy is shallow; the Member objects are shared.
		this.members = members.clone();
		// The hash is fixed here. getMembers hands out this array, so callers that change members
		// must clone them first, as finishAddRecord does.
		this.hash = Arrays.hashCode(this.members);
	}

	Member[] getMembers() {
		return members;
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public boolean equals(Object x) {
		if (this == x) {
			return true;
		}
		if (!(x instanceof PurePoint)) {
			return false;
		}
		return Arrays.equals(members, ((PurePoint) x).members);
	}
}
