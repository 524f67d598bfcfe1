package com.quateren.common.database;

import com.quateren.common.database.ibatis.CommonSqlMapClientBuilder;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class for database fail over operations like checking and switching to the next QuaterenDatasource
 *
 */
public class DBFOUtil {

    private static Logger log = LogManager.getLogger(DBFOUtil.class);

    /**
     * Synchronized on the class so only one thread at a time can move the pool to another
     * datasource. A thread that arrives after another has already marked the parent inactive skips
     * the failover decision and only rebinds its connection. The SQLException is rethrown whenever
     * no switch happens.
     */
    public static synchronized void checkAndSwitchDataSource(QuaterenConnection connection, SQLException se) throws SQLException {

        if (se != null) {
            log.debug("Database exception occured, Error message: " + se.getMessage() + ", ErrorCode:" + se.getErrorCode() + ", ErrorState:" + se.getSQLState());
            log.debug(se);
        }

        // With no connection there is no manager to ask, so the original exception goes straight
        // back to the caller.
        if (connection == null) {
            log.error("Database connection is null. Unable to check and switch datasource, " + "throwing back the SQLException.");
            throw se;
        }

        DBFOManager dbfoManager = connection.getDbfoManager();

        // Only a still-alive parent can trigger a new failover. Otherwise an earlier caller
        // already advanced the current datasource, and advancing again here would skip a healthy
        // database.
        if (connection.getParent().isAlive()) {
            if (!dbfoManager.isDBFailoverRequired(connection, se)) {
                log.debug("Database fail over is not required for this SQL Exception; Throwing back " + "the exception back to the caller.");
                throw se;
            }

            log.info("Database fail over is needed; Switching to the next available database.");
            dbfoManager.computeNextActiveDataSource();
        } else {
            log.debug(connection.getParent().toString() + " already marked as inactive by a previous thread/transaction.");
        }
        // Taken after computeNextActiveDataSource, so this is the source that failed, while the
        // manager's current source is its replacement.
        QuaterenDataSource deadDataSource = connection.getParent();
        DataSource currentDataSource = dbfoManager.getCurrentDataSource();

        // Reference comparison. If the manager still points at the dead source, no other active
        // datasource was found and retrying is pointless.
        if (deadDataSource == currentDataSource) {
            // Throw the SQLException back to caller
            log.debug("No active datasources available. Throwing back the exception back to the caller.");
            throw se;
        }

        // Create a connection from the new datasource
        Connection jdbcConnection = ((QuaterenConnection) connection.getDbfoManager().getConnection()).getRealConnection();
        // The new JDBC connection comes from the manager's current source, unwrapped from its
        // QuaterenConnection. reset below rebinds this same wrapper object, so callers holding it can
        // retry without fetching a new one.
        log.debug("Resetting the " + connection.getParent().toString() + " with " + dbfoManager.getCurrentDataSource().toString() + " and the present connection, ID="
                + connection.hashCode() + " with new connection, ID=" + jdbcConnection.hashCode());
        connection.reset((QuaterenDataSource) dbfoManager.getCurrentDataSource(), jdbcConnection);
    }

    /**
     * Tests the connectivity to the database by starting a transaction and checking that its connection is open.
     *
     * @return true if an open connection could be obtained, false otherwise
     */
    public static boolean isDBAvailable() {
        // Starts true and turns false on a null or closed connection or on any Throwable.
        boolean isDBAvailable = true;
        try {
            SqlMapClient sqlMapClient = null;
            try {
                sqlMapClient = CommonSqlMapClientBuilder.getInstance().getSqlMapClient();
                sqlMapClient.startTransaction();
                if (sqlMapClient.getCurrentConnection() == null || sqlMapClient.getCurrentConnection().isClosed()) {
                    isDBAvailable = false;
                }
            } catch (Throwable e) {
                isDBAvailable = false;
            } finally {
                if (sqlMapClient != null) {
                    // endTransaction runs even when startTransaction failed. The outer catch
                    // absorbs anything it throws, so the method itself never throws.
                    sqlMapClient.endTransaction();
                }
            }
        } catch (Throwable e) {
            isDBAvailable = false;
        }

        return isDBAvailable;
    }
}
