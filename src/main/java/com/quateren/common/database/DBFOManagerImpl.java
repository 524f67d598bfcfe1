/*
 * Connection requests and DataSource settings are passed to the current entry, and a failure makes
 * computeNextActiveDataSource mark that entry dead, tell the monitor, and pick the first other
 * live entry whose ping succeeds before the call is repeated. addDataSource fills the list in call
 * order and makes the first live entry current. The error codes read from each database let
 * isDBFailoverRequired decide from an SQLException whether a switch is needed, with a ping as
 * fallback. The static health-check list is shared by every instance of this class.
 */
package com.quateren.common.database;

import com.quateren.common.database.ibatis.ArcotiBatisDataSourceFactory;
import com.ibatis.sqlmap.client.SqlMapException;
import com.ibatis.sqlmap.engine.datasource.DataSourceFactory;
import com.ibatis.sqlmap.engine.datasource.DbcpDataSourceFactory;
import com.ibatis.sqlmap.engine.datasource.JndiDataSourceFactory;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds an ordered list of QuaterenDataSource entries and one current entry. The DataSource-style
 * methods act on the current entry, and on failure they switch to the next live source and retry.
 */
public class DBFOManagerImpl implements DBFOManager, DBFOErrorCodes,
		DBFOConstants {

	private static Logger log = LogManager.getLogger(DBFOManagerImpl.class);

	/**
	 * Raw list of QuaterenDataSource wrappers; its order is the search order used by
	 * computeNextActiveDataSource.
	 */
	private ArrayList dataSourcesList;// Will contain all datasource objects that are configured.
	/**
	 * Stays null until addDataSource sees a live entry; while it is null, the DataSource-style
	 * methods throw NO_DATASOURCE_SET. It is read without the lock in several of those methods.
	 */
	private QuaterenDataSource currentDataSource;
	/**
	 * Created on the first addDataSource or readdDataSource call and notified on each down event.
	 */
	private DataSourceMonitor datasourceMonitor;
	/**
	 * Bounds both retry loops in getConnection and the connection loop in pingConnection. With
	 * zero, no attempt is made, and a ping with a closed or null connection fails at once.
	 */
	private int maxTries;
	private boolean autoFailback;
	private int monitorSleepTime;
	/**
	 * Passed straight to Thread.sleep, so it is in milliseconds.
	 */
	private int connRetrySleepTime;
	/**
	 * Incremented by addDataSource, so the first added entry gets index 1 and the second gets 2.
	 * readdDataSource overwrites it with dbNum + 1.
	 */
	private int dbIndex;
	/**
	 * Static and public, so every instance shares it, and only the first TOTAL_DB additions across
	 * all instances get a health check manager.
	 */
	public static List<HealthCheckManagerImpl> healthCheckConnectionList = new ArrayList<HealthCheckManagerImpl>();
	private static final int TOTAL_DB = 2;

	/**
	 * The current entry and the monitor stay null until the first addDataSource call.
	 */
	public DBFOManagerImpl() {
		 dataSourcesList = new ArrayList();
		 
	}

	/**
	 * Builds a new QuaterenDataSource from the map keys "DbType" and "DsType" without adding it to
	 * the list or making it current. Every failure, including a missing DsType, is rethrown
	 * wrapped in RuntimeException.
	 */
	public QuaterenDataSource rebuildDataSource(Map map, int dbNum) {
		try {
			String dbType = StringUtils.trimToEmpty((String) map.get("DbType"));
			// An unknown DbType yields a null ping query, and that stops the build.
			String pingQuery = DBTypeUtil.getPingQuery(dbType);
			if (pingQuery == null)
				throw new RuntimeException("Unknown database specified, Could not build datasource");

			DataSourceFactory dsf = null;
			String dsType = (String) map.get("DsType");
			log.debug("Initializing datasource of type = " + dsType + " for dbType = " + dbType);
			boolean isJndi = false;
			// The match is case-insensitive; a missing DsType fails here and is wrapped by the
			// outer catch.
			if (dsType.equalsIgnoreCase("DBCP")) {
				dsf = new DbcpDataSourceFactory();
			} else if (dsType.equalsIgnoreCase("JNDI")) {
				dsf = new JndiDataSourceFactory();
				isJndi = true;
			} else {
				throw new RuntimeException("Unsupported datasource type specified. Only DBCP and JNDI are supported.");
			}

			try {
				// An SqlMapException from initialize is only logged and the build goes on with
				// this factory; any other exception is rethrown and then wrapped.
				dsf.initialize(map);
			} catch (Exception e) {
				if(e instanceof SqlMapException) {
					log.error(e.getMessage());
				} else {
					throw e;
				}
			}

			ArcotiBatisDataSourceFactory db = new ArcotiBatisDataSourceFactory();
			// Runs after initialize and before getDataSource, so the data source read on the next
			// line is taken after this call.
			db.resetSSL(isJndi, dsType, dsf, map, dbType);

			return readdDataSource(dbType, dsf.getDataSource(), pingQuery, isJndi, map, dbNum);
		}
		catch (Throwable e) {
			log.error("Could not build the datasource", e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds a wrapper whose index is dbNum + 1 (dbNum 0 gives index 1). Unlike addDataSource, it
	 * does not add to the list, change the current entry, mark the entry dead when error codes are
	 * missing, or register a health check. A failure to read error codes is only logged and leaves
	 * them null.
	 */
	public synchronized QuaterenDataSource readdDataSource(String dbType, DataSource dataSource, String pingQuery, boolean isJndi, Map dsPropMap, int dbNum)
			throws SQLException {

		List errorCodes = null;
		dbIndex = dbNum + 1;

		if (datasourceMonitor == null)
			datasourceMonitor = new DataSourceMonitor(this);

		try {
			errorCodes = getDBErrorCodes(dataSource);

		} catch (SQLException e) {
			log.error("Failed to retrieve Database error codes for Datasource["
					+ dbIndex + "]. Error: " + e.getMessage());
			log.debug(e);
		} catch (Exception e) {
			log.error("This is the exception in DBErrorCodes - "+ e.getMessage());
			log.debug(e);
		}

		QuaterenDataSource quaterenDS = new QuaterenDataSource(dbType, dataSource, pingQuery, errorCodes, dbIndex, this, dsPropMap);

		quaterenDS.setIsJndi(isJndi);

		log.info("Adding " + quaterenDS.toString() +" to the datasource list.");

		return quaterenDS;

	}


	/**
	 * Adds a DataSource to the list of data sources the DBFOManager is
	 * currently managing
	 *
	 * @param dbType
	 *            - Type of the DB
	 * @param dataSource
	 *            - The datasource that should be added
	 * @param pingQuery
	 *            - Query used to check the health of the datasource
	 * @param isJndi
	 *            - Indicates whether the datasource provided is JNDI
	 * @throws SQLException
	 *             - if a database access occurs
	 */
	public synchronized void addDataSource(String dbType, DataSource dataSource, String pingQuery, boolean isJndi, Map dsPropMap)
			throws SQLException {
		
		// Register a health check manager for each of the first TOTAL_DB datasources.
		if (healthCheckConnectionList.isEmpty() || 
				healthCheckConnectionList.size() < TOTAL_DB)
		{
			HealthCheckManagerImpl impl = new HealthCheckManagerImpl();
			impl.addDataSource(dataSource);
			healthCheckConnectionList.add(impl);
		}
		
		List errorCodes = null;
		// Gives each added entry a 1-based index in call order.
		dbIndex++;

		if (datasourceMonitor == null) {
			datasourceMonitor = new DataSourceMonitor(this);
		}

		try {
			// Also serves as the liveness probe: it opens a real connection and reads the
			// error-code table, and any failure leaves errorCodes null.
			errorCodes = getDBErrorCodes(dataSource);

		} catch (SQLException e) {
			log.error("Failed to retrieve Database error codes for Datasource["
					+ dbIndex + "]. Error: " + e.getMessage());
			log.debug(e);

		} catch (Exception e) {
			log.error("This is the exception in DBErrorCodes - "+ e.getMessage());
			log.debug(e);
		}

		QuaterenDataSource quaterenDS = new QuaterenDataSource(dbType, dataSource, pingQuery, errorCodes, dbIndex, this, dsPropMap);

		quaterenDS.setIsJndi(isJndi);

		log.info("Adding " + quaterenDS.toString() + " to the datasource list.");

		// The entry is listed even when it is down, so the monitor and later pings can revive it.
		dataSourcesList.add(quaterenDS);

		// Only null counts as down; a table with no rows yields an empty list and the entry stays
		// alive.
		if (errorCodes == null) {
			log.error(quaterenDS.toString() + " is not currently active.");
			quaterenDS.setIsAlive(false);
			datasourceMonitor.notifyDataSourceDownEvent();
		}

		// Only the first live entry becomes current. For example, adding A while down and then B
		// while up makes B current, and later live additions do not replace it.
		if (currentDataSource == null && quaterenDS.isAlive()) {
			log.info("Setting " + quaterenDS.toString()
					+ " as the active datasource.");
			currentDataSource = quaterenDS;
		}

	}

	protected int getDataSourceCount() {
		return dataSourcesList.size();
	}

	protected Iterator getDataSources() {
		return (dataSourcesList == null) ? null : dataSourcesList.iterator();
	}

	/**
	 * Compares by identity, not equals.
	 */
	protected synchronized boolean isCurrentDataSource(QuaterenDataSource quaterenDs) {
		return currentDataSource == quaterenDs;
	}

	protected synchronized void setCurrentDataSource(QuaterenDataSource quaterenDs) {
		log.debug("Marking " + quaterenDs.toString()
				+ " as the current active datasource.");
		currentDataSource = quaterenDs;
	}

	/**
	 * Needs a non-null current entry; otherwise this throws NullPointerException.
	 */
	protected boolean isCurrentDataSourceHigherPriority(QuaterenDataSource quaterenDs) {
		return currentDataSource.isHigherPriorityDatasource(quaterenDs);
	}

	protected boolean isCurrentDataSourceActive() {
		// Reports false when no entry has been made current.
		return (currentDataSource != null) ? currentDataSource.isAlive() : false;
	}

	/**
	 * This method is used to retrieve all the DB Error Codes
	 *
	 * @param DataSource
	 *            dataSource
	 * @return List of DBFOErrorCode objects
	 * @throws SQLException
	 */
	private List getDBErrorCodes(DataSource dataSource) throws  SQLException {
		log.debug("Getting Database error code and error state list.");
		List dbErrorCodes = new ArrayList();

		Connection newConn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Uses the given source directly, not a wrapper, so no failover applies to this read.
			newConn = dataSource.getConnection();
			ps = newConn.prepareStatement(getDBErrorCodesSql);
			rs = ps.executeQuery();
			// Each row becomes one DBFOErrorCode. No rows gives an empty list, not null.
			while (rs.next()) {
				DBFOErrorCode code = new DBFOErrorCode();
				code.setErrorCode(rs.getInt("ERRCODE"));
				code.setErrorState(rs.getString("ERRSTATE"));
				code.setDbErrorCodeType(rs.getInt("DBERRCODETYPE"));
				code.setDbErrorCodeAction(rs.getInt("DBERRORACTION"));
				dbErrorCodes.add(code);
			}
			log.debug("Retrieved " + dbErrorCodes.size() + " error code and / or state entries.");
		} finally {
			// Each close has its own try, so a failing close does not keep the connection from
			// going back to the pool. Errors while closing are ignored.
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (newConn != null) {
					newConn.close();
				}
			} catch (Exception ex) {
			}

		}
		return dbErrorCodes;
	}

	public synchronized void removeDataSource(DataSource dataSource)
			throws IllegalArgumentException {
		// Here a DataSource is compared by identity with the QuaterenDataSource wrapper, while the
		// list removal below relies on equals.
		if (dataSource == currentDataSource)
			throw new IllegalArgumentException("DataSource is in use.");

		// When nothing in the list equals the argument, the list is left unchanged.
		dataSourcesList.remove(dataSource);
	}

	public boolean isDBFailoverRequired(QuaterenConnection connection,
			SQLException se) {
		// A missing exception never triggers failover.
		if (se == null)
			return false;

		int errorCode = se.getErrorCode();
		String errorState = se.getSQLState();

		log.debug("Determining if SQL exception with Error Code '" + errorCode
				+ "' Error state '" + errorState
				+ "' requires Database Failover.");

		// The codes come from the connection's own parent wrapper, which may differ from the
		// current entry.
		List dbErrorCodes = connection.getParent().getDbErrorCodes();

		// Without codes the answer is false, and no ping is tried.
		if (dbErrorCodes == null) {
			log
					.error("Database failover error codes & error states are unavailable.");
			return false;
		}

		Iterator it = dbErrorCodes.iterator();
		while (it.hasNext()) {
			DBFOErrorCode code = (DBFOErrorCode) it.next();
			// A row with code 0 never matches by code, so it can only match through its state. A
			// row with a nonzero code that differs from the exception's code still gets its state
			// compared in the else branch.
			if ((code.getErrorCode() != 0) && (code.getErrorCode() == errorCode)) {
				log.info("Database failover is required for this SQL Exception with error code: "
								+ errorCode);
				return true;
			}
			else if (errorState != null && errorState.equals(code.getErrorState())) {
				log.info("Database failover is required for this SQL Exception with error state: "
								+ errorState);
				return true;
			}
		}

		// When no row matches, failover is needed only if the ping fails. The ping runs against
		// the current entry, reusing the caller's real connection when it is open.
		log.debug("Neither error code nor error state matched known error codes / error states.");

		/**
		 * Below we check for the DB connection is healthy or not in case of
		 * exception during sql operations.
		 */
		return !pingConnection(currentDataSource, connection.getRealConnection());
	}

	protected boolean pingConnection(QuaterenDataSource dataSource, Connection connection) {

		boolean pingResult = true;
		// Stays true for a null connection, and also when isClosed throws, so a fresh connection
		// is used in both cases.
		boolean getNewConnection = true;
		boolean isSameConnUsed = false;
		String pingQuery = dataSource.getPingQuery();

		if (connection != null) {
			try {
				getNewConnection = connection.isClosed();
			} catch (SQLException e) {
				log.error("Unable to check if connection is closed: "
						+ e.getMessage());
			}
		}

		Connection newConnection = null;

		if (getNewConnection) {
			log.debug("Current connection is already closed or null. Getting a new connection to test the ping query on the datasource.");
			// Connections come from the raw source, bypassing the wrapper and its failover.
			DataSource innerDataSource = dataSource.getRealDataSource();

			// getMaxTries() times control goes to this loop to get a new
			// connection if current connection is closed or null.
			int i = 0;
			// Stops at the first connection that reports open, which leaves i below maxTries.
			for (; i < getMaxTries(); i++) {
				try {
					newConnection = innerDataSource.getConnection();
					if (!newConnection.isClosed())
						break;
				} catch (Exception e) {
					log.debug("Error while getting the new connection index("
							+ i + ") to execute the ping query: "
							+ e.getMessage());
				}
			}
			// i reaches maxTries only when no attempt broke out. For example, with maxTries 3,
			// failures at i = 0, 1 and 2 leave i at 3 and the result is false.
			if (i >= getMaxTries()) {
				// If all 'N' connections in the pool are found to be stale,
				// return false.
				log.debug("All connections in the current data source turned out to be stale.");
				return false;
			}
		} else {
			log.debug("Using the present connection to ping the datasource");
			// The caller's connection is used and never closed here.
			isSameConnUsed = true;
			newConnection = connection;
		}

		Statement statement = null;
		ResultSet rs = null;
		try {
			statement = newConnection.createStatement();
			rs = statement.executeQuery(pingQuery);
			rs.close();
			statement.close();
			// The rollback ends any transaction the ping opened on a manual-commit connection
			// opened here. The caller's own connection keeps its transaction.
			if (!isSameConnUsed && !newConnection.getAutoCommit())
				newConnection.rollback();
			pingResult = true;
		} catch (Exception e) {
			log.debug("Error while executing the ping query:" + e.getMessage());
			pingResult = false;
		} finally {
			// Closes only a connection this method opened. The result set and statement may
			// already be closed on the success path, and closing them again is harmless.
			if (!isSameConnUsed && newConnection != null)
				try {
					newConnection.close();
				} catch (SQLException se) {
				}
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException se) {
				}
			if (statement != null)
				try {
					statement.close();
				} catch (SQLException se) {
				}
		}

		try {
			// A successful ping on an entry that lacks error codes loads them, so an entry added
			// while down gets its codes once it answers. If that load fails, the ping counts as
			// failed.
			if (pingResult && dataSource.getDbErrorCodes() == null) {
				List errorCodes = getDBErrorCodes(dataSource.getRealDataSource());
				dataSource.setDbErrorCodes(errorCodes);
			}
		}
		catch (SQLException e) {
			pingResult = false;
			log.error("Failed to retrieve DB Error Codes for datasource - " + dataSource);
		}

		if (pingResult)
			log.debug("Ping query succeeded.");
		else
			log.debug("Ping query failed.");
		return pingResult;
	}

	public synchronized void computeNextActiveDataSource() throws SQLException {
		// Needs a non-null current entry. It is marked dead first, which excludes it from the scan
		// and lets the monitor know.
		currentDataSource.setIsAlive(false);
		datasourceMonitor.notifyDataSourceDownEvent();
		log.debug("Computing the next active datasource.");
		int availableDatasourceCount = dataSourcesList.size();
		log.debug("Number of datasources available: "+ availableDatasourceCount);
		// Scans in list order, which is add order. For example, in [A, B, C] with current A
		// failing, B dead and C pinging successfully, C becomes current.
		for (int i = 0; i < availableDatasourceCount; i++) {
			QuaterenDataSource nextDatasource = (QuaterenDataSource)dataSourcesList.get(i);
			// Passing null forces pingConnection to open a fresh connection from the candidate.
			if (nextDatasource != currentDataSource && nextDatasource.isAlive() &&	pingConnection(nextDatasource, null)) {
				log.info("Found an active datasource. Marking "	+ nextDatasource.toString()	+ " as current active datasource.");
				currentDataSource = nextDatasource;
				return;
			}
		}

		log.error("No active datasource(s) found. DataSource(s) are exhausted.");
		// When no entry qualifies, the dead entry stays current. The SQLState is DATABASE_DOWN and
		// the vendor code is its integer value, so that constant must be numeric.
		throw new SQLException("No active datasource found. DataSources are exhausted.", 
				DATABASE_DOWN, Integer.parseInt(DATABASE_DOWN));
	}


	public int getMaxTries() {
		return maxTries;
	}


	public void setMaxTries(int maxTries) {
		this.maxTries = maxTries;
	}

	public boolean isAutoRevert() {
		return autoFailback;
	}

	public void setAutoRevert(boolean isAutoRevert) {
		this.autoFailback = isAutoRevert;
	}

	public int getMonitorSleepTime() {
		return monitorSleepTime;
	}

	public void setMonitorSleepTime(int timeInSeconds) {
		this.monitorSleepTime = timeInSeconds;
	}

	public String toString() {
		return super.toString();
	}

	public int getConnRetrySleepTime() {
		return connRetrySleepTime;
	}

	public void setConnRetrySleepTime(int connRetrySleepTime) {
		this.connRetrySleepTime = connRetrySleepTime;
	}
	
	//start -  Implementation of methods in javax.sql.DataSource Interface

	public Connection getConnection() throws SQLException {
		if (currentDataSource == null) {
			throw new SQLException("No Datasource is set.",
					NO_DATASOURCE_SET, Integer.parseInt(NO_DATASOURCE_SET));
		}

		// Snapshot used after the retries to tell whether another thread has already switched
		// sources.
		QuaterenDataSource failedDataSource = currentDataSource;

		// Each attempt rereads the current entry, so a switch made by another thread takes effect
		// mid-loop. A connection whose real connection is null is retried at once, without the
		// sleep.
		for (int i = 0; i < getMaxTries(); i++) {
			try {
				QuaterenConnection connection = (QuaterenConnection) currentDataSource.getConnection();
				if (connection.getRealConnection() != null) {
					return connection;
				}
			} catch (SQLException se) {
				log.error("Error in getConnection() Attempt[" + i+ "]. ErrorCode:" + se.getErrorCode()
				+ " ErrorState:" + se.getSQLState() 
				+ " ErrorMessage:" + se.getMessage());
			
				try {
					// Thread.sleep takes milliseconds, so connRetrySleepTime is used as
					// milliseconds here. An interrupt stays set on the thread and the next attempt
					// follows.
					Thread.sleep(this.getConnRetrySleepTime());
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
				}
			}
		}

		log.error("Tried unsuccessfully " + getMaxTries() + " times to get a connection.");
		// Only the thread that still sees the failed source switches; after another thread's
		// switch the retry below uses the source it chose.
		synchronized (this) {
			if (currentDataSource == failedDataSource)
				computeNextActiveDataSource();
		}

		// Repeats the whole procedure on whatever entry is now current. The chain ends only when a
		// connection is returned or computeNextActiveDataSource throws because the sources are
		// exhausted.
		return this.getConnection();
	}

	public Connection getConnection(String username, String password) throws SQLException {
		if (currentDataSource == null) {
			throw new SQLException("No Datasource is set.",
					NO_DATASOURCE_SET, Integer.parseInt(NO_DATASOURCE_SET));
		}

		// Same snapshot-and-compare switching as getConnection(), with the credentials passed on
		// each attempt.
		QuaterenDataSource failedDataSource = currentDataSource;

		for (int i = 0; i < getMaxTries(); i++) {
			try {
				QuaterenConnection connection = (QuaterenConnection) currentDataSource.getConnection(username,password);
				if (connection.getRealConnection() != null)
					return connection;
			} catch (SQLException se) {
				log.error("Error in getConnection(String,String). ErrorCode:"+ se.getErrorCode()+ " ErrorState:"	+ se.getSQLState() 	
				+ " ErrorMessage:" + se.getMessage());

				try {
					// Milliseconds, as in getConnection().
					Thread.sleep(this.getConnRetrySleepTime());
				} 
				catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
				}
			}

		}

		log.error("Tried unsuccessfully " + getMaxTries() + " times to get a connection.");
		synchronized (this) {
			if (currentDataSource == failedDataSource)
				computeNextActiveDataSource();
		}

		// Repeats with the same credentials on the entry that is now current.
		return this.getConnection(username, password);
	}



	//end -  Implementation of methods in javax.sql.DataSource Interface

	//start - Implementation of methods in the DataSource and Wrapper Interfaces

	public final java.util.logging.Logger getParentLogger()throws SQLFeatureNotSupportedException{

		// Checks only that a current entry exists; there is no failover here, and a missing entry
		// is reported as an unsupported feature carrying NO_DATASOURCE_SET.
		if (currentDataSource == null) {
			throw new SQLFeatureNotSupportedException(
					"No Datasource is set.",
					NO_DATASOURCE_SET, Integer.parseInt(NO_DATASOURCE_SET));
		}
		
		return this.currentDataSource.getParentLogger();
	}
	
	public PrintWriter getLogWriter() throws SQLException {
		if (currentDataSource == null) {
			throw new SQLException("No Datasource is set.",
					NO_DATASOURCE_SET, Integer.parseInt(NO_DATASOURCE_SET));
		}

		PrintWriter pw = null;

		try {
			pw = this.currentDataSource.getLogWriter();
		} catch (SQLException se) {
			log.error("Error in getLogWriter(). ErrorCode:"
					+ se.getErrorCode() + " ErrorState:" + se.getSQLState()
					+ " ErrorMessage:" + se.getMessage());
			// Unlike getConnection, the switch here has no snapshot check, so each failing call
			// moves to the next source. The recursion ends on success or when the sources are
			// exhausted.
			this.computeNextActiveDataSource();

			return this.getLogWriter();
		}

		return pw;
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		if (currentDataSource == null) {
			throw new SQLException("No Datasource is set.",
					NO_DATASOURCE_SET, Integer.parseInt(NO_DATASOURCE_SET));
		}

		try {
			this.currentDataSource.setLogWriter(out);
		} catch (SQLException se) {
			log.error("Error in setLogWriter(). ErrorCode:"
					+ se.getErrorCode() + " ErrorState:" + se.getSQLState()
					+ " ErrorMessage:" + se.getMessage());
		
			// Only the entry current after the switch receives the writer; the other entries in
			// the list keep their own.
			this.computeNextActiveDataSource();
			this.setLogWriter(out);
		}

	}

	public void setLoginTimeout(int seconds) throws SQLException {
		if (currentDataSource == null) {
			throw new SQLException("No Datasource is set.",
					NO_DATASOURCE_SET, Integer.parseInt(NO_DATASOURCE_SET));
		}

		try {
			this.currentDataSource.setLoginTimeout(seconds);
		} catch (SQLException se) {
			log.error("Error in setLoginTimeout(). ErrorCode:"	+ se.getErrorCode() + " ErrorState:" + se.getSQLState() 	+ " ErrorMessage:" + se.getMessage());
			// The timeout goes only to the new current entry, not to every entry in the list.
			this.computeNextActiveDataSource();
			this.setLoginTimeout(seconds);

		}
	}

	public int getLoginTimeout() throws SQLException {
		if (currentDataSource == null) {
			throw new SQLException("No Datasource is set.",
					NO_DATASOURCE_SET, Integer.parseInt(NO_DATASOURCE_SET));
		}

		try {
			return this.currentDataSource.getLoginTimeout();
		} catch (SQLException se) {
			log.error("Error in getLoginTimeout(). ErrorCode:"+ se.getErrorCode()+ " ErrorState:" + se.getSQLState() + " ErrorMessage:" + se.getMessage());
			this.computeNextActiveDataSource();
			// Reads the timeout from the new current entry, which may differ from the old one.
			return this.getLoginTimeout();
		}
	}

	/**
	 * Returns the wrapper type, narrowing the DataSource declared in DBFOManager.
	 */
	public QuaterenDataSource getCurrentDataSource() {
		return this.currentDataSource;
	}

	public final boolean isWrapperFor(Class<?> iface) throws SQLException {
		if (currentDataSource == null) {
			throw new SQLException("No Datasource is set.",
					NO_DATASOURCE_SET, Integer.parseInt(NO_DATASOURCE_SET));
		}

		// Answers for the current entry only.
		return currentDataSource.isWrapperFor(iface);
	}
	
	public final <T> T unwrap(Class<T> iface) throws SQLException {

		// Throws for every iface, whatever isWrapperFor reports.
		throw new SQLException(this.getClass().getName() + " is not unwrappable");

	}

	//end - Implementation of methods in the DataSource and Wrapper Interfaces
}
