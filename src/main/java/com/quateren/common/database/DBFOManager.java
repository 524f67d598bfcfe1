/*
 * Extends DBManager with failover control: removing a source, deciding from an SQLException
 * whether failover is needed, reading the current source, moving to the next live source, and
 * tuning the retry count, auto-revert flag and the two sleep intervals.
 */
package com.quateren.common.database;

import java.sql.SQLException;

import javax.sql.DataSource;

public interface DBFOManager extends DBManager {

	public void removeDataSource(DataSource dataSource) throws IllegalArgumentException;

	public boolean isDBFailoverRequired(QuaterenConnection connection, SQLException se);

	public DataSource getCurrentDataSource();

	public void computeNextActiveDataSource() throws SQLException;

	public int getMaxTries();

	public void setMaxTries(int maxTries);

	public boolean isAutoRevert();

	public void setAutoRevert(boolean autoRevert);

	public int getMonitorSleepTime();

	public void setMonitorSleepTime(int timeInSeconds);

	public int getConnRetrySleepTime();

	public void setConnRetrySleepTime(int connRetrySleepTime);

}
