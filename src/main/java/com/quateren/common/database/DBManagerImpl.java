/*
 * Acts as a javax.sql.DataSource that forwards every call to one backing source held in a field,
 * which can be replaced at any time. Until addDataSource or readdDataSource has stored a source,
 * each forwarding method throws an SQLException carrying DBFOErrorCodes.NO_DATASOURCE_SET. Storing
 * a new source replaces the old one outright; no standby list is kept here, and the next
 * getConnection call simply goes to whatever is held at that moment.
 */
package com.quateren.common.database;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Package-private, so code outside com.quateren.common.database reaches it only through the
 * DBManager interface.
 */
class DBManagerImpl implements DBManager {

    private static Logger log           = LogManager.getLogger(DBManagerImpl.class);

    /**
     * The only backing source; null until one is added, which is why each forwarding method checks
     * it first.
     */
    private DataSource     currentDataSource;

    public DBManagerImpl() {
    }

    /* (non-Javadoc)
     * @see com.quateren.common.database.DBManager#addDataSource(java.lang.String, javax.sql.DataSource, java.lang.String, boolean, java.util.Map)
     */
    public void addDataSource(String dbType, DataSource dataSource, String pingQuery, boolean isJndi, Map dsPropMap) throws SQLException {
        // The type, ping query, JNDI flag and property map are not used; the given source just
        // replaces whatever was held before.
        currentDataSource = dataSource;
    }

    /* (non-Javadoc)
     * @see com.quateren.common.database.DBManager#readdDataSource(java.lang.String, javax.sql.DataSource, java.lang.String, boolean, java.util.Map, int)
     */
    public QuaterenDataSource readdDataSource(String dbType, DataSource dataSource, String pingQuery, boolean isJndi, Map dsPropMap, int dbNum) throws SQLException {
        // Same replacement as addDataSource; dbNum and the other extra arguments play no part.
        currentDataSource = dataSource;
        return null;
    }

    /* (non-Javadoc)
     * @see com.quateren.common.database.DBManager#rebuildDataSource(java.util.Map, int)
     */
    public QuaterenDataSource rebuildDataSource(Map map, int dbNum) throws SQLException {
        return null;
    }

    /* (non-Javadoc)
     * @see com.quateren.common.database.DBManager#getConnection()
     */
    public Connection getConnection() throws SQLException {
        // Checked before forwarding so an unset manager fails with the NO_DATASOURCE_SET code
        // rather than a NullPointerException; Integer.parseInt needs that code to be a numeric
        // string, or a NumberFormatException is thrown instead.
        if(currentDataSource == null){
            // NO_DATASOURCE_SET serves as both the SQLState and the vendor code.
            throw new SQLException("No Datasource is set.", DBFOErrorCodes.NO_DATASOURCE_SET, Integer.parseInt(DBFOErrorCodes.NO_DATASOURCE_SET));
        }
        // The current source is asked anew on each call, so a connection handed out before a
        // switch stays bound to the old source.
        return currentDataSource.getConnection();
    }

    /* (non-Javadoc)
     * @see com.quateren.common.database.DBManager#getConnection(java.lang.String, java.lang.String)
     */
    public Connection getConnection(String userName, String password) throws SQLException {
        if(currentDataSource == null){
            throw new SQLException("No Datasource is set.", DBFOErrorCodes.NO_DATASOURCE_SET, Integer.parseInt(DBFOErrorCodes.NO_DATASOURCE_SET));
        }
        return currentDataSource.getConnection(userName, password);
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.sql.DataSource#getParentLogger()
     */
    public final java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        if(currentDataSource == null){
            // The DataSource signature allows only SQLFeatureNotSupportedException here, so the
            // same message and codes are carried in that subtype.
            throw new SQLFeatureNotSupportedException(
                    "No Datasource is set.",
                    DBFOErrorCodes.NO_DATASOURCE_SET,
                    Integer.parseInt(DBFOErrorCodes.NO_DATASOURCE_SET));
        }
        return currentDataSource.getParentLogger();
    }

    /* (non-Javadoc)
     * @see com.quateren.common.database.DBManager#getLogWriter()
     */
    public PrintWriter getLogWriter() throws SQLException {
        if(currentDataSource == null){
            throw new SQLException("No Datasource is set.", DBFOErrorCodes.NO_DATASOURCE_SET, Integer.parseInt(DBFOErrorCodes.NO_DATASOURCE_SET));
        }
        return currentDataSource.getLogWriter();
    }

    /* (non-Javadoc)
     * @see com.quateren.common.database.DBManager#getLoginTimeout()
     */
    public int getLoginTimeout() throws SQLException {
        if(currentDataSource == null){
            throw new SQLException("No Datasource is set.", DBFOErrorCodes.NO_DATASOURCE_SET, Integer.parseInt(DBFOErrorCodes.NO_DATASOURCE_SET));
        }
        return currentDataSource.getLoginTimeout();
    }


    /* (non-Javadoc)
     * @see com.quateren.common.database.DBManager#setLogWriter(java.io.PrintWriter)
     */
    public void setLogWriter(PrintWriter writer) throws SQLException {
        if(currentDataSource == null){
            throw new SQLException("No Datasource is set.", DBFOErrorCodes.NO_DATASOURCE_SET, Integer.parseInt(DBFOErrorCodes.NO_DATASOURCE_SET));
        }
        // The writer is set on the backing source itself and does not carry over when a different
        // source is added later.
        currentDataSource.setLogWriter(writer);
    }

    /* (non-Javadoc)
     * @see com.quateren.common.database.DBManager#setLoginTimeout(int)
     */
    public void setLoginTimeout(int timeOut) throws SQLException {
        if(currentDataSource == null){
            throw new SQLException("No Datasource is set.", DBFOErrorCodes.NO_DATASOURCE_SET, Integer.parseInt(DBFOErrorCodes.NO_DATASOURCE_SET));
        }
        // Like the log writer, the timeout lives on the backing source and is lost when the source
        // is replaced.
        currentDataSource.setLoginTimeout(timeOut);
    }

    /* (non-Javadoc)
     * @see com.quateren.common.database.DBManager#isWrapperFor(java.lang.Class)
     */
    public final boolean isWrapperFor(Class<?> iface) throws SQLException {
        if(currentDataSource == null){
            throw new SQLException("No Datasource is set.", DBFOErrorCodes.NO_DATASOURCE_SET, Integer.parseInt(DBFOErrorCodes.NO_DATASOURCE_SET));
        }
        // Wrapper queries are answered by the backing source alone; this manager never reports
        // itself as the wrapped object.
        return currentDataSource.isWrapperFor(iface);
    }

    /* (non-Javadoc)
     * @see com.quateren.common.database.DBManager#unwrap(java.lang.Class)
     */
    public final <T> T unwrap(Class<T> iface) throws SQLException {
        if(currentDataSource == null){
            throw new SQLException("No Datasource is set.", DBFOErrorCodes.NO_DATASOURCE_SET, Integer.parseInt(DBFOErrorCodes.NO_DATASOURCE_SET));
        }
        return currentDataSource.unwrap(iface);
    }

}
