/*
 * Named, ordered collection of dimension member selections; items starts empty, is never null, and
 * getItems returns the stored list itself rather than a copy.
 */
package kd.bos.algo.olap.def;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MemberScopeDef implements Serializable {
	private static final long serialVersionUID = 1492898234460575608L;

	private String name;

	private ArrayList<DimensionMembersDef> items = new ArrayList<>();

	public MemberScopeDef(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addItem(DimensionMembersDef item) {
		items.add(item);
	}

	public List<DimensionMembersDef> getItems() {
		return items;
	}
}
