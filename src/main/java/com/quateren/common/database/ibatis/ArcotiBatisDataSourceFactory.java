/*
 * Turns a flat property map into JDBC data sources and registers them with a single DBManager,
 * which getDataSource hands out. initialize reads the shared failover settings. For each index
 * from 1 to DbCount it builds a per-datasource map, choosing JNDI when an indexed
 * AppServerConnectionPoolName is set and DBCP otherwise. buildDataSource passes that map to the
 * matching iBatis factory, tunes the resulting pool, adds MySQL time-zone connection properties
 * and SSL settings, and registers the result with the manager. getDataSource returns null until
 * initialize has run, and resetSSL reapplies the tuning steps to a factory that was already
 * initialized.
 */
package com.quateren.common.database.ibatis;

import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.database.DBFOConstants;
import com.quateren.common.database.DBFOFactory;
import com.quateren.common.database.DBFOManager;
import com.quateren.common.database.DBManager;
import com.quateren.common.database.DBTypeUtil;
import com.ibatis.sqlmap.client.SqlMapException;
import com.ibatis.sqlmap.engine.datasource.DataSourceFactory;
import com.ibatis.sqlmap.engine.datasource.DbcpDataSourceFactory;
import com.ibatis.sqlmap.engine.datasource.JndiDataSourceFactory;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementing the iBatis DataSourceFactory contract lets this class be used where iBatis expects
 * one; the DBFOConstants interface supplies the DEFAULT_ values used below without qualification.
 */
public class ArcotiBatisDataSourceFactory implements DataSourceFactory, DBFOConstants {

	private static Logger log = LogManager.getLogger(ArcotiBatisDataSourceFactory.class);
	
	/**
	 * Manager that receives every datasource built by buildDataSource; getDataSource returns it,
	 * so it stays null until initialize runs.
	 */
	private DBManager datasource	= null;
	/**
	 * Instance flag that makes setConnectionPoolParameters log pool settings only for the first
	 * DBCP datasource this factory tunes; later ones are tuned without that summary.
	 */
	private boolean isCommonPropLogged = false;
	
