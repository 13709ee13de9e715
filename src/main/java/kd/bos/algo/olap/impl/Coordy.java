/*
 * Turns per-dimension member ordinals into one long cell index, using each dimension's member
 * count as the base of one digit. The dimension constructor also keeps the product of all counts.
 */
package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.Dimension;

public class Coordy {
	private int[] cards;
	private long cart;

	public Coordy(Dimension[] dims) {
		cards = new int[dims.length];
		cart = 1;
		for (int i = 0; i < cards.length; i++) {
			// Uses the real member count, or the full member count when that is zero.
			cards[i] = ((DimensionImpl) dims[i]).getRealMemberCount();
			if(cards[i]==0){
				cards[i] = ((DimensionImpl) dims[i]).getMemberCount();
			}
			cart *= cards[i];
		}
	}

	public long getCart() {
		return cart;
	}

	public int[] getCards() {
		return cards;
	}

	public Coordy(int[] cards) {
		this.cards = cards;
	}

	public long getCoord(int[] coords) {
		long l = coords[0];
		for (int i = 1; i < coords.length; i++) {
			// For example, cards {3,4,5} and coords {1,2,3} give 1*4+2=6, then 6*5+3=33; cards[0]
			// is never read.
			l = l * cards[i] + coords[i];
			// overflow
			if (l < 0)
				return -1;
		}
		return l;
	}
}
