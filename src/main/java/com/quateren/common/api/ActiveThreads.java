package com.quateren.common.api;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * Registry of named runnables and timer tasks that stop() shuts down together.
 */
public class ActiveThreads
{
	private static Map<String, QuaterenCommonRunnable> activeThreads = new HashMap<String ,QuaterenCommonRunnable>();
	private static Map<String, TimerTask> activeTasks = new HashMap<String, TimerTask>();

	/**
	 * Register method used in common modules to have its own way
	 * to stop the thread.
	 * 
	 * @param name
	 * @param runnable
	 */
	public static void register(String name, QuaterenCommonRunnable runnable) {
		// Registering a name already in use replaces the earlier entry, so stop() no longer
		// reaches it.
		activeThreads.put(name, runnable);
		runnable.startRun();
	}
	
	/**
	 * Register method used for all tasks or timers, which can be
	 * cancelled.
	 * 
	 * @param name
	 * @param monitor
	 */
	public static void register(String name, TimerTask monitor) {
		activeTasks.put(name, monitor);
	}

	/**
	 * Cancels all registered tasks and stops all registered threads.
	 */
	public static void stop() {
		// Timer tasks are cancelled before runnables are stopped, and null entries are skipped.
		for (TimerTask task : activeTasks.values()) {
			if (null != task) {
				task.cancel();
			}
		}
		
		for (QuaterenCommonRunnable runnable : activeThreads.values()) {
			if (null != runnable) {
				runnable.stop();
			}
		}
	}
}