	/**
	 * Each numeric setting starts at its default and is replaced only when parsing succeeds.
	 * Integer.parseInt also throws NumberFormatException for null, so a missing key and a
	 * malformed value both keep the default.
	 */
	public void initialize(Map quaterenPropMap)  {
		
		int 			dbCount = DEFAULT_DB_COUNT;
		int 			intAutoRevert = DEFAULT_AUTO_REVERT;

		boolean 		isAutoRevert = true;
		
		int maxTries = DEFAULT_MAX_TRIES;
		int connRetrySleepTime = DEFAULT_CONN_RETRY_SLEEPTIME;
		int monitorSleepTime = DEFAULT_MONITOR_SLEEPTIME;
		
		
		// A null map is rejected outright, while an empty map passes and leaves every setting at
		// its default.
		if(quaterenPropMap == null)
		{
			throw new RuntimeException("DBFO properties are empty");
		}
		
		try{
			dbCount = Integer.parseInt( (String)quaterenPropMap.get("DbCount"));
		}catch(NumberFormatException e){
			log.debug("Invalid value for dbCount. Defaulting to 1");
		}

		try{
			intAutoRevert = Integer.parseInt((String)quaterenPropMap.get("AutoRevert"));
		}catch(NumberFormatException e){
			log.error("Invalid value for AutoRevert. By default AutoRevert is enabled");
		}

		// Only 0 and 1 are recognised; any other number, such as 5, matches no case and leaves
		// isAutoRevert at its initial true.
		switch (intAutoRevert) {
			case 0:
				isAutoRevert = false;
				break;				
			case 1:
				isAutoRevert = true;
				break;
		}

		try{
			monitorSleepTime = Integer.parseInt((String)quaterenPropMap.get("MonitorSleepTime"));
		}catch(NumberFormatException e){
			log.error("Invalid value for MonitorSleepTime. Defaulting to 50 seconds");
		}

		try{
			maxTries = Integer.parseInt((String)quaterenPropMap.get("MaxTries"));
		}catch(NumberFormatException e){
			log.error("Invalid value for MaxTries. Defaulting to 3 tries.");
		}

		try{
			connRetrySleepTime = Integer.parseInt((String)quaterenPropMap.get("ConnRetrySleepTime"));
		}catch(NumberFormatException e){
			log.error("Invalid value for ConnRetrySleepTime. Defaulting to 200 milliseconds.");
		}

		boolean isDBFO = false;

		// Failover is requested only for two or more databases; a DbCount of 1, 0 or a negative
		// value asks for a non-failover manager.
		if(dbCount > 1)
			isDBFO = true;

		datasource = DBFOFactory.getDBFOManager(isDBFO);

		// Retry and monitor settings take effect only when the factory returned a failover
		// manager; otherwise they are parsed and then ignored.
		if (datasource instanceof DBFOManager) {
			DBFOManager dbfoDatasource = (DBFOManager) datasource;
			dbfoDatasource.setAutoRevert(isAutoRevert);
			dbfoDatasource.setMaxTries(maxTries);
			dbfoDatasource.setMonitorSleepTime(monitorSleepTime);
			dbfoDatasource.setConnRetrySleepTime(connRetrySleepTime);
		}

		// Each iteration builds one database from a fresh map, so settings for index i never carry
		// over to index i+1. A DbCount of 0 or less builds nothing. Any failure in buildDataSource
		// throws and ends the loop, so later indices are not built.
		for (int i = 1; i <= dbCount; i++) {
			
			Map dsPropMap = new HashMap();

			// DbType and Driver are shared by all indices, whereas URL, credentials and key stores
			// are read per index, for example URL.2 when i is 2.
			String dbType = (String) quaterenPropMap.get("DbType");
			dsPropMap.put("DbType", dbType);
			
			String oracleDateCompatibilityProperty = null;
			
			DBFOConstants.DBType dbTypeObj = null;
	
			// An unrecognised type is only logged here and leaves dbTypeObj null, so no validation
			// query is added; buildDataSource later rejects the type if DBTypeUtil has no ping
			// query for it.
			try {
				dbTypeObj = DBTypeUtil.getDBTypeFromString(dbType);
			} catch (QuaterenCommonException e) {
				log.error(e.getMessage());
			}
		
	
			// Validation queries differ by vendor: Oracle requires a FROM clause, so dual is used,
			// while SQL Server accepts a bare select.
			if(DBFOConstants.DBType.ORACLE.equals(dbTypeObj)) {
				oracleDateCompatibilityProperty = "oracle.jdbc.V8Compatible";
				dsPropMap.put("Pool.ValidationQuery", "select 1 from dual");
			}
		
			if(DBFOConstants.DBType.SQLSERVER.equals(dbTypeObj)) {
				dsPropMap.put("Pool.ValidationQuery", "select 1");
			}
							
			String appServerPoolName = (String) quaterenPropMap.get(getIndexedProp(i, "AppServerConnectionPoolName"));
			// Blank covers null, empty and whitespace-only names, so JNDI is chosen only when a
			// real pool name is given for this index. On that path none of the DBCP properties are
			// read.
			if (!StringUtils.isBlank(appServerPoolName)) {
				// First priority to JNDI
				dsPropMap.put("DsType", "JNDI");
				dsPropMap.put("DataSource", appServerPoolName);
				// On the JNDI path the Oracle compatibility flag goes under the context. prefix,
				// which iBatis JndiDataSourceFactory treats as an initial-context property.
				if(!StringUtils.isBlank(oracleDateCompatibilityProperty)){
					dsPropMap.put("context." + oracleDateCompatibilityProperty, "true");
				}
			} else {
				// Second priority to DBCP
				String url 					= (String) quaterenPropMap.get(getIndexedProp(i, "URL"));
				// Keys missing from the input are stored as null; buildDataSource skips SSL setup
				// when TrustStorePath is null or empty.
				String driver				= (String) quaterenPropMap.get("Driver");			
				String userName				= (String) quaterenPropMap.get(getIndexedProp(i, "Username"));
				String password				= (String) quaterenPropMap.get(getIndexedProp(i, "Password"));
				String trustStorePath		= (String) quaterenPropMap.get(getIndexedProp(i, "TrustStorePath"));
				String trustStorePassword	= (String) quaterenPropMap.get(getIndexedProp(i, "TrustStorePassword"));
				String hostNameInCert		= (String) quaterenPropMap.get(getIndexedProp(i, "HostNameInCertificate"));
				String keyStorePath			= (String) quaterenPropMap.get(getIndexedProp(i, "KeyStorePath"));
				String keyStorePassword 	= (String) quaterenPropMap.get(getIndexedProp(i, "KeyStorePassword"));
			
				dsPropMap.put("DsType", "DBCP");
				dsPropMap.put("JDBC.ConnectionURL", url);
				dsPropMap.put("JDBC.Driver", driver);
				dsPropMap.put("JDBC.Username", userName);
				dsPropMap.put("JDBC.Password", password);
				dsPropMap.put("TrustStorePath", trustStorePath);
				dsPropMap.put("TrustStorePassword", trustStorePassword);
				dsPropMap.put("HostNameInCertificate", hostNameInCert);
				dsPropMap.put("KeyStorePath", keyStorePath);
				dsPropMap.put("KeyStorePassword", keyStorePassword);
				
				// On the DBCP path the same flag goes under the Driver. prefix, which iBatis
				// treats as a JDBC driver property.
				if(!StringUtils.isBlank(oracleDateCompatibilityProperty)){
					dsPropMap.put("Driver." + oracleDateCompatibilityProperty,"true");
				}
		
				//Populate connection pool parameters into dsProps Map
				log.debug("Populating connection pool parameters for datasource of type DBCP");
				// Pool settings are copied only on the DBCP path; setConnectionPoolParameters
				// would skip them for JNDI in any case.
				populateConnectionPoolProps(quaterenPropMap, dsPropMap);
			}//end of else for DBCP
			
			log.info("Building Datasource["+i+"]...");
			buildDataSource(dsPropMap);
			log.debug("Datasource["+i+"] added successfully to the datasource list");
			
		}//end of for loop
	}
	
