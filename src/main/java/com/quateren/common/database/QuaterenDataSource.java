/*
 * Pairs one underlying data source with per-database failover state: a liveness flag, a ping
 * query, a list of error codes, a priority index and a property map. Apart from wrapping
 * connections and comparing priorities, the class only stores these values through getters and
 * setters, so other classes of the package decide what they mean and when they change. Plain
 * driver connections come from getJDBCConnection, and wrapped ones come from either getConnection
 * overload.
 */
package com.quateren.common.database;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps one underlying DataSource so that every connection it hands out is an QuaterenConnection
 * bound to this source and the failover manager. Other DataSource calls pass straight through to
 * the wrapped source.
 */
class QuaterenDataSource implements DataSource {
    private static Logger log = LogManager.getLogger(QuaterenDataSource.class);
    private String dbType;
    private DataSource realDataSource;
    /**
     * Starts true, so a new source counts as alive until setIsAlive(false) is called.
     */
    private boolean isAlive = true;
    private String pingQuery;
    private List dbErrorCodes;
    /**
     * A lower index means higher priority, and toString shows it, for example Datasource[0].
     */
    private int dbIndex;
    /**
     * Stays false unless setIsJndi(true) is called; the constructor does not set it.
     */
    private boolean isJndi = false;
    private DBFOManager dbfoManager;
    /**
     * Holds the dsPropMap given to the constructor or to setMap; the same map object is kept by
     * plain assignment.
     */
    private Map appPoolMap;

    protected QuaterenDataSource(String dbType, DataSource ds, String pingQuery, List dbErrorCodes,
                              int dbIndex, DBFOManager dbfoMgr, Map dsPropMap) {
        this.dbType = dbType;
        this.realDataSource = ds;
        this.pingQuery = pingQuery;
        this.dbErrorCodes = dbErrorCodes;
        this.dbIndex = dbIndex;
        this.dbfoManager = dbfoMgr;
        this.appPoolMap = dsPropMap;
    }

    protected void setIsAlive(boolean isAlive) {
        this.isAlive = isAlive;
    }

    protected boolean isAlive() {
        return this.isAlive;
    }

    /**
     * Returns the raw driver connection without the QuaterenConnection wrapper, unlike getConnection.
     */
    protected Connection getJDBCConnection() throws SQLException {
        return this.realDataSource.getConnection();
    }

    protected String getPingQuery() {
        return this.pingQuery;
    }

    protected Map getMap() {
        return this.appPoolMap;
    }

    protected void setMap(Map dsPropMap) {
        this.appPoolMap = dsPropMap;
    }

    protected void setPingQuery(String pingQuery) {
        this.pingQuery = pingQuery;

    }

    protected String getDbType() {
        return this.dbType;
    }

    protected void setDbType(String dbType) {
        this.dbType = dbType;
    }

    protected List getDbErrorCodes() {
        return this.dbErrorCodes;
    }

    protected void setDbErrorCodes(List dbErrorCodes) {
        this.dbErrorCodes = dbErrorCodes;
    }

    protected DataSource getRealDataSource() {
        return this.realDataSource;
    }

    /**
     * True only when this index is strictly smaller: index 0 beats 1, and equal indexes give false
     * both ways.
     */
    protected boolean isHigherPriorityDatasource(QuaterenDataSource quaterenDs) {
        return (this.dbIndex < quaterenDs.dbIndex);
    }

    /**
     * Each call asks the wrapped source for a new connection and wraps it in a new
     * QuaterenConnection tied to this source and the manager. If the wrapped source throws, no
     * wrapper is made and the SQLException passes to the caller.
     */
    public Connection getConnection() throws SQLException {
        Connection realConnection = this.realDataSource.getConnection();
        return new QuaterenConnection(this, realConnection, this.dbfoManager);
    }

    /**
     * Same wrapping as getConnection(), with the credentials passed to the wrapped source
     * unchanged.
     */
    public Connection getConnection(String username, String password)
        throws SQLException {
        Connection realConnection = this.realDataSource.getConnection(username, password);
        return new QuaterenConnection(this, realConnection, this.dbfoManager);
    }

    public final java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return this.realDataSource.getParentLogger();
    }

    public PrintWriter getLogWriter() throws SQLException {
        return this.realDataSource.getLogWriter();
    }

    public void setLogWriter(PrintWriter out) throws SQLException {
        this.realDataSource.setLogWriter(out);
    }

    public void setLoginTimeout(int seconds) throws SQLException {
        this.realDataSource.setLoginTimeout(seconds);
    }

    public int getLoginTimeout() throws SQLException {
        return this.realDataSource.getLoginTimeout();
    }

    @Override
    public String toString() {
        return "Datasource[" + dbIndex + "]";
    }

    public boolean isJndi() {
        return this.isJndi;
    }

    public void setIsJndi(boolean isJndi) {
        this.isJndi = isJndi;
    }

    public final boolean isWrapperFor(Class<?> iface) throws SQLException {
        return this.realDataSource.isWrapperFor(iface);
    }

    public final <T> T unwrap(Class<T> iface) throws SQLException {
        return this.realDataSource.unwrap(iface);
    }
}
