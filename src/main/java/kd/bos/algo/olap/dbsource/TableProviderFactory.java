/*
 * Loads one optional factory by reflection when the class is first used and forwards
 * createTableProvider to it; with none loaded, every request returns null.
 */
package kd.bos.algo.olap.dbsource;

/**
 * 自定义TableProvider工厂基类。
 */
public abstract class TableProviderFactory {
	private static final String factoryClass = "kd.bos.algo.olap.CustomizedTableProviderFactory";
	private static TableProviderFactory instance = create();

	/**
	 * Any exception leaves instance null, such as a missing class, no public no-argument
	 * constructor or a failed cast.
	 */
	private static TableProviderFactory create() {
		try {
			return (TableProviderFactory) Class.forName(factoryClass).newInstance();
		} catch (Exception e) {
			return null;
		}
	}

	public abstract TableProvider _createTableProvider(TableManager tableManager, Object input);

	public static TableProvider createTableProvider(TableManager tableManager, Object input) {
		if (instance == null) {
			return null;
		} else {
			return instance._createTableProvider(tableManager, input);
		}
	}
}
