/*
 * Keeps a static registry of named aggregation strategies and defines the contract each one
 * follows. An aggregator holds no running data of its own. Callers keep a state object and pass it
 * to appendValue for each raw value, or to appendAggregator to merge in another partial state.
 * They then read the result from that state with getValue. A name that is not registered makes
 * getAggregator throw OlapException instead of returning null.
 */
package kd.bos.algo.olap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

import kd.bos.algo.olap.impl.Aggregators;

public abstract class Aggregator implements Serializable {
	public static final long serialVersionUID = 4576365898477547547L;

	public static final String SUM = "sum";

	public static final String MAX = "max";

	public static final String MIN = "min";

	public static final String AVG = "avg";

	public static final String COUNT = "count";

	public static final String FIRST = "first";

	public static final String LAST = "last";

	/**
	 * Keyed by each aggregator's name, so registering a second aggregator under an existing name
	 * replaces the first.
	 */
	private final static HashMap<String, Aggregator> aggregators = new HashMap<String, Aggregator>();

	/**
	 * The built-ins are registered once, when the class loads, before any registration or lookup of
	 * a caller; a later registration adds to them or replaces one by name.
	 */
	static {
		Aggregators.register();
	}

	private static HashMap<String, Aggregator> getAggregators() {
		return aggregators;
	}

	/**
	 * The key is read from the aggregator itself, so passing null throws NullPointerException.
	 */
	public static void registerAggregator(Aggregator aggregator) {
		aggregators.put(aggregator.name, aggregator);
	}

	/**
	 * Names are matched exactly, case included, because the lookup is a plain HashMap get.
	 */
	public static Aggregator getAggregator(String name) throws OlapException {
		Aggregator aggregator = getAggregators().get(name);
		if (aggregator == null) {
			throw new OlapException("Aggregator '" + name + "' not found.");
		}
		return aggregator;
	}

	public interface ValueSerializable {
		void serialize(Object value, int version, DataOutput out) throws IOException;

		Object deserialize(int version, DataInput in) throws IOException, ClassNotFoundException;
	}

	public final String name;

	public Aggregator(String name) {
		this.name = name;
	}

	public abstract Object appendValue(Object state, Object value) throws OlapException;

	public abstract Object appendAggregator(Object state, Object other) throws OlapException;

	public abstract Object getValue(Object state) throws OlapException;

	public abstract boolean valueIsCompounded();

	/**
	 * The base version returns null, so no custom value serializer is supplied unless a subclass
	 * overrides this.
	 */
	public ValueSerializable getSerialize() {
		return null;
	}
}
