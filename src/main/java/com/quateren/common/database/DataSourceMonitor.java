package com.quateren.common.database;

import java.sql.SQLException;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class checks for the changed state of the datasources periodically and does the
 * DBFO (DataBase Fail Over) if necessary. The monitoring thread is started when a
 * datasource down event is notified.
 */
class DataSourceMonitor {
    private static Logger log = LogManager.getLogger(DataSourceMonitor.class);
    private DBFOManagerImpl dbfoMgr;
    private boolean isRunning = false;

    /**
     * Runs at most one monitoring thread. The thread polls until every datasource answers again,
     * then exits; a later down event starts a new one.
     */
    DataSourceMonitor(DBFOManagerImpl dbfoMgr) {
        this.dbfoMgr = dbfoMgr;
    }

    //It gets called from another thread. So, it should be synchronized method.
    synchronized void notifyDataSourceDownEvent() {
        if (isRunning) {
            return;
        }

        DSMonitorThread fbThread = new DSMonitorThread();
        // Set under the lock before start, so concurrent down events cannot start a second thread.
        isRunning = true;
        fbThread.start();
    }

    /**
     * Synchronized on the monitor, the same lock as notifyDataSourceDownEvent. The datasource is
     * marked alive before any switching decision is made.
     */
    private synchronized void checkAndSwitchDataSource(QuaterenDataSource dataSource) throws SQLException {
        log.info("The datasource " + dataSource.toString() + " is up again. Marking it as active.");
        dataSource.setIsAlive(true);

        if (dbfoMgr.isCurrentDataSource(dataSource)) {
            log.info("Current datasource " + dataSource.toString() + " is up again.");
            return;
        }

        // With the current datasource down, any recovered one is used, whatever its priority.
        if (!dbfoMgr.isCurrentDataSourceActive()) {
            log.info("Setting " + dataSource.toString() + " as the current datasource.");
            dbfoMgr.setCurrentDataSource(dataSource);
            return;
        }

        /*
         * The current datasource is active. Failback as per AutoRevert flag.
         */

        if (!dbfoMgr.isCurrentDataSourceHigherPriority(dataSource)) {
            if (dbfoMgr.isAutoRevert()) {
                log.info("Auto revert is ON, Failing back to the datasource " + dataSource.toString() + ".");
                dbfoMgr.setCurrentDataSource(dataSource);
            } else {
                log.info("Auto revert is OFF. Skipping failback.");
            }
        }
    }

    class DSMonitorThread extends Thread {

        DSMonitorThread() {
            this.setName("QuaterenDataSourceMonitorThread");
        }

        @Override
        public void run() {
            log.info("Quateren DataSource monitoring thread started.");

            // Stops only when monitorDataSources finds all datasources alive. Errors and
            // interrupts do not end the loop.
            while (isRunning) {
                try {
                    monitorDataSources();
                } catch (Throwable e) {
                    log.error("Error occured while monitoring datasources : " + e.getMessage());
                } finally {
                    try {
                        // Sleeps in finally so that a failing check does not spin. The value is
                        // taken as seconds: 50 gives 50000 ms.
                        sleep(dbfoMgr.getMonitorSleepTime() * 1000);
                    } catch (InterruptedException e1) {
                    }
                }
            }
        }

        private void monitorDataSources() throws SQLException {
            Iterator iterator = dbfoMgr.getDataSources();
            int count = 0;

            while (iterator != null && iterator.hasNext()) {
                QuaterenDataSource iThDataSource = (QuaterenDataSource) iterator.next();

                // Only datasources marked down are pinged. Alive ones, and those that answer the
                // ping, count toward the total.
                if (!iThDataSource.isAlive()) {
                    if (dbfoMgr.pingConnection(iThDataSource, null)) {
                        count++;
                        checkAndSwitchDataSource(iThDataSource);
                    }
                } else {
                    count++;
                }
            }

            // Compared with the manager's count, so a datasource listed by the iterator but left
            // out of that count would stop the thread from ending. Checked again under the lock of
            // notifyDataSourceDownEvent: a datasource marked down after the loop above, whose down
            // event found this thread still running, keeps it running.
            synchronized (DataSourceMonitor.this) {
                for (Iterator it = dbfoMgr.getDataSources(); it != null && it.hasNext(); ) {
                    if (!((QuaterenDataSource) it.next()).isAlive()) {
                        return;
                    }
                }
                if (count == dbfoMgr.getDataSourceCount()) {
                    log.info("All datasource(s) are active. Exiting the datasource monitoring thread.");
                    isRunning = false;
                }
            }
        }
    }
}