	/**
	 *
	 * @see com.ibatis.sqlmap.engine.datasource.DataSourceFactory#getDataSource()
	 */
	public DataSource getDataSource() {
		// Returns the manager that holds all datasources, not any single pool; the result is null
		// if initialize has not run.
		return datasource;
	}
	
	/**
	 * Builds one datasource from a map prepared by initialize and registers it with the manager.
	 * Every Throwable raised inside is logged and rethrown wrapped in a new RuntimeException,
	 * including the RuntimeExceptions thrown here for an unknown database or datasource type.
	 */
	private void buildDataSource(Map map){

		 try{
			/*
			 * Data source properties is a Map which may contain any misc properties that we get
			 * from property file. 
			 */
			 
			 String dbType = StringUtils.trimToEmpty((String)map.get("DbType"));
			 String pingQuery = DBTypeUtil.getPingQuery(dbType);
			 
			 // A null ping query means DBTypeUtil does not recognise the trimmed type; a missing
			 // DbType arrives here as an empty string.
			 if(pingQuery == null)
			 {
			 	throw new RuntimeException("Unknown database specified, Could not build datasource");
			 }
			
			 DataSourceFactory dsf 	= null;
			 String dsType;

			 dsType = (String)map.get("DsType");
			 log.debug("Initializing datasource of type = "+dsType+" for dbType = "+dbType);
			 boolean isJndi = false;
			 // Matching ignores case, so dbcp and Jndi are both accepted; dsType must not be null,
			 // which holds for every map that initialize builds.
			 if(dsType.equalsIgnoreCase("DBCP")){
				dsf = new DbcpDataSourceFactory();
			 } else if(dsType.equalsIgnoreCase("JNDI")){
				dsf = new JndiDataSourceFactory();
				isJndi = true;
			 } else{
				throw new RuntimeException("Unsupported datasource type specified. Only DBCP and JNDI are supported.");
			 }


             // A SqlMapException from the iBatis factory is only logged, and building continues
             // with whatever getDataSource then returns; any other exception reaches the outer
             // handler.
             try
             {
                 dsf.initialize(map);
             }
             catch(Exception e)
             {
                 if( e instanceof SqlMapException )
                 {
                     log.error(e.getMessage());
                 }
                 else
                 {
                     throw e;
                 }
             }
			 // Tuning has to follow initialize because it needs the pool object that the factory
			 // created.
			 setConnectionPoolParameters(dsType, dsf.getDataSource(), map);

			 // The cast to BasicDataSource relies on the DBCP factory producing one; JNDI sources
			 // are excluded because their concrete type is not known here.
			 if(!isJndi && DBFOConstants.DBType.MYSQL.equals(DBTypeUtil.getDBTypeFromString(dbType))){
			 	BasicDataSource dbcpBasicDataSource = (BasicDataSource)dsf.getDataSource();
			 	dbcpBasicDataSource.addConnectionProperty("useLegacyDatetimeCode", "false");
			 	dbcpBasicDataSource.addConnectionProperty("serverTimezone", "GMT");
			 	// The same for the MariaDB driver: database times are UTC, instants are preserved.
			 	dbcpBasicDataSource.addConnectionProperty("connectionTimeZone", "UTC");
			 	dbcpBasicDataSource.addConnectionProperty("preserveInstants", "true");
			 }

			 String trustStorePath = (String)map.get("TrustStorePath");
			 // SSL is configured only when a trust store path is given; key store and host name
			 // settings alone change nothing.
			 if(trustStorePath != null && trustStorePath.length() > 0) {
			 	String trustStorePassword	= (String)map.get("TrustStorePassword");
			 	String hostNameInCertificate= (String)map.get("HostNameInCertificate");
			 	String keyStorePath			= (String)map.get("KeyStorePath");
			 	String keyStorePassword		= (String)map.get("KeyStorePassword");
			 	setSSLConfig (dsf, trustStorePath, trustStorePassword, keyStorePath, keyStorePassword, hostNameInCertificate, dbType, dsType);
			 }

			 log.debug("Adding datasource to DBFOManger");
			 // Registration comes last, so a datasource that failed any earlier step is never
			 // added to the manager.
			 datasource.addDataSource(dbType, dsf.getDataSource(), pingQuery, isJndi,map);
			 
		}catch(Throwable e){
			log.error("Could not build the datasource",e);
			throw new RuntimeException(e);
		}
	}


