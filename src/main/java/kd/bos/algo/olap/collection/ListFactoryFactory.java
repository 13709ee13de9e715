/*
 * Returns the shared DefaultListFactory.instance to every caller.
 */
package kd.bos.algo.olap.collection;

public class ListFactoryFactory 
{

	public static IListFactory getListFactory() {
		
		return  DefaultListFactory.instance;
	}

}
