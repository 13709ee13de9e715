package kd.bos.algo.olap.dbsource;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.olap.OlapException;

/**
 * Holds all rows of a table in memory, so that several users can read the same table one after
 * the other. close() rewinds the cursor and keeps the rows. The cursor is kept per thread, since
 * dimensions may be built in parallel on one shared table.
 */
public class MemoryTable implements Table {
	private String[] names;

	private int[] types;

	private List<Object[]> rows = new ArrayList<Object[]>();

	/**
	 * Each thread's cursor starts at -1, before the first row, and moves independently of other
	 * threads.
	 */
	private ThreadLocal<int[]> cursor = ThreadLocal.withInitial(() -> new int[] { -1 });

	/**
	 * Copies the rows from the source's current position to its end, then closes the source.
	 */
	public MemoryTable(Table source) throws OlapException {
		try {
			// Names are cloned, and getValues gives a new array for every row.
			names = source.getColumnNames().clone();
			types = new int[names.length];
			for (int i = 0; i < types.length; i++) {
				types[i] = source.getColumnType(i);
			}
			while (source.next()) {
				rows.add(source.getValues());
			}
		} finally {
			// The source is closed even when reading fails.
			source.close();
		}
	}

	@Override
	public int getColumnCount() throws OlapException {
		return names.length;
	}

	@Override
	public int getColumnType(int index) throws OlapException {
		return types[index];
	}

	@Override
	public int getColumnIndex(String name) throws OlapException {
		for (int i = 0; i < names.length; i++) {
			if (names[i] != null && names[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		throw new OlapException("Column '" + name + "' not found.");
	}

	@Override
	public String[] getColumnNames() throws OlapException {
		// The stored array is returned, not a copy.
		return names;
	}

	@Override
	public boolean next() throws OlapException {
		int[] pos = cursor.get();
		// Example: with 3 rows, next moves the cursor from -1 to 0, 1 and 2, then returns false.
		if (pos[0] + 1 < rows.size()) {
			pos[0]++;
			return true;
		}
		// Parks past the end, so reading a value after next returns false throws
		// IndexOutOfBoundsException, as it does before the first next.
		pos[0] = rows.size();
		return false;
	}

	@Override
	public Object getValue(int index) throws OlapException {
		return currentRow()[index];
	}

	@Override
	public Object[] getValues() throws OlapException {
		// Cloned so callers can't change the stored row.
		return currentRow().clone();
	}

	private Object[] currentRow() {
		return rows.get(cursor.get()[0]);
	}

	/**
	 * Rewinds to before the first row, ready for the next user.
	 */
	@Override
	public void close() {
		// Only the calling thread's cursor is rewound; other threads keep their place.
		cursor.get()[0] = -1;
	}
}
