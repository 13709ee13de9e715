/*
 * Measures elapsed time from construction and collects free-text messages plus timed items into
 * synchronized lists. toString writes a grade letter for slow runs, the total cost, every message,
 * then each item's cost and info.
 */
package kd.bos.algo.olap.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Stats {
	private List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	private List<StatItem> list = Collections.synchronizedList(new ArrayList<StatItem>());

	private long begin;
	private long end;

	public Stats() {
		this.begin = System.currentTimeMillis();
	}

	public void close() {
		this.end = System.currentTimeMillis();
	}

	/**
	 * If close was never called, the current time is stored as the end, so later calls keep
	 * returning the same cost.
	 */
	public long cost() {
		if (this.end == 0) {
			this.end = System.currentTimeMillis();
		}
		return this.end - this.begin;
	}

	public StatItem createStatItem(String info) {
		StatItem item = new StatItem(info);
		list.add(item);
		return item;
	}

	public void appendMessage(String message) {
		messages.add(message);
	}

	public String toString(String id) {
		StringBuilder sb = new StringBuilder();
		long cost = cost();
		// Grades by total milliseconds: above 10000 is E, 5000 D, 2000 C, 1000 B, 500 A; 1200 ms
		// gives "B,", and 500 or less gives no prefix.
		if (cost > 10000L) sb.append("E,");
		else if (cost > 5000L) sb.append("D,");
		else if (cost > 2000L) sb.append("C,");
		else if (cost > 1000L) sb.append("B,");
		else if (cost > 500L) sb.append("A,");

		sb.append("OlapStats[" + id + "],total cost:").append(cost).append("ms.\r\n");

		for (String message : messages) {
			sb.append(message).append(",\r\n");
		}

		// An item that was never closed writes nothing, but its separator is still appended.
		for (StatItem item : list) {
			item.toString(sb);
			sb.append(",\r\n");
		}
		return sb.toString();
	}

	static public class StatItem {
		private long begin;
		/**
		 * -1 marks an item that is still open.
		 */
		private long end = -1L;
		private String info;

		public StatItem(String info) {
			this.info = (info == null) ? "" : info;
			this.begin = System.currentTimeMillis();
		}

		public void close() {
			this.end = System.currentTimeMillis();
		}

		public StatItem append(String message) {
			this.info = this.info + "," + message;
			return this;
		}

		public StatItem append(int message) {
			this.info = this.info + "," + message;
			return this;
		}

		public StatItem append(long message) {
			this.info = this.info + "," + message;
			return this;
		}

		public void toString(StringBuilder sb) {
			if (this.end == -1L) return;
			sb.append("cost ").append(this.end - this.begin).append("ms.")
					.append(this.info);
		}
	}
}
