/*
 * Integer codes for two execution modes: CLASSIC is 0 and STREAMWORK is 1.
 */
package kd.bos.algo.olap;

/**
 * 
 * 执行模式.
 */

public interface ExecuteModel {
	int CLASSIC = 0;
	int STREAMWORK = 1;
}
