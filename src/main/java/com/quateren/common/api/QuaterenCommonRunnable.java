/*
 * Holds a volatile run flag, set by startRun when ActiveThreads.register is called and cleared by
 * stop.
 */
package com.quateren.common.api;

public abstract class QuaterenCommonRunnable implements Runnable
{
        protected volatile boolean runTask = false;
  /**
   * Stops the thread execution
   */
  public void stop() 
  {
	  runTask= false;
  }
  
  protected void startRun()
  {
	  runTask= true;
  }
  protected boolean isRunning()
  {
	  return runTask;
  }
  
}
