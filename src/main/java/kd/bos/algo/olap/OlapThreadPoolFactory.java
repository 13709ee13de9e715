package kd.bos.algo.olap;

import java.util.concurrent.ExecutorService;

/**
 * Creates an ExecutorService on demand, so the thread pool used can be supplied from outside.
 */
public abstract interface OlapThreadPoolFactory
{
  public abstract ExecutorService createExecutorService();
}
