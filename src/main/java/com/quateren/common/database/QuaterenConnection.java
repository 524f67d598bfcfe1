/*
 * Wraps a driver Connection so that most JDBC calls first go to the driver and, on SQLException,
 * pass the error to DBFOUtil.checkAndSwitchDataSource, which may swap in a failover data source
 * and connection through reset before the call is repeated. Statements, prepared and callable
 * statements, metadata and savepoints are returned as java.lang.reflect.Proxy objects whose
 * handlers receive this wrapper, the driver object, the Method of the overload called here and its
 * arguments. commit, rollback, isClosed and the savepoint methods run the same check but rethrow
 * instead of retrying, and commit is skipped when the driver is in auto-commit under a JBoss JNDI
 * data source. close and the methods marked final go straight to the current driver connection
 * with no check. realConnection and parent are the only fields that change, and reset replaces
 * both together.
 */
package com.quateren.common.database;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Package-private, so only code in this package can create it or reach getParent, reset and
 * getRealConnection; other callers see it only as a Connection.
 */
class QuaterenConnection
    implements Connection
{
    /**
     * One logger shared by all instances; here it only records the switch made in reset.
     */
    private static Logger log = 
                                LogManager.getLogger(QuaterenConnection.class);
    
    /*This realConnection represents the actual connection to the database*/
    private Connection realConnection;
    /*This will refer to its type of datasource*/
    private QuaterenDataSource parent;
    /**
     * Set once in the constructor and left alone by reset, so the same manager stays with this
     * wrapper across any number of failovers.
     */
    private DBFOManager dbfoManager;
    
    /**
     * No argument is checked; a null connection shows up only at the first delegated call, as a
     * NullPointerException that the SQLException catch blocks do not handle.
     */
    protected QuaterenConnection(QuaterenDataSource parent, 
                        Connection connection, 
                        DBFOManager dbfoMgr)
    {
        realConnection = connection;
        this.parent = parent;
        this.dbfoManager = dbfoMgr;
        
    }
    
    /**
     * Goes straight to the driver with no failover check, so an abort failure reaches the caller
     * unchanged.
     */
    @Override
    public void abort(Executor e) throws SQLException{
    	realConnection.abort(e);
    }

    /**
     * Reads the timeout of whichever driver connection is current; reset does not copy settings,
     * so a timeout set before a switch does not carry over to the new connection.
     */
    @Override
    public final int getNetworkTimeout() throws SQLException {
    	return realConnection.getNetworkTimeout();
    }

    /**
     * Applied only to the current driver connection, with no failover check or retry.
     */
    @Override
    public final void setNetworkTimeout(Executor e, int time) throws SQLException {
    	realConnection.setNetworkTimeout(e ,time);
    }
    
    /**
     * Reflects the data source of the current connection, which reset replaces during failover.
     */
    protected QuaterenDataSource getParent() {
        return parent;
    }
    
    /**
     * This "realConnection" represents the actual connection for the database.
     * This has to be reset with the new connection (i.e failover database connection) 
     * by calling this method.
     * 
     * @param parent The failover datasource
     * @param realConnection The new connection object
     */
    protected void reset(QuaterenDataSource parent, Connection realConnection) {
    	
    	// changing the datasource and connection to failover datasource and failover connection
    	log.debug("Resetting the datasource and connection with fail over datasource and connection respectively");
        // Both fields are replaced together; dbfoManager stays, and objects handed out before the
        // switch are not touched here.
        this.realConnection = realConnection;
        this.parent = parent;
        
    }
      
    /**
     * Looks only at methods declared on this class and needs exact parameter types:
     * ("prepareStatement", {String.class, Integer.TYPE}) picks prepareStatement(String, int), not
     * the int[] or String[] overloads. A null type array selects the no-argument overload.
     */
    private Method getDeclaredMethod(String methodName, Class[] params) {
    	try {
    		return QuaterenConnection.class.getDeclaredMethod(methodName, params);
    	}catch (SecurityException e) {
    		// Reflection failures become unchecked, so a wrong name or signature escapes the
    		// SQLException catch blocks around the callers instead of triggering a failover check.
    		throw new RuntimeException(e);
    	}catch(NoSuchMethodException e) {
    		throw new RuntimeException(e);
    	}
    }
    
    /**
     * Returns the driver connection in place now; a caller that keeps the result past a reset
     * still holds the old connection.
     */
    Connection getRealConnection() {
    	return realConnection;
    }
    public Statement createStatement() 
    throws SQLException
    {
    	try {
	        // The driver statement is created first, so a failure here, before any proxy exists,
	        // leads to the failover check and retry below.
	        Statement statement = realConnection.createStatement();
	        // Describes this wrapper's own no-argument createStatement, not the driver's method.
	        Method presentMethod = getDeclaredMethod("createStatement", null);
	        Object[] args = null;
	        // The handler receives this wrapper rather than the driver connection, together with
	        // the driver statement and the Method and arguments of the call that produced it.
	        QuaterenStatementHandler quaterenStatementHandler = 
	            										new QuaterenStatementHandler(this, statement, presentMethod, args);
	        // The proxy implements only Statement, so casting the result to a driver-specific
	        // statement class fails with ClassCastException.
	        return (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Statement.class }, 
	            									quaterenStatementHandler);
		}
    	catch(SQLException se){
    		// checkAndSwitchDataSource either throws, ending the call, or returns, possibly after
    		// reset has installed a failover connection; the recursive call then starts over
    		// against the current realConnection, and each further SQLException passes through the
    		// same check.
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		return createStatement();
    	}
    }
    
    /* (non-Javadoc)
	 * @see java.sql.Connection#prepareStatement(java.lang.String)
	 */
    public PreparedStatement prepareStatement(String sql)
    throws SQLException
    {
    	try {
	        PreparedStatement statement = realConnection.prepareStatement(sql);
	        // The type array must match this method's signature exactly, or getDeclaredMethod
	        // throws the RuntimeException described above.
	        Method presentMethod = getDeclaredMethod("prepareStatement", new Class[]{String.class});
	        // The SQL text is kept in the argument array handed to the handler alongside the
	        // Method.
	        Object[] args = {sql};
	        QuaterenPreparedStatementHandler quaterenPreparedStatementHanlder = 
	            		new QuaterenPreparedStatementHandler(this, statement, presentMethod, args);
	        // Only PreparedStatement is implemented by the proxy, even though the handler wraps
	        // the driver's own prepared statement.
	        return (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(), 
										            new Class[] { PreparedStatement.class }, 
										            quaterenPreparedStatementHanlder);
    	}
    	catch(SQLException se){
        	DBFOUtil.checkAndSwitchDataSource(this, se);
        	return prepareStatement(sql);
        }
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#prepareCall(java.lang.String)
	 */
    public CallableStatement prepareCall(String sql)
    throws SQLException
    {
    	try {
	        CallableStatement statement = realConnection.prepareCall(sql);
	        
	        // Selects prepareCall(String) declared here, so the Method matches the overload the
	        // caller used.
	        Method presentMethod = getDeclaredMethod("prepareCall", new Class[]{String.class});
	        Object[] args = {sql};
	        QuaterenCallableStatementHandler quaterenCallableStatementHanlder = 
	            				new QuaterenCallableStatementHandler(this, statement, presentMethod, args);
	        // The proxy exposes only CallableStatement; driver-specific extensions are reachable
	        // only through the handler.
	        return (CallableStatement) Proxy.newProxyInstance(getClass().getClassLoader(), 
	        												new Class[] { CallableStatement.class }, 
	        												quaterenCallableStatementHanlder);
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		return prepareCall(sql);
    	}
    }
    
    /*
    * Following methods delegate to the real connection
    */
    public String nativeSQL(String sql)
    throws SQLException
    {
    	try {
        // A plain delegated call; no proxy is needed because the result is a String.
        return realConnection.nativeSQL(sql);
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
        	// Retried after the check, so the translation comes from the failover connection when
        	// a switch happened.
        	return nativeSQL(sql);
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#setAutoCommit(boolean)
	 */
    public void setAutoCommit(boolean autoCommit)
    throws SQLException
    {
    	try {
    		// For example, setAutoCommit(false) failing on the primary leads to the check and,
    		// after a switch, the same setAutoCommit(false) on the new connection, so the
    		// requested mode ends up on the connection in use.
    		realConnection.setAutoCommit(autoCommit);
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		setAutoCommit(autoCommit);
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#getAutoCommit()
	 */
    public boolean getAutoCommit()
    throws SQLException
    {
    	try {
        // The answer comes from the current driver connection, which after a switch may not
        // reflect an earlier setAutoCommit on the old one.
        return realConnection.getAutoCommit();
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
        	return getAutoCommit();
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#commit()
	 */
    public void commit()
    throws SQLException
    {
    	try {
    		// isRealAutoCommitRequired itself calls getAutoCommit on the driver, so a failure
    		// there is caught by the same catch as a failed commit.
    		if(isRealAutoCommitRequired()){
    			realConnection.commit();
    		}
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		// No retry: even if a switch happened, the caller gets the original exception, since
    		// the work being committed was done on the old connection.
    		throw se;
    	}
    }
    
    /**
	 * This method avoids commit when the real connection is in autocommit
	 * state and the application server is Jboss with a JNDI datasource.
	 * 
	 * @return true, if real connection commit is to be called
	 * @throws SQLException
	 */
	private boolean isRealAutoCommitRequired()
    throws SQLException
    {
		// Defaults to true, so outside JBoss, or with a non-JNDI data source, commit always
		// reaches the driver.
		boolean isRealAutoCommitRequired = true;
        
		/*If the application is invoked in jboss, then commit should not be 
		 * called explicitly on real connection.*/

        if(realConnection.getAutoCommit() && isJbossAppServerConnPooling()){
        	
        	// Example: driver in auto-commit, jboss.home.dir set to a non-blank path and
        	// parent.isJndi() true gives false, and commit becomes a no-op; with auto-commit off
        	// the commit still goes through.
        	isRealAutoCommitRequired = false;
        }
    
        
        return isRealAutoCommitRequired;
    }
    
	private boolean isJbossAppServerConnPooling() {
		// False unless both the property and parent are present, so a null parent never reaches
		// isJndi.
		boolean isJbossAppServerConnPooling = false;
		// Read on every call rather than cached, so a property set or cleared while running takes
		// effect at the next commit.
		String jbossHome = System.getProperty("jboss.home.dir");
		//If the appliction is invoked from Jboss then "jboss.home.dir" property will be set.
		//This holds the path of Jboss.
		if(StringUtils.isNotBlank(jbossHome) && parent!=null){
			// isNotBlank rejects null, empty and whitespace-only values, so only a real path leads
			// to this JNDI check.
			isJbossAppServerConnPooling = parent.isJndi();
		}
		return isJbossAppServerConnPooling;
	}
    
    /* (non-Javadoc)
	 * @see java.sql.Connection#rollback()
	 */
    public void rollback()
    throws SQLException
    {
    	try {
        // Unlike commit, no auto-commit test is made; the driver decides what rollback does in
        // auto-commit mode.
        realConnection.rollback();
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		// Rethrown after the check, like commit, so a rollback is never silently repeated on
    		// another connection.
    		throw se;
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#close()
	 */
    public void close()
    throws SQLException
    {
    	try {
    		// No failover check: closing affects only the driver connection current at this
    		// moment, so after a reset the replaced connection is not closed here.
    		realConnection.close();
    	}
    	catch(SQLException se){
    		// Catching and rethrowing leaves the exception unchanged; the effect is the same as
    		// letting it propagate.
    		throw se;
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#isClosed()
	 */
    public boolean isClosed()
    throws SQLException
    {
    	try {
        // isClosed reports on the current driver connection only.
        return realConnection.isClosed();
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		// Rethrown rather than retried, so the caller sees the failure even if the check
    		// switched connections.
    		throw se;
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#getMetaData()
	 */
    public DatabaseMetaData getMetaData()
    throws SQLException
    {
    	try {
	        // The driver's metadata object is wrapped, so metadata calls go through
	        // QuaterenDatabaseMetaDataHandler instead of straight to the driver.
	        DatabaseMetaData databaseMetaData = realConnection.getMetaData();
	        // Null types select getMetaData() declared on this class.
	        Method presentMethod = getDeclaredMethod("getMetaData", null);
	        Object[] args = null;
	        QuaterenDatabaseMetaDataHandler handler = new QuaterenDatabaseMetaDataHandler(this, 
			            										databaseMetaData, presentMethod, args);
	        return (DatabaseMetaData)Proxy.newProxyInstance(getClass().getClassLoader(), 
														        new Class[] {DatabaseMetaData.class }, handler);
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		// After a switch the retry returns metadata of the failover database.
    		return getMetaData();
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#setReadOnly(boolean)
	 */
    public void setReadOnly(boolean readOnly)
    throws SQLException
    {
    	try {
        // Setters retry after the check so the requested state is applied to whichever connection
        // ends up current.
        realConnection.setReadOnly(readOnly);
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		setReadOnly(readOnly);
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#isReadOnly()
	 */
    public boolean isReadOnly()
    throws SQLException
    {
    	try {
        // Same check-then-retry pattern as getAutoCommit; the answer always comes from the current
        // connection.
        return realConnection.isReadOnly();
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
        	return isReadOnly();
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#setCatalog(java.lang.String)
	 */
    public void setCatalog(String catalog)
    throws SQLException
    {
    	try {
        // A catalog set before a failover is not copied by reset; only a call that fails and is
        // retried lands on the new connection.
        realConnection.setCatalog(catalog);
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		setCatalog(catalog);
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#getCatalog()
	 */
    public String getCatalog()
    throws SQLException
    {
    	try {
    		// Retried after the check, like the other getters in this class.
    		return realConnection.getCatalog();
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		return getCatalog();
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#setTransactionIsolation(int)
	 */
    public void setTransactionIsolation(int level)
    throws SQLException
    {
    	try {
        // The isolation level is passed as given; the driver validates it, and an invalid level
        // also passes through the failover check before the retry.
        realConnection.setTransactionIsolation(level);
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		setTransactionIsolation(level);
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#getTransactionIsolation()
	 */
    public int getTransactionIsolation()
    throws SQLException
    {
    	try {
        // Answers from the current connection, which may differ from a level set on a connection
        // replaced by reset.
        return realConnection.getTransactionIsolation();
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
        	return getTransactionIsolation();
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#getWarnings()
	 */
    public SQLWarning getWarnings()
    throws SQLException
    {
    	try {
        // Warnings belong to the driver connection that answers; after a switch, warnings raised
        // on the old connection are no longer visible here.
        return realConnection.getWarnings();
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		return getWarnings();
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#clearWarnings()
	 */
    public void clearWarnings()
    throws SQLException
    {
    	try {
        // Clears warnings only on the current driver connection.
        realConnection.clearWarnings();
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		clearWarnings();
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#createStatement(int, int)
	 */
    public Statement createStatement(int resultSetType, int resultSetConcurrency)
    throws SQLException
    {
    	try {
	        Statement statement = realConnection.createStatement(resultSetType, resultSetConcurrency);
	        
	        // Integer.TYPE is int.class, matching the primitive parameters declared here;
	        // Integer.class would not find this overload.
	        Method presentMethod = getDeclaredMethod("createStatement", new Class[]{Integer.TYPE, Integer.TYPE});
	        // The ints are boxed because an Object[] cannot hold primitives; reflective invocation
	        // unboxes them again.
	        Object[] args = {new Integer(resultSetType), new Integer(resultSetConcurrency)};
	        QuaterenStatementHandler quaterenStatementHanlder = new QuaterenStatementHandler(this, statement, presentMethod, args);
	        // Same proxy construction as the no-argument createStatement; only the Method and
	        // arguments differ.
	        return (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), 
			                                            new Class[] { Statement.class }, quaterenStatementHanlder);
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		return createStatement(resultSetType, resultSetConcurrency);
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#prepareStatement(java.lang.String, int, int)
	 */
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
    throws SQLException
    {
    	try {
	        // The result-set type and concurrency go to the driver unchanged; the driver's
	        // rejection of an unsupported combination also passes through the failover check
	        // before the retry.
	        PreparedStatement statement = realConnection.prepareStatement(sql, resultSetType, resultSetConcurrency);
	        
	        Method presentMethod = getDeclaredMethod("prepareStatement", new Class[]{String.class, Integer.TYPE, Integer.TYPE});
	        // Argument order matches the type array above: sql, then the two boxed ints.
	        Object[] args = {sql, new Integer(resultSetType), new Integer(resultSetConcurrency)};
	        QuaterenPreparedStatementHandler quaterenPreparedStatementHanlder = 
	        	new QuaterenPreparedStatementHandler(this, statement, presentMethod, args);
	        return (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(), 
        											            new Class[] { PreparedStatement.class }, 
        											            quaterenPreparedStatementHanlder);    		
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
        	return prepareStatement(sql, resultSetType, resultSetConcurrency);
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#prepareCall(java.lang.String, int, int)
	 */
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
    throws SQLException
    {
    	try {
	        // Callable variant of the same pattern; the handler receives the three-argument Method
	        // and arguments.
	        CallableStatement statement = realConnection.prepareCall(sql, resultSetType, resultSetConcurrency);
	        Method presentMethod = getDeclaredMethod("prepareCall", new Class[]{String.class, Integer.TYPE, Integer.TYPE});
	        Object[] args = {sql, new Integer(resultSetType), new Integer(resultSetConcurrency)};
	        QuaterenCallableStatementHandler quaterenCallableStatementHanlder = 
	            									new QuaterenCallableStatementHandler(this, statement, presentMethod, args);
	        return (CallableStatement) Proxy.newProxyInstance(getClass().getClassLoader(), 
	        		    										new Class[] { CallableStatement.class }, 
	        		    										quaterenCallableStatementHanlder);
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
        	return prepareCall(sql, resultSetType, resultSetConcurrency);
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#setHoldability(int)
	 */
    public void setHoldability(int holdability)
    throws SQLException
    {
    	try {
        // Retried after the check like the other setters.
        realConnection.setHoldability(holdability);
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		setHoldability(holdability);
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#getHoldability()
	 */
    public int getHoldability()
    throws SQLException
    {
    	try {
        // Reports the holdability of the current driver connection.
        return realConnection.getHoldability();
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
        	return getHoldability();
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#setSavepoint()
	 */
    public Savepoint setSavepoint()
    throws SQLException
    {
    	// The handler wraps the driver's savepoint. rollback and releaseSavepoint below hand the
    	// driver its own savepoint again.
    	try {
	        // The driver savepoint is created before wrapping, so only a failed creation reaches
	        // the catch below.
	        Savepoint savepoint = realConnection.setSavepoint();
	        Method presentMethod = getDeclaredMethod("setSavepoint", null);
	        Object[] args = null;
	        // The handler holds the driver savepoint; realSavepoint later reads it back through
	        // getDelegatee.
	        QuaterenSavepointHandler handler = new QuaterenSavepointHandler(this, savepoint, presentMethod, args);
	        return (Savepoint) Proxy.newProxyInstance(getClass().getClassLoader(), 
							                        new Class[] { Savepoint.class }, handler);
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		// No retry: a savepoint belongs to the connection and transaction it was set in, so
    		// the caller gets the exception after the check.
    		throw se;
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#setSavepoint(java.lang.String)
	 */
    public Savepoint setSavepoint(String name)
    throws SQLException
    {
    	try {
	        // Named variant; the name goes to the driver and is also kept in the handler's
	        // arguments.
	        Savepoint savepoint = realConnection.setSavepoint(name);
	        Method presentMethod = getDeclaredMethod("setSavepoint", new Class[]{String.class});
	        Object[] args = {name};
	        QuaterenSavepointHandler handler = new QuaterenSavepointHandler(this, savepoint, presentMethod, args);
	        return (Savepoint)Proxy.newProxyInstance(getClass().getClassLoader(), 
							                            new Class[] { Savepoint.class }, handler);
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		throw se;
    	}
    }
    
    /* (non-Javadoc)
	 * @see java.sql.Connection#rollback(java.sql.Savepoint)
	 */
    public void rollback(Savepoint savepoint)
    throws SQLException
    {
    	try {
    		// The driver gets its own savepoint object back, not the proxy returned by
    		// setSavepoint.
    		realConnection.rollback(realSavepoint(savepoint));
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		// Rethrown after the check, like commit and rollback.
    		throw se;
    	}    		
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#releaseSavepoint(java.sql.Savepoint)
	 */
    public void releaseSavepoint(Savepoint savepoint)
    throws SQLException
    {
    	try {
    		// Same unwrapping as rollback(Savepoint), so the driver receives the object it
    		// created.
    		realConnection.releaseSavepoint(realSavepoint(savepoint));
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		throw se;
    	} 
    }
    
    /**
     * The driver's own savepoint behind a proxy made by setSavepoint; any other savepoint as given.
     */
    private Savepoint realSavepoint(Savepoint savepoint)
    {
    	// Unwraps only proxies whose handler is a QuaterenSavepointHandler; null, driver
    	// savepoints and other proxies are returned unchanged. Example: the proxy from
    	// setSavepoint("a") yields the driver's savepoint "a".
    	if (savepoint != null && Proxy.isProxyClass(savepoint.getClass())
    			&& Proxy.getInvocationHandler(savepoint) instanceof QuaterenSavepointHandler) {
    		// getInvocationHandler is called a second time here; both calls return the same
    		// handler for the same proxy.
    		return (Savepoint) ((QuaterenSavepointHandler) Proxy.getInvocationHandler(savepoint)).getDelegatee();
    	}
    	return savepoint;
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#createStatement(int, int, int)
	 */
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException
    {
    	try {
	        // Three-int variant; holdability is passed to the driver along with type and
	        // concurrency.
	        Statement statement = realConnection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	        Method presentMethod = getDeclaredMethod("createStatement", new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE});
	        // Three boxed ints, in the same order as the Integer.TYPE entries in the type array.
	        Object[] args = {new Integer(resultSetType), new Integer(resultSetConcurrency), new Integer(resultSetHoldability)};
	        
	        QuaterenStatementHandler quaterenStatementHanlder = 
	            				new QuaterenStatementHandler(this, statement, presentMethod, args);
	        
	        return (Statement)Proxy.newProxyInstance(getClass().getClassLoader(), 
					                                    new Class[] { Statement.class }, quaterenStatementHanlder);
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		return createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#prepareStatement(java.lang.String, int, int, int)
	 */
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException
    {
    	try {
	        // Four-argument variant of the prepared-statement pattern; the result is wrapped as in
	        // the other overloads.
	        PreparedStatement statement = realConnection.prepareStatement(sql, resultSetType, 
					                    resultSetConcurrency, resultSetHoldability);
	        Method presentMethod = getDeclaredMethod("prepareStatement", 
			                            new Class[]{String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE});
	        // The argument array keeps the SQL first, then the three boxed ints, matching the
	        // Method found above.
	        Object[] args = {sql, new Integer(resultSetType), new Integer(resultSetConcurrency), new Integer(resultSetHoldability)};
	        
	        QuaterenPreparedStatementHandler quaterenPreparedStatementHanlder = 
	            		new QuaterenPreparedStatementHandler(this, statement, presentMethod, args);
	        
	        return (PreparedStatement)Proxy.newProxyInstance(getClass().getClassLoader(), 
					                                            new Class[] { PreparedStatement.class }, 
					                                            quaterenPreparedStatementHanlder);    		    		    	    		
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		return prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#prepareCall(java.lang.String, int, int, int)
	 */
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException
    {
    	try {
	        // Four-argument callable variant; structure as in prepareCall(String).
	        CallableStatement statement = realConnection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	        Method presentMethod = getDeclaredMethod("prepareCall", 
	                								new Class[]{String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE});
	        Object[] args = {sql, new Integer(resultSetType), new Integer(resultSetConcurrency), new Integer(resultSetHoldability)};
	        
	        QuaterenCallableStatementHandler quaterenCallableStatementHanlder = 
	            			new QuaterenCallableStatementHandler(this, statement, presentMethod, args);
	        
	        return (CallableStatement)Proxy.newProxyInstance(getClass().getClassLoader(), 
							                                    new Class[] { CallableStatement.class }, 
							                                    quaterenCallableStatementHanlder);
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		return prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#prepareStatement(java.lang.String, int)
	 */
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
    throws SQLException
    {
    	try {
	        PreparedStatement statement = realConnection.prepareStatement(sql, autoGeneratedKeys);
	        
	        Method presentMethod = getDeclaredMethod("prepareStatement", 
	                								new Class[]{String.class, Integer.TYPE});
	        Object[] args = {sql, new Integer(autoGeneratedKeys)};
	        QuaterenPreparedStatementHandler quaterenPreparedStatementHanlder = 
	            				new QuaterenPreparedStatementHandler(this, statement, presentMethod, args);
	        return (PreparedStatement)Proxy.newProxyInstance(getClass().getClassLoader(), 
			                                            new Class[] { PreparedStatement.class }, 
			                                            quaterenPreparedStatementHanlder);
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
        	return prepareStatement(sql, autoGeneratedKeys);
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#prepareStatement(java.lang.String, int[])
	 */
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
    throws SQLException
    {
    	try {
	        PreparedStatement statement = realConnection.prepareStatement(sql, columnIndexes);
	        // int[].class distinguishes this overload from prepareStatement(String, int) and
	        // prepareStatement(String, String[]).
	        Method presentMethod = getDeclaredMethod("prepareStatement", new Class[]{String.class, int[].class});
	        // The caller's array is placed in the arguments as is; changes the caller makes to it
	        // afterwards are visible through this array.
	        Object[] args = {sql, columnIndexes};
	        
	        QuaterenPreparedStatementHandler quaterenPreparedStatementHanlder = 
	            				new QuaterenPreparedStatementHandler(this, statement, presentMethod, args);
	       
	        return (PreparedStatement)Proxy.newProxyInstance(getClass().getClassLoader(), 
						                new Class[] { PreparedStatement.class }, quaterenPreparedStatementHanlder);
	        
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		return prepareStatement(sql, columnIndexes);
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#prepareStatement(java.lang.String, java.lang.String[])
	 */
    public PreparedStatement prepareStatement(String sql, String[] columnNames)
    throws SQLException
    {
    	try {
	        // String[] variant; the column names reach the driver unchanged.
	        PreparedStatement statement = realConnection.prepareStatement(sql, columnNames);
	        Method presentMethod = getDeclaredMethod("prepareStatement", 
	                								new Class[]{String.class, String[].class});
	        Object[] args = {sql, columnNames};
	        
	        QuaterenPreparedStatementHandler quaterenPreparedStatementHanlder = 
	            				new QuaterenPreparedStatementHandler(this, statement, presentMethod, args);
	        return (PreparedStatement)Proxy.newProxyInstance(getClass().getClassLoader(), 
							                new Class[] { PreparedStatement.class }, quaterenPreparedStatementHanlder);
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
        	return prepareStatement(sql, columnNames);
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#getTypeMap()
	 */
    public Map getTypeMap()
    	throws SQLException
    {
    	try {
        // Returns the driver's map as is, typed as a raw Map in this signature.
        return realConnection.getTypeMap();
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		return getTypeMap();
    	}
    }

    /* (non-Javadoc)
	 * @see java.sql.Connection#setTypeMap(java.util.Map)
	 */
    public void setTypeMap(Map<String, Class<?>> map)
    	throws SQLException
    {
    	try {
        // Applied to the current connection; after a failing call and a switch, the map is set on
        // the new connection by the retry.
        realConnection.setTypeMap(map);
    	}
    	catch(SQLException se){
    		DBFOUtil.checkAndSwitchDataSource(this, se);
    		setTypeMap(map);
    	}
    }

    /**
	 * @return Returns the dbfoManager.
	 */
	public DBFOManager getDbfoManager() {
		// The same manager given to the constructor, unchanged by reset.
		return dbfoManager;
	}
	

	@Override
	public final String getSchema() throws SQLException {
		// Schema access goes straight to the current driver connection with no failover check;
		// reset does not copy a schema set earlier.
		return realConnection.getSchema();
	}

	@Override
	public final void setSchema(String schema) throws SQLException {
		realConnection.setSchema(schema);
		
	}

	@Override
	public final Array createArrayOf(String typeName, Object[] elements) 
			throws SQLException{
		// The LOB, array, struct and XML factories below return driver objects directly, without
		// proxies or a failover check.
		return realConnection.createArrayOf(typeName, elements);
	}

	@Override
	public final Clob createClob() throws SQLException {
		return realConnection.createClob();
	}

	@Override
	public final NClob createNClob() throws SQLException {
		return realConnection.createNClob();
	}

	@Override
	public final Blob createBlob() throws SQLException {
		return realConnection.createBlob();
	}

	@Override
	public final SQLXML createSQLXML() throws SQLException {
		return realConnection.createSQLXML();
	}

	@Override
	public final Struct createStruct(String typeName, Object[] attributes) 
			throws SQLException {
		return realConnection.createStruct(typeName, attributes);
	}

	@Override
	public final Properties getClientInfo() throws SQLException {
		// Client info is read and written on the current connection only and is not carried across
		// a reset.
		return realConnection.getClientInfo();
	}

	@Override
	public final String getClientInfo(String name) throws SQLException {
		return realConnection.getClientInfo(name);
	}

	@Override
	public final void setClientInfo(Properties properties) 
			throws SQLClientInfoException {
		// Declared to throw only SQLClientInfoException, matching the Connection interface.
		realConnection.setClientInfo(properties);
		
	}

	@Override
	public final void setClientInfo(String name, String value) throws SQLClientInfoException {
		realConnection.setClientInfo(name, value);
		
	}

	@Override
	public final boolean isValid(int timeout) throws SQLException {
		// Tests the current driver connection; a false result does not trigger a switch, since no
		// exception is involved.
		return realConnection.isValid(timeout);
	}

	@Override
	public final boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Answered by the driver connection, so the result describes the driver's wrappers, not
		// this class.
		return realConnection.isWrapperFor(iface);
	}

	@Override
	public final <T> T unwrap(Class<T> iface) throws SQLException {
		// Returns the driver's unwrapped object, which bypasses this wrapper and its failover
		// handling for any calls made on it.
		return realConnection.unwrap(iface);
	}


}