    /*
     * Re-applies the connection pool parameters and the SSL configuration to the
     * datasource of the given DataSourceFactory.
     */
    public void resetSSL(boolean isJndi, String dsType, DataSourceFactory dsf, Map commonPropMap, String dbType){

		 try{
			 // commonPropMap needs the keys buildDataSource reads: the lowercase pool keys that
			 // populateConnectionPoolProps writes and the TrustStorePath group. Unlike
			 // buildDataSource, this method registers nothing with the manager.
			 setConnectionPoolParameters(dsType, dsf.getDataSource(), commonPropMap);

			 if(!isJndi && DBFOConstants.DBType.MYSQL.equals(DBTypeUtil.getDBTypeFromString(dbType))){
			 	BasicDataSource dbcpBasicDataSource = (BasicDataSource)dsf.getDataSource();
			 	dbcpBasicDataSource.addConnectionProperty("useLegacyDatetimeCode", "false");
			 	dbcpBasicDataSource.addConnectionProperty("serverTimezone", "GMT");
			 	// The same for the MariaDB driver: database times are UTC, instants are preserved.
			 	dbcpBasicDataSource.addConnectionProperty("connectionTimeZone", "UTC");
			 	dbcpBasicDataSource.addConnectionProperty("preserveInstants", "true");
			 }

			 String trustStorePath = (String)commonPropMap.get("TrustStorePath");
			 if(trustStorePath != null && trustStorePath.length() > 0) {
			 	String trustStorePassword	= (String)commonPropMap.get("TrustStorePassword");
			 	String hostNameInCertificate= (String)commonPropMap.get("HostNameInCertificate");
			 	String keyStorePath			= (String)commonPropMap.get("KeyStorePath");
			 	String keyStorePassword		= (String)commonPropMap.get("KeyStorePassword");
			 	setSSLConfig (dsf, trustStorePath, trustStorePassword, keyStorePath, keyStorePassword, hostNameInCertificate, dbType, dsType);
			 }
			 
		}catch(Throwable e){
			log.error("Could not build the datasource",e);
			throw new RuntimeException(e);
		}
    }

	
	/**
	 * Only DBCP pools receive SSL settings; other types return unchanged. DBTypeUtil chooses the
	 * driver-specific properties from dbType, and any failure is logged and wrapped in a
	 * RuntimeException.
	 */
	private void setSSLConfig(DataSourceFactory dsf, String trustStorePath, String trustStorePassword, String keyStorePath, String keyStorePassword, String hostNameinCert, String dbType, String dsType)
	{
		try
		{
			if(!"DBCP".equalsIgnoreCase(dsType))
			{
				log.debug("Datasource if of type, "+dsType+", hence skipping setSSLConfig()...");
				return;
			}
			BasicDataSource dbcpBasicDataSource = (BasicDataSource)dsf.getDataSource();
			DBTypeUtil.setSSLConfigForDataSource(trustStorePath, trustStorePassword, keyStorePath, keyStorePassword, hostNameinCert, dbType, dbcpBasicDataSource);	
		}
		catch(Throwable e)
		{
			log.error("Could not set SSL proeprties to the datasource",e);
			throw new RuntimeException(e);
		}
	}
		
