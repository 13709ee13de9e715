/*
 * Shared executor set up once in the static initializer. The factory class named by the system
 * property algo.olap.threadpoolfactory is instantiated reflectively and asked for an
 * ExecutorService. On any failure the stack trace is printed and es stays null, which support
 * reports; check support before calling execute or release.
 */
package kd.bos.algo.olap.impl;

import java.util.concurrent.ExecutorService;

import kd.bos.algo.olap.OlapThreadPoolFactory;

public class OlapThreadPool{
	private static String factoryClassName = System.getProperty("algo.olap.threadpoolfactory", "kd.bos.algo.olap.ThreadPoolFactory");
	private static OlapThreadPoolFactory factory = null;
	private static ExecutorService es = null;
	static{
		try {
			factory = (OlapThreadPoolFactory)Class.forName(factoryClassName).newInstance();
			es = factory.createExecutorService();
		} catch (Throwable t) {
			t.printStackTrace();
		} 
	}
	
	public static boolean support(){
		return (es!=null);
	}
	public static void execute(Runnable r){
		es.execute(r);
	}
	
	public static void release(){
		es.shutdown();
	}
	
}
