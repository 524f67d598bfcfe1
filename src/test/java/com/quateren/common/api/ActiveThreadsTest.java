/*
 * Checks that ActiveThreads.stop cancels registered timer tasks and stops registered runnables. It
 * also checks that stop accepts a null task, keeps only the last runnable registered under a name,
 * and does not leave the calling thread interrupted.
 */
package com.quateren.common.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;

public class ActiveThreadsTest {

    static class Worker extends QuaterenCommonRunnable {
        public void run() {
            while (isRunning()) {
                // The worker spins until isRunning turns false, so its thread ends only if stop
                // reaches this instance.
                Thread.onSpinWait();
            }
        }
    }

    @Test
    public void stopCancelsTasksAndStopsRunnables() throws Exception {
        Timer timer = new Timer(true);
        TimerTask task = new TimerTask() { public void run() { } };
        // The one-minute delay keeps the task from running during the test; at the end, cancel()
        // returns false only because stop already cancelled it.
        timer.schedule(task, 60000, 60000);
        Worker replaced = new Worker();
        Worker worker = new Worker();
        ActiveThreads.register("test.task", task);
        ActiveThreads.register("test.nulltask", (TimerTask) null);
        ActiveThreads.register("test.worker", replaced);
        // Registering under the same name again replaces the first worker, which is why the
        // assertion near the end expects that one to still be running.
        ActiveThreads.register("test.worker", worker);
        Thread thread = new Thread(worker);
        thread.start();

        ActiveThreads.stop();
        assertFalse("stop() leaves its caller interrupted", Thread.currentThread().isInterrupted());

        thread.join(5000);
        assertFalse(thread.isAlive());
        assertFalse("task was already cancelled", task.cancel());
        assertTrue("a runnable replaced under the same name is not stopped", replaced.isRunning());
        timer.cancel();
    }
}