	/**
	 * Appends a dot and the index to the key, so index 3 with Username gives Username.3; the
	 * buffer sizes are only initial capacities and grow for longer names.
	 */
	private String getIndexedProp(int index, String property) {
		StringBuffer propertySuffix = new StringBuffer(5);
		propertySuffix.append('.');
		propertySuffix.append(index);
		StringBuffer indexProp = new StringBuffer(25);
		indexProp.append(property).append(propertySuffix.toString());
		return indexProp.toString();
	}

	/**
	 * Copies pool settings as raw strings under the keys that setConnectionPoolParameters reads
	 * and validates later. Because MinConnections is stored under two keys, an invalid value is
	 * reported twice there, once for each key. Missing settings are stored as null and end up as
	 * defaults.
	 */
	private void populateConnectionPoolProps(Map quaterenPropMap, Map dsPropMap){
		String minConnections = (String)quaterenPropMap.get("MinConnections");
		String maxConnections=(String)quaterenPropMap.get("MaxConnections");
		String maxIdleConnections=(String)quaterenPropMap.get("MaxIdleConnections");
		String maxWaitTimeForConnection = (String)quaterenPropMap.get("MaxWaitTimeForConnection");
		
		//initial size and minIdle for basic datasource will always be same value
		dsPropMap.put("initialSize", minConnections);
		dsPropMap.put("minIdle", minConnections);
		dsPropMap.put("maxActive", maxConnections);                                 //setMaxActive
		dsPropMap.put("maxIdle", maxIdleConnections);                                 //setMaxIdle
		dsPropMap.put("maxWait", maxWaitTimeForConnection);                         //setMaxWait
		                             

		String timeBetweenEvictionRunsMillis = (String)quaterenPropMap.get("TimeBetweenEvictionRuns");
		String minEvictableIdleTimeMillis = (String)quaterenPropMap.get("MinEvictableIdleTime");
		String testWhileIdle = (String)quaterenPropMap.get("TestWhileIdle");
		String removeAbandoned = (String)quaterenPropMap.get("RemoveAbandoned");
		
		dsPropMap.put("TimeBetweenEvictionRuns", timeBetweenEvictionRunsMillis);
		dsPropMap.put("MinEvictableIdleTime", minEvictableIdleTimeMillis);
		dsPropMap.put("TestWhileIdle", testWhileIdle);
		dsPropMap.put("RemoveAbandoned", removeAbandoned);
	}

	
	/**
	 * Applies pool sizing and eviction settings to a DBCP BasicDataSource and returns early for
	 * any other type. Each integer starts at its DEFAULT_ constant and keeps that value when its
	 * string is null or not a number.
	 */
	private void setConnectionPoolParameters(String dsType, DataSource dataSource, Map commonPropMap){
	
		if(!"DBCP".equalsIgnoreCase(dsType))
		{
			log.debug("Datasource if of type, "+dsType+", hence skipping setConnectionPoolParameters()...");
			return;
		}
		
		BasicDataSource dbcpBasicDataSource = (BasicDataSource)dataSource;
			
		int initialSize 		= DEFAULT_INITIAL_SIZE;
		int maxActive 			= DEFAULT_MAX_ACTIVE; 
		int maxIdle 			= DEFAULT_MAX_IDLE;
		int minIdle 			= DEFAULT_MIN_IDLE;
		int maxWaitTime 		= DEFAULT_MAX_WAIT_TIME;
		int timeBetweenEvictionRunsMillis = DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS;
		int minEvictableIdleTimeMillis 	  = DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS;
		boolean	testWhileIdleBool 		  = DEFAULT_TEST_WHILE_IDLE_BOOL;
		boolean	removeAbandonedBool 	  = DEFAULT_REMOVE_ABANDONED_BOOL;
				
		String initialSizeStr = (String)commonPropMap.get("initialSize");
		// For values below 1 the default is restored before throwing, so the one catch block logs
		// the invalid input together with the default actually used; MinConnections 0, for
		// example, is reported as invalid and the default is applied.
		try{
			initialSize = Integer.parseInt(initialSizeStr);

			//Negative or zero value of initialSize is invalid value, we need to throw exception and use default value
			if(initialSize < 1)
			{
				initialSize = DEFAULT_INITIAL_SIZE;
				throw new NumberFormatException();
			}
		}catch(NumberFormatException ne){
			log.error("Invalid MinConnections value '"+initialSizeStr+"'; using default value of "+initialSize);
		}

		String maxActiveStr = (String)commonPropMap.get("maxActive");
		try{
			maxActive = Integer.parseInt(maxActiveStr);

			//Negative or zero value of maxActive is considered as invalid. 
			//We need to throw exception and use default value
			if(maxActive < 1)
			{
				maxActive = DEFAULT_MAX_ACTIVE;
				throw new NumberFormatException();
			}
		}catch(NumberFormatException ne){
			log.error("Invalid MaxConnections value '"+maxActiveStr+"'; using default value of "+maxActive);
		}
		
		//Initial size can't be greater than maxActive
		if(initialSize > maxActive)
		{
			// The check runs after defaults were applied, so a valid initialSize above a defaulted
			// maxActive is swapped as well; for example, initialSize 10 and maxActive 5 become 5
			// and 10.
			log.error("MinConnections is greater than MaxConnections; swapping their values.");
			int temp = initialSize;
			initialSize = maxActive;
			maxActive = temp;
		}
		dbcpBasicDataSource.setInitialSize(initialSize); 
		dbcpBasicDataSource.setMaxActive(maxActive);
		
		String maxIdleStr = (String)commonPropMap.get("maxIdle");
		try{
			maxIdle = Integer.parseInt(maxIdleStr);

			//Negative or zero value for maxIdle falls back to the default of 4
			if(maxIdle < 1)
			{
				maxIdle = DEFAULT_MAX_IDLE;
				throw new NumberFormatException();
			}
		}catch(NumberFormatException ne){
			log.error("Invalid MaxIdleConnections value '"+maxIdleStr+"'; using default value of "+maxIdle);
		}
		dbcpBasicDataSource.setMaxIdle(maxIdle);

		String minIdleStr = (String)commonPropMap.get("minIdle");
		try{
			minIdle = Integer.parseInt(minIdleStr);

			//Negative or zero value for minIdle falls back to the default of 4
			if(minIdle < 1)
			{
				minIdle = DEFAULT_MIN_IDLE;
				throw new NumberFormatException();
			}
		}catch(NumberFormatException ne){
			// The message names MinConnections because minIdle is filled from that same setting.
			log.error("Invalid MinConnections value '"+minIdleStr+"'; using default value of "+minIdle);
		}
		dbcpBasicDataSource.setMinIdle(minIdle);

		String maxWaitTimeStr = (String)commonPropMap.get("maxWait");
		try{
			maxWaitTime = Integer.parseInt(maxWaitTimeStr);

			//Negative value or zero value for maxWaitTime set to 10000
			if(maxWaitTime < 1)
			{
				maxWaitTime = DEFAULT_MAX_WAIT_TIME;
				throw new NumberFormatException();
			}
		}catch(NumberFormatException ne){
			log.error("Invalid MaxWaitTimeForConnection value '"+maxWaitTimeStr+"'; using default value of "+maxWaitTime);
		}
		dbcpBasicDataSource.setMaxWait(maxWaitTime);
		
		String timeBetweenEvictionRunsMillisStr = (String)commonPropMap.get("TimeBetweenEvictionRuns");
		try{
			// No range check here: zero or a negative value is passed to the pool unchanged and
			// also skips the block below.
			timeBetweenEvictionRunsMillis = Integer.parseInt(timeBetweenEvictionRunsMillisStr);
		}catch(NumberFormatException ne){
			log.error("Invalid TimeBetweenEvictionRuns value '"+timeBetweenEvictionRunsMillisStr+"'; using default value of "+timeBetweenEvictionRunsMillis);
		}
		dbcpBasicDataSource.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
		
		// Idle-eviction settings are applied only when eviction runs are enabled; otherwise the
		// pool keeps its own values for them.
		if(timeBetweenEvictionRunsMillis > 0){
			
			String minEvictableIdleTimeMillisStr = (String)commonPropMap.get("MinEvictableIdleTime");
			try{
				minEvictableIdleTimeMillis = Integer.parseInt(minEvictableIdleTimeMillisStr);
			}catch(NumberFormatException ne){
				log.error("Invalid MinEvictableIdleTime value '"+minEvictableIdleTimeMillisStr+"'; using default value of "+minEvictableIdleTimeMillis);
			}
			dbcpBasicDataSource.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
			
			String testWhileIdleStr = (String)commonPropMap.get("TestWhileIdle");
			// Boolean.parseBoolean returns true only for the text true in any case, so a missing
			// or misspelled value turns the setting off rather than using
			// DEFAULT_TEST_WHILE_IDLE_BOOL.
			testWhileIdleBool = Boolean.parseBoolean(testWhileIdleStr);
			dbcpBasicDataSource.setTestWhileIdle(testWhileIdleBool);
			
			String removeAbandonedStr = (String)commonPropMap.get("RemoveAbandoned");
			removeAbandonedBool = Boolean.parseBoolean(removeAbandonedStr);
			dbcpBasicDataSource.setRemoveAbandoned(removeAbandonedBool);
		}
		
		// Values are logged after all fallbacks and the swap, so the log shows what the pool was
		// actually given.
		if(!isCommonPropLogged){
			
			log.info("Common connection pool parameters for all the datasources configured: ");
			
			log.info("Basic Connection Pooling - "+"initial     Connections: "+initialSize);                                    
			log.info("Basic Connection Pooling - "+"MaxIdle     Connections: "+maxIdle);                                
			log.info("Basic Connection Pooling - "+"MinIdle     Connections: "+minIdle);                                
			log.info("Basic Connection Pooling - "+"MaxActive   Connections: "+maxActive);
			log.info("Basic Connection Pooling - "+"MaxWait for Connection : "+maxWaitTime);
			
			if(timeBetweenEvictionRunsMillis > 0){
				log.info("Basic Connection Pooling - "+"TimeBetweenEvictionRuns : "+timeBetweenEvictionRunsMillis);
				log.info("Basic Connection Pooling - "+"MinEvictableIdleTime : "+minEvictableIdleTimeMillis);
				log.info("Basic Connection Pooling - "+"TestWhileIdle : "+testWhileIdleBool);
				log.info("Basic Connection Pooling - "+"RemoveAbandoned : "+removeAbandonedBool);
			}else{
				log.info("TimeBetweenEvictionRuns is configured to a negative value, Evictor thread will not be started.");
			}
			
			isCommonPropLogged = true;
		}
	}
}
